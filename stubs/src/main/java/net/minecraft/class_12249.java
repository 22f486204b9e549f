package net.minecraft;

/** Stand-in for the game's render types (RenderTypes): render types by texture id. */
public final class class_12249 {

    private class_12249() {
    }

    /** entityTranslucent: an entity-lit type sampling the texture. */
    public static class_1921 method_76002(class_2960 texture) {
        // A new type is built on every call, where the game caches one per texture, so two calls
        // with the same texture give different objects here.
        return new class_1921("entity_translucent", texture);
    }

    /** entityCutout: an entity-lit type sampling the texture, its clear pixels cut out, drawn opaque. */
    public static class_1921 method_75994(class_2960 texture) {
        return new class_1921("entity_cutout", texture);
    }
}
