package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

/** Stand-in for the game's sampler cache: one sampler per setting, made on first use. */
public final class SamplerCache {

    private final Map<GpuSampler, GpuSampler> samplers = new HashMap<>();

    SamplerCache() {
    }

    /** getClampToEdge: a sampler that clamps at the edges, with that filter and no mipmaps. */
    public GpuSampler method_75294(FilterMode filter) {
        return method_76520(filter, false);
    }

    /** A sampler that clamps at the texture's edges. */
    public synchronized GpuSampler method_76520(FilterMode filter, boolean mipmaps) {
        return this.samplers.computeIfAbsent(new GpuSampler(filter, true, mipmaps), s -> s);
    }

    /** A sampler that repeats the texture. */
    public synchronized GpuSampler method_76521(FilterMode filter, boolean mipmaps) {
        return this.samplers.computeIfAbsent(new GpuSampler(filter, false, mipmaps), s -> s);
    }
}
