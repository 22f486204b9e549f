package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for the game's renderer (GameRenderer); a frame draws the first-person hands. */
public class class_757 {

    public final class_759 field_4012 = new class_759();
    private final class_310 minecraft;

    public class_757(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** renderItemInHand */
    public void method_3172(float partialTick, boolean sleeping, Matrix4f projection) {
        class_4587 poseStack = new class_4587();
        if (this.minecraft.field_1724 != null) {
            this.field_4012.method_22976(partialTick, poseStack, this.minecraft.field_1724, 0xF000F0);
        }
    }
}
