package net.minecraft;

/** Stand-in for the game's item-in-hand renderer (ItemInHandRenderer): draws the first-person arms and held items. */
public class class_759 {

    public final class_591 model = new class_591();
    private final class_10444 itemState = new class_10444();

    /** renderHandsWithItems */
    public void method_22976(float partialTick, class_4587 poseStack, class_11659 collector, class_746 player, int light) {
        this.model.method_2819(player);
        renderArm(poseStack, this.model.field_3401, 1.0F, light);
        renderArm(poseStack, this.model.field_27433, -1.0F, light);
        method_3228(player, partialTick, class_1268.field_5808, player.method_6047(), poseStack, collector, light);
        method_3228(player, partialTick, class_1268.field_5810, player.method_6079(), poseStack, collector, light);
    }

    private void renderArm(class_4587 poseStack, class_630 arm, float side, int light) {
        poseStack.method_22903();
        poseStack.method_46416(side * 0.64F, -0.6F, -0.72F);
        arm.method_22699(poseStack, null, light, 0, -1);
        poseStack.method_22909();
    }

    /** renderArmWithItem: the hand's item at its arm's side of the view. */
    private void method_3228(class_746 player, float partialTick, class_1268 hand, class_1799 stack,
                             class_4587 poseStack, class_11659 collector, int light) {
        class_1306 arm = hand == class_1268.field_5808 ? player.method_6068() : player.method_6068().method_5928();
        boolean right = arm == class_1306.field_6183;
        poseStack.method_22903();
        // A fixed offset: no equip or swing motion, unlike the game, which moves the held item
        // with both.
        poseStack.method_46416(right ? 0.56F : -0.56F, -0.52F, -0.72F);
        method_3233(player, stack, right ? class_811.field_4320 : class_811.field_4323, poseStack, collector, light);
        poseStack.method_22909();
    }

    /** renderItem: the stack's model for that display context, submitted (nothing for an empty stack). */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 context, class_4587 poseStack,
                            class_11659 collector, int light) {
        if (stack.method_7960()) {
            return;
        }
        class_310.method_1551().method_65386().method_65598(this.itemState, stack, context, entity.method_73183(), entity,
            entity.field_6012);
        this.itemState.method_65604(poseStack, collector, light, class_4608.field_21444, 0);
    }
}
