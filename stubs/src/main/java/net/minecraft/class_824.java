package net.minecraft;

/** Stand-in for the game's block entity render dispatcher (BlockEntityRenderDispatcher): chests. */
public class class_824 {

    public final class_826 chestRenderer = new class_826();

    /** getRenderer; null for a block entity the stand-in does not draw. */
    @SuppressWarnings("unchecked")
    public <E extends class_2586, S extends class_11954> class_827<E, S> method_3550(E blockEntity) {
        return blockEntity instanceof class_2595 ? (class_827<E, S>) (class_827<?, ?>) this.chestRenderer : null;
    }

    /** submit */
    public <S extends class_11954> void method_3555(S state, class_4587 poseStack, class_11659 collector, class_12075 camera) {
        if (state instanceof class_11959 chest) {
            this.chestRenderer.method_3569(chest, poseStack, collector, camera);
        }
    }
}
