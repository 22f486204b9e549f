package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for the game's render target (RenderTarget): a colour texture of a size, drawn into. */
public class class_276 {

    /** width */
    public int field_1482;
    /** height */
    public int field_1481;
    private GpuTextureView colorView;

    protected class_276(String label, int width, int height) {
        this.field_1482 = width;
        this.field_1481 = height;
        this.colorView = new GpuTextureView(new GpuTexture(label + " / Color", width, height));
    }

    /** getColorTextureView: null once the buffers are destroyed. */
    public GpuTextureView method_71639() {
        return this.colorView;
    }

    /** destroyBuffers */
    public void method_1238() {
        // Drops the view without closing its texture, where the game's destroyBuffers closes the
        // textures it made.
        this.colorView = null;
    }
}
