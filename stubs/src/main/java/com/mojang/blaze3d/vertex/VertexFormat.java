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

    /** Stand-in for VertexFormat.Mode: how vertices make primitives. */
    public enum class_5596 {
        /** QUADS: every four vertices a quad. */
        field_27382
    }
}
