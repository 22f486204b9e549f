/*
 * Hands every hand-render request unchanged to CustomItemModelRenderer.tryRender and returns its
 * result, which tells the caller whether that renderer drew the item.
 */
package punchy.client.modelparts;

import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_746;

import punchy.client.render.CustomItemModelRenderer;

final class RenderStateMachine {
    boolean tryRenderItem(
            class_1799 stack,
            class_746 player,
            class_1306 hand,
            class_4587 poseStack,
            class_11659 bufferSource,
            int packedLight,
            float partialTicks,
            boolean transformApplied
    ) {
        return CustomItemModelRenderer.tryRender(stack, player, hand, poseStack, bufferSource, packedLight, partialTicks, transformApplied);
    }
}
