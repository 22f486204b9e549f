package net.minecraft;

/** Stand-in for the game's item-in-hand renderer (ItemInHandRenderer): draws the first-person arms. */
public class class_759 {

    public final class_591 model = new class_591();

    /** renderHandsWithItems */
    public void method_22976(float partialTick, class_4587 poseStack, class_746 player, int light) {
        this.model.method_2819(player);
        renderArm(poseStack, this.model.field_3401, 1.0F, light);
        renderArm(poseStack, this.model.field_27433, -1.0F, light);
    }

    private void renderArm(class_4587 poseStack, class_630 arm, float side, int light) {
        poseStack.method_22903();
        poseStack.method_46416(side * 0.64F, -0.6F, -0.72F);
        arm.method_22699(poseStack, null, light, 0, -1);
        poseStack.method_22909();
    }
}
