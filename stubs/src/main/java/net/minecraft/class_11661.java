package net.minecraft;

import java.util.List;

import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game's submit node storage (SubmitNodeStorage): what is submitted is recorded
 * in {@link DrawLog} with the pose it was submitted at, not drawn.
 */
public class class_11661 implements class_11659 {

    @Override
    public void method_73480(class_4587 poseStack, class_811 context, int light, int overlay, int outline, int[] tints,
                             List<class_777> quads, class_1921 renderType, class_10444.class_10445 foil) {
        DrawLog.item(context, quads, poseStack.method_23760().method_23761());
    }

    @Override
    public void method_73494(class_630 part, class_4587 poseStack, class_1921 renderType, int light, int overlay,
                             class_1058 sprite, boolean sheeted, boolean foil, int tint,
                             class_11683.class_11792 crumbling, int outline) {
        part.method_22699(poseStack, null, light, overlay, tint);
    }

    @Override
    public void method_73481(class_4587 poseStack, class_2680 block, int light, int overlay, int outline) {
        DrawLog.block(block, poseStack.method_23760().method_23761());
    }
}
