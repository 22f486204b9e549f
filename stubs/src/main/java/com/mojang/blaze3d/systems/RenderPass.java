package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * Stand-in for a render pass (RenderPass) into one target: a pipeline and its bound textures,
 * then draws. Nothing is drawn; a draw without a pipeline, or after the pass closed, is refused.
 */
public class RenderPass implements AutoCloseable {

    private RenderPipeline pipeline;
    private boolean closed;

    RenderPass() {
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /** Binds a texture to a sampler of the pipeline (the stand-in samples nothing). */
    public void bindTexture(String sampler, GpuTextureView texture, GpuSampler gpuSampler) {
    }

    public void draw(int firstVertex, int vertexCount) {
        // Unlike the game's pass, a pipeline sampler left without a bound texture is not refused.
        if (this.closed || this.pipeline == null) {
            throw new IllegalStateException("a draw needs an open pass with a pipeline");
        }
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
