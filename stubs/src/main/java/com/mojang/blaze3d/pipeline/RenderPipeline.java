package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

/** Stand-in for the game's render pipeline (RenderPipeline): the shaders and state one draw uses. */
public final class RenderPipeline {

    private final class_2960 location;
    private final String vertexShader;
    private final String fragmentShader;
    private final List<String> samplers;
    private final boolean depthWrite;
    private final DepthTestFunction depthTest;
    private final boolean writeColor;
    private final boolean writeAlpha;
    private final VertexFormat vertexFormat;
    private final VertexFormat.class_5596 mode;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.samplers = List.copyOf(builder.samplers);
        this.depthWrite = builder.depthWrite;
        this.depthTest = builder.depthTest;
        this.writeColor = builder.writeColor;
        this.writeAlpha = builder.writeAlpha;
        this.vertexFormat = builder.vertexFormat;
        this.mode = builder.mode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public class_2960 getLocation() {
        return this.location;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + this.location + ", " + this.vertexShader + "/" + this.fragmentShader + ", samplers "
            + this.samplers + ", depth " + this.depthTest + (this.depthWrite ? " written" : "") + ", colour "
            + this.writeColor + " alpha " + this.writeAlpha + ", " + this.vertexFormat + " " + this.mode + "]";
    }

    /** Builds a pipeline; every setting has the game's default until set. */
    public static final class Builder {
        private class_2960 location;
        private String vertexShader;
        private String fragmentShader;
        private final List<String> samplers = new ArrayList<>();
        private boolean depthWrite = true;
        private DepthTestFunction depthTest = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private boolean writeColor = true;
        private boolean writeAlpha = true;
        private VertexFormat vertexFormat;
        private VertexFormat.class_5596 mode;

        private Builder() {
        }

        public Builder withLocation(class_2960 location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withSampler(String sampler) {
            this.samplers.add(sampler);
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

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.vertexFormat = format;
            this.mode = mode;
            return this;
        }

        public RenderPipeline build() {
            if (this.location == null) {
                throw new IllegalStateException("a render pipeline needs a location");
            }
            return new RenderPipeline(this);
        }
    }
}
