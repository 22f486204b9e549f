package com.mojang.blaze3d.textures;

/** Stand-in for a texture on the GPU (GpuTexture): its label and size; it holds no pixels. */
public class GpuTexture {

    private final String label;
    private final int width;
    private final int height;

    public GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    /** The width of mip level {@code level}. */
    public int getWidth(int level) {
        return Math.max(1, this.width >> level);
    }

    /** The height of mip level {@code level}. */
    public int getHeight(int level) {
        return Math.max(1, this.height >> level);
    }

    @Override
    public String toString() {
        return "GpuTexture[" + this.label + " " + this.width + "x" + this.height + "]";
    }
}
