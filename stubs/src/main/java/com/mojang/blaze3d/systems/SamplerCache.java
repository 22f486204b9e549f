package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

/** Stand-in for the render system's sampler cache (SamplerCache). */
public class SamplerCache {

    SamplerCache() {
    }

    /** getClampToEdge: a sampler that clamps at the edges, with that filter. */
    public GpuSampler method_75294(FilterMode filter) {
        return new GpuSampler(filter, true);
    }
}
