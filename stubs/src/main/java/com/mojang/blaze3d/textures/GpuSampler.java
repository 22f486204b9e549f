package com.mojang.blaze3d.textures;

/** Stand-in for a texture sampler (GpuSampler): how a bound texture is read. */
public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
