package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game's fishing hook renderer (FishingHookRenderer): the line from the hand
 * holding the rod to the hook, recorded in {@link DrawLog}.
 */
public class class_906 extends class_897<class_1536, class_10026> {

    @Override
    public class_10026 method_55269() {
        return new class_10026();
    }

    @Override
    public void method_62354(class_1536 hook, class_10026 state, float partialTick) {
        super.method_62354(hook, state, partialTick);
        state.hookPosition = hook.method_73189();
        state.lineStart = method_61126(hook.method_6947(), partialTick);
    }

    @Override
    public void method_3936(class_10026 state, class_4587 poseStack, class_11659 collector, class_12075 camera) {
        // One straight segment; the game draws the line as a sagging curve of many short segments.
        DrawLog.line(state.lineStart, state.hookPosition);
    }

    /** getHoldingArm: the main arm when the main hand holds the rod, else the other arm. */
    public static class_1306 method_65567(class_1657 player) {
        class_1306 main = player.method_6068();
        return player.method_6047().method_31574(class_1802.field_8378) ? main : main.method_5928();
    }

    /**
     * getPlayerHandPos: in first person, a point low in view on the rod's side, a little ahead of
     * the eyes.
     */
    private class_243 method_61126(class_1657 player, float partialTick) {
        // First person only, with no swing or third-person case, unlike the game's
        // getPlayerHandPos.
        float side = method_65567(player) == class_1306.field_6183 ? 1.0F : -1.0F;
        Vector3f offset = new Quaternionf().rotationY((float) Math.PI - (float) Math.toRadians(player.method_36454()))
            .transform(new Vector3f(side * 0.35F, -0.25F, -0.5F));
        return player.method_73189().method_1031(offset.x, 1.62 + offset.y, offset.z);
    }
}
