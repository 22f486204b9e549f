package net.minecraft;

import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game's screen effect renderer (ScreenEffectRenderer): the fire in view while
 * the player burns, recorded in {@link DrawLog}.
 */
public class class_4603 {

    private static final class_1058 FIRE = new class_1058(class_2960.method_60655("minecraft", "textures/atlas/blocks.png"),
        class_2960.method_60655("minecraft", "block/fire_1"));

    private final class_310 minecraft;

    public class_4603(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** renderScreenEffect */
    public void method_23067(boolean sleeping, float partialTick, class_11659 collector) {
        class_746 player = this.minecraft.field_1724;
        // The game also draws the in-wall and underwater overlays from here. This stub handles
        // only fire.
        if (!sleeping && player != null && player.method_5809()) {
            // The overlay's vertices are not kept, only the overlay itself (DrawLog).
            method_23070(new class_4587(), null, FIRE);
        }
    }

    /** renderFire: a flame at each lower corner of the view, turned a little inward. */
    private static void method_23070(class_4587 poseStack, class_4597 bufferSource, class_1058 sprite) {
        for (int side = -1; side <= 1; side += 2) {
            poseStack.method_22903();
            poseStack.method_46416(-side * 0.24F, -0.3F, 0.0F);
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(side * 10.0F));
            DrawLog.overlay(sprite, poseStack.method_23760().method_23761());
            poseStack.method_22909();
        }
    }
}
