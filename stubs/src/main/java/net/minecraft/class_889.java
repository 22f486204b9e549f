package net.minecraft;

import java.util.Map;

/**
 * Stand-in for the game's minecart renderer (AbstractMinecartRenderer): the cart's body, then the
 * block it carries.
 */
public class class_889 extends class_897<class_1688, class_10045> {

    private static final class_2960 TEXTURE = class_2960.method_60655("minecraft", "textures/entity/minecart.png");

    public final class_630 body = new class_630(Map.of());
    private final class_1921 renderType = new class_1921("entity_solid", TEXTURE);

    @Override
    public class_10045 method_55269() {
        return new class_10045();
    }

    @Override
    public void method_62354(class_1688 cart, class_10045 state, float partialTick) {
        super.method_62354(cart, state, partialTick);
        state.displayBlockState = cart.method_7519();
    }

    @Override
    public void method_3936(class_10045 state, class_4587 poseStack, class_11659 collector, class_12075 camera) {
        poseStack.method_22903();
        // No yaw, pitch or hurt wobble is applied, unlike the game's minecart renderer.
        poseStack.method_46416(0.0F, 0.375F, 0.0F);
        poseStack.method_22905(-1.0F, -1.0F, 1.0F);
        collector.method_73494(this.body, poseStack, this.renderType, state.field_61820, class_4608.field_21444, null,
            false, false, -1, null, 0);
        poseStack.method_22909();
        if (!state.displayBlockState.method_26215()) {
            poseStack.method_22903();
            poseStack.method_22905(0.75F, 0.75F, 0.75F);
            poseStack.method_46416(-0.5F, -2.0F / 16.0F, 0.5F);
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(90.0F));
            method_4064(state, state.displayBlockState, poseStack, collector, state.field_61820);
            poseStack.method_22909();
        }
    }

    /** submitMinecartContents */
    protected void method_4064(class_10045 state, class_2680 block, class_4587 poseStack, class_11659 collector, int light) {
        collector.method_73481(poseStack, block, light, class_4608.field_21444, 0);
    }
}
