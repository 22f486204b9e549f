package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.OptionalInt;
import java.util.function.Supplier;

/** Stand-in for the GPU's command encoder (CommandEncoder): opens render passes. */
public class CommandEncoder {

    CommandEncoder() {
    }

    /** A pass drawing into {@code target}, cleared first to {@code clearColor} when given. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView target, OptionalInt clearColor) {
        if (target == null) {
            throw new IllegalArgumentException("a render pass needs a target");
        }
        // clearColor is ignored; the game clears the target to it first.
        return new RenderPass();
    }
}
