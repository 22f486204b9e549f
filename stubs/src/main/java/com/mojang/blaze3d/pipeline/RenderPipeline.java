package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_10789;
import net.minecraft.class_2960;

/**
 * Stand-in for the game's render pipeline (RenderPipeline): the shaders, defines, samplers,
 * uniforms, blend and depth state something is drawn with, kept as plain settings (no shader is
 * compiled, nothing is drawn).
 */
public final class RenderPipeline {

    private final String location;
    private final String vertexShader;
    private final String fragmentShader;
    /** Define name to its value; a plain flag has none. */
    private final Map<String, Float> defines;
    private final List<String> samplers;
    private final Map<String, class_10789> uniforms;
    private final BlendFunction blend;
    private final boolean depthWrite;
    private final DepthTestFunction depthTest;
    private final boolean cull;
    private final boolean writeColor;
    private final boolean writeAlpha;
    private final VertexFormat format;
    private final VertexFormat.class_5596 mode;

    /**
     * No polygon mode or depth bias is kept, though the game's pipeline carries both.
     */
    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.defines = new LinkedHashMap<>(builder.defines);
        this.samplers = List.copyOf(builder.samplers);
        this.uniforms = new LinkedHashMap<>(builder.uniforms);
        this.blend = builder.blend;
        this.depthWrite = builder.depthWrite;
        this.depthTest = builder.depthTest;
        this.cull = builder.cull;
        this.writeColor = builder.writeColor;
        this.writeAlpha = builder.writeAlpha;
        this.format = builder.format;
        this.mode = builder.mode;
    }

    /** A builder starting from the snippets' settings. */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            // Only each snippet's uniforms are copied; the game's builder also takes every other
            // setting a snippet carries, such as shaders, defines, samplers, blend and vertex
            // format, so here those must be set on the builder itself.
            builder.uniforms.putAll(snippet.uniforms());
        }
        return builder;
    }

    /**
     * A plain string here, where the game's pipeline gives its location as an identifier.
     */
    public String getLocation() {
        return this.location;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + this.location + ": " + this.vertexShader + "/" + this.fragmentShader + " " + this.defines.keySet()
            + ", samplers " + this.samplers + ", uniforms " + this.uniforms.keySet() + ", blend " + this.blend + ", depth "
            + this.depthTest + (this.depthWrite ? " written" : "") + (this.cull ? ", culled" : "") + ", colour "
            + this.writeColor + " alpha " + this.writeAlpha + ", " + this.format + " " + this.mode + "]";
    }

    /** Settings several pipelines share (the uniforms they take). */
    public record Snippet(Map<String, class_10789> uniforms) {
    }

    /** Collects a pipeline's settings. */
    public static final class Builder {

        private String location;
        private String vertexShader;
        private String fragmentShader;
        private final Map<String, Float> defines = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, class_10789> uniforms = new LinkedHashMap<>();
        private BlendFunction blend;
        private boolean depthWrite = true;
        private DepthTestFunction depthTest = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private boolean cull = true;
        private boolean writeColor = true;
        private boolean writeAlpha = true;
        private VertexFormat format;
        private VertexFormat.class_5596 mode;

        private Builder() {
        }

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withLocation(class_2960 location) {
            return withLocation(location.toString());
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String define) {
            this.defines.put(define, null);
            return this;
        }

        public Builder withShaderDefine(String define, float value) {
            this.defines.put(define, value);
            return this;
        }

        public Builder withSampler(String sampler) {
            this.samplers.add(sampler);
            return this;
        }

        public Builder withUniform(String name, class_10789 type) {
            this.uniforms.put(name, type);
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Builder withDepthWrite(boolean write) {
            this.depthWrite = write;
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction test) {
            this.depthTest = test;
            return this;
        }

        public Builder withColorWrite(boolean color, boolean alpha) {
            this.writeColor = color;
            this.writeAlpha = alpha;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.format = format;
            this.mode = mode;
            return this;
        }

        public RenderPipeline build() {
            if (this.location == null || this.vertexShader == null || this.fragmentShader == null || this.format == null) {
                throw new IllegalStateException("a pipeline needs a location, shaders and a vertex format");
            }
            return new RenderPipeline(this);
        }
    }
}
