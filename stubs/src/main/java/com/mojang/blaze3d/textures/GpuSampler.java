package com.mojang.blaze3d.textures;

/**
 * Stand-in for the game's sampler (GpuSampler): how a texture is read, kept as plain settings.
 * {@code clamp}: edges clamped instead of repeated; {@code mipmaps}: read through its mipmaps.
 */
public record GpuSampler(FilterMode filter, boolean clamp, boolean mipmaps) {
}
