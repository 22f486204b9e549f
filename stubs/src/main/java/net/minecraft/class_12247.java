package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;

/**
 * Stand-in for the game's render setup (RenderSetup): the pipeline a render type draws with, the
 * textures bound to its samplers and its draw flags, kept as plain settings.
 */
public final class class_12247 {

    private final RenderPipeline pipeline;
    /** Sampler name to the texture bound to it. */
    private final Map<String, class_2960> textures;
    private final Map<String, Supplier<GpuSampler>> samplers;
    private final boolean lightmap;
    private final boolean crumbling;
    private final boolean overlay;
    private final boolean sortOnUpload;
    private final class_12245 layering;
    private final class_4750 outline;

    private class_12247(class_12248 builder) {
        this.pipeline = builder.pipeline;
        this.textures = new LinkedHashMap<>(builder.textures);
        this.samplers = new LinkedHashMap<>(builder.samplers);
        this.lightmap = builder.lightmap;
        this.crumbling = builder.crumbling;
        this.overlay = builder.overlay;
        this.sortOnUpload = builder.sortOnUpload;
        this.layering = builder.layering;
        this.outline = builder.outline;
    }

    /** builder: a setup drawing with the pipeline. */
    public static class_12248 method_75927(RenderPipeline pipeline) {
        return new class_12248(pipeline);
    }

    /** The texture bound to a sampler, or null. */
    class_2960 texture(String sampler) {
        return this.textures.get(sampler);
    }

    RenderPipeline pipeline() {
        return this.pipeline;
    }

    /** Stand-in for RenderSetup's builder. */
    public static final class class_12248 {

        private final RenderPipeline pipeline;
        private final Map<String, class_2960> textures = new LinkedHashMap<>();
        private final Map<String, Supplier<GpuSampler>> samplers = new LinkedHashMap<>();
        private boolean lightmap;
        private boolean crumbling;
        private boolean overlay;
        private boolean sortOnUpload;
        private class_12245 layering;
        private class_4750 outline;

        private class_12248(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        /** withTexture */
        public class_12248 method_75934(String sampler, class_2960 texture) {
            this.textures.put(sampler, texture);
            return this;
        }

        /** withTexture, read through the given sampler */
        public class_12248 method_76560(String sampler, class_2960 texture, Supplier<GpuSampler> how) {
            // The sampler is only stored here, and nothing in the stub reads it; the game binds it
            // when the type draws.
            this.samplers.put(sampler, how);
            return method_75934(sampler, texture);
        }

        /** useLightmap */
        public class_12248 method_75928() {
            this.lightmap = true;
            return this;
        }

        /** affectsCrumbling ? */
        public class_12248 method_75935() {
            this.crumbling = true;
            return this;
        }

        /** useOverlay ? */
        public class_12248 method_75936() {
            this.overlay = true;
            return this;
        }

        /** sortOnUpload ? */
        public class_12248 method_75937() {
            this.sortOnUpload = true;
            return this;
        }

        /** setLayeringTransform */
        public class_12248 method_75930(class_12245 layering) {
            this.layering = layering;
            return this;
        }

        /** setOutline */
        public class_12248 method_75932(class_4750 outline) {
            this.outline = outline;
            return this;
        }

        /** build */
        public class_12247 method_75938() {
            return new class_12247(this);
        }
    }

    /** Stand-in for the outline property: whether a type is drawn into the entity outline. */
    public static final class class_4750 {

        /** NONE ?: not outlined. */
        public static final class_4750 field_21855 = new class_4750();

        private class_4750() {
        }
    }
}
