package net.minecraft;

/** Stand-in for the game's entity renderer (EntityRenderer): state extraction and submission. */
public abstract class class_897<T extends class_1297, S extends class_10017> {

    /** Full brightness: the stand-in has no light engine. */
    static final int FULL_BRIGHT = 0xF000F0;

    /** createRenderState */
    public abstract S method_55269();

    /** extractRenderState */
    public void method_62354(T entity, S state, float partialTick) {
        // Only full-bright light is set; the game extracts much more.
        state.field_61820 = FULL_BRIGHT;
    }

    /** submit */
    public abstract void method_3936(S state, class_4587 poseStack, class_11659 collector, class_12075 camera);
}
