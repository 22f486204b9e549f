package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Stand-in for the game's render type (RenderType): a name, the texture it samples and, for a type
 * made from a render setup, that setup.
 */
public class class_1921 {

    private final String name;
    private final class_2960 texture;
    private final class_12247 setup;

    public class_1921(String name, class_2960 texture) {
        this(name, texture, null);
    }

    private class_1921(String name, class_2960 texture, class_12247 setup) {
        this.name = name;
        this.texture = texture;
        this.setup = setup;
    }

    /** create: a render type drawing with the setup, sampling the texture bound to its Sampler0. */
    private static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921(name, setup.texture("Sampler0"), setup);
    }

    /** mode: how its vertices make primitives (every render type here draws quads). */
    public VertexFormat.class_5596 method_23033() {
        // Always quads; the game's render types each carry their own mode, lines among others.
        return VertexFormat.class_5596.field_27382;
    }

    @Override
    public String toString() {
        return "RenderType[" + this.name + ":Sampler0=" + this.texture
            + (this.setup != null ? ", " + this.setup.pipeline().getLocation() : "") + "]";
    }
}
