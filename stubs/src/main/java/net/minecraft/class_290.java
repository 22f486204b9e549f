package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

/** Stand-in for the game's vertex formats (DefaultVertexFormat). */
public final class class_290 {

    /** EMPTY: vertices without attributes, placed by the shader itself. */
    public static final VertexFormat field_60033 = new VertexFormat("EMPTY");

    private class_290() {
    }
}
