package net.minecraft;

/** Stand-in for the game's block entity renderer (BlockEntityRenderer). */
public interface class_827<T extends class_2586, S extends class_11954> {

    /** createRenderState */
    S method_74335();

    /** extractRenderState */
    void method_74331(T blockEntity, S state, float partialTick, class_243 cameraPosition, class_11683.class_11792 crumbling);

    /** submit */
    void method_3569(S state, class_4587 poseStack, class_11659 collector, class_12075 camera);
}
