package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the game's render pipelines (RenderPipelines): the registered pipelines by location. */
public final class class_10799 {

    private static final Map<class_2960, RenderPipeline> PIPELINES = new LinkedHashMap<>();

    /** GUI_TEXTURED */
    public static final RenderPipeline field_56883 = method_67887(RenderPipeline.builder()
        .withLocation(class_2960.method_60654("pipeline/gui_textured"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withSampler("Sampler0")
        .withDepthWrite(false)
        .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
        .build());

    private class_10799() {
    }

    /** register: the one way a pipeline is registered. */
    private static RenderPipeline method_67887(RenderPipeline pipeline) {
        PIPELINES.put(pipeline.getLocation(), pipeline);
        return pipeline;
    }
}
