package net.minecraft;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for the game's GUI texture setup (TextureSetup): the texture a GUI element samples. */
public record class_11231(GpuTextureView texture0, GpuSampler sampler0) {

    /** singleTexture */
    public static class_11231 method_70900(GpuTextureView texture, GpuSampler sampler) {
        return new class_11231(texture, sampler);
    }
}
