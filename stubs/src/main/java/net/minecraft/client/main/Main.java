package net.minecraft.client.main;

import java.nio.file.Path;

import org.joml.Vector3f;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game's main: starts the client with a player in a level, loads the resources,
 * runs a few ticks, each followed by a frame, prints how the right arm was drawn, and ends.
 * Arguments: {@code --ticks N} (default 20), {@code --resourcePack DIR} (repeatable),
 * {@code --hold ITEM_ID} (put in the main hand), {@code --sprint} (run forward).
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        int ticks = 20;
        class_310 client = new class_310();
        client.joinLevel();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--ticks" -> ticks = Integer.parseInt(args[++i]);
                case "--resourcePack" -> client.resourcePacks.add(Path.of(args[++i]));
                case "--hold" -> client.field_1724.method_6122(class_1268.field_5808,
                    new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(args[++i]))));
                case "--sprint" -> {
                    client.field_1724.method_5728(true);
                    client.field_1724.method_18799(new class_243(0.0, 0.0, 0.28));
                }
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        client.method_1521();
        for (int tick = 1; tick <= ticks; tick++) {
            client.method_1574();
            client.method_1523(true);
            Vector3f rotation = DrawLog.matrixOf(client.field_1773.field_4012.model.field_3401)
                .getEulerAnglesXYZ(new Vector3f());
            System.out.printf("tick %d: held %s, right arm rotated (%.1f, %.1f, %.1f) degrees%n", tick,
                client.field_1724.method_6047(), Math.toDegrees(rotation.x), Math.toDegrees(rotation.y),
                Math.toDegrees(rotation.z));
        }
    }
}
