package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for the game's loaded texture (AbstractTexture): the GPU texture it was uploaded to. */
public class class_1044 {

    private final GpuTexture texture;

    class_1044(GpuTexture texture) {
        this.texture = texture;
    }

    /** getTexture */
    public GpuTexture method_68004() {
        return this.texture;
    }
}
