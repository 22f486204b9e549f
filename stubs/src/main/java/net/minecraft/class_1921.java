package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

/** Stand-in for the game's render type (RenderType): a name and the texture it samples. */
public class class_1921 {

    private final String name;
    private final class_2960 texture;

    public class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    /** mode: how its vertices make primitives (every render type here draws quads). */
    public VertexFormat.class_5596 method_23033() {
        return VertexFormat.class_5596.field_27382;
    }

    @Override
    public String toString() {
        return "RenderType[" + this.name + ":Sampler0=" + this.texture + "]";
    }
}
