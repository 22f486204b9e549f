package com.mojang.blaze3d.textures;

/** Stand-in for a view of a GPU texture (GpuTextureView), the form draws bind it in. */
public class GpuTextureView {

    /**
     * Covers the whole texture; the game's view also holds a mip-level range.
     */
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    @Override
    public String toString() {
        return "view of " + this.texture;
    }
}
