package com.mojang.blaze3d.vertex;

/** Stand-in for the game's vertex format (VertexFormat): named, its elements not laid out. */
public final class VertexFormat {

    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /** Stand-in for how vertices make primitives (VertexFormat.Mode). */
    public enum class_5596 {
        /** TRIANGLES */
        field_27379,
        /** QUADS */
        field_27382
    }
}
