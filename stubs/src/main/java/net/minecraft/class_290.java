/*
 * Each format here holds only its name, with none of the game's vertex elements.
 */
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

/** Stand-in for the game's vertex formats (DefaultVertexFormat). */
public final class class_290 {

    /** EMPTY: vertices without attributes, placed by the shader itself. */
    public static final VertexFormat field_60033 = new VertexFormat("EMPTY");
    /** POSITION_TEX_COLOR */
    public static final VertexFormat field_1575 = new VertexFormat("POSITION_TEX_COLOR");
    /** NEW_ENTITY: position, colour, UV, overlay, light, normal. */
    public static final VertexFormat field_1580 = new VertexFormat("NEW_ENTITY");

    private class_290() {
    }
}
