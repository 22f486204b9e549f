package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

/** Stand-in for the game's vertex formats (DefaultVertexFormat). */
public final class class_290 {

    /** NEW_ENTITY: position, colour, UV, overlay, light, normal. */
    public static final VertexFormat field_1580 = new VertexFormat("NEW_ENTITY");

    private class_290() {
    }
}
