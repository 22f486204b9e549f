package net.minecraft.client.main;

import org.joml.Vector3f;

import net.minecraft.class_310;
import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game's main: starts the client with a player in a level, runs a few ticks,
 * each followed by a frame, prints where the right arm was drawn, and ends.
 * Arguments: {@code --ticks N} (default 20).
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        int ticks = 20;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--ticks")) {
                ticks = Integer.parseInt(args[i + 1]);
            }
        }
        class_310 client = new class_310();
        client.joinLevel();
        for (int tick = 1; tick <= ticks; tick++) {
            client.method_1574();
            client.method_1523(true);
            Vector3f arm = DrawLog.matrixOf(client.field_1773.field_4012.model.field_3401)
                .getTranslation(new Vector3f());
            System.out.printf("tick %d: %d parts drawn, right arm at (%.3f, %.3f, %.3f)%n",
                tick, DrawLog.parts().size(), arm.x, arm.y, arm.z);
        }
    }
}
