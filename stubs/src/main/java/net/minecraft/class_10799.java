package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Stand-in for the game's render pipelines (RenderPipelines): every pipeline is registered here
 * by its location. It declares one static method taking and returning a pipeline, its register.
 */
public final class class_10799 {

    private static final Map<String, RenderPipeline> REGISTERED = new LinkedHashMap<>();

    /** MATRICES_FOG_LIGHT_DIR_SNIPPET (its intermediary name is the stand-in's): transforms, fog and light directions. */
    private static final RenderPipeline.Snippet field_60130 = new RenderPipeline.Snippet(new java.util.TreeMap<>(Map.of(
        "DynamicTransforms", class_10789.field_60031, "Projection", class_10789.field_60031, "Fog", class_10789.field_60031,
        "Lighting", class_10789.field_60031)));
    /** GUI_TEXTURED */
    public static final RenderPipeline field_56883 = method_67887(RenderPipeline.builder()
        .withLocation("pipeline/gui_textured")
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withSampler("Sampler0")
        .withDepthWrite(false)
        .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
        .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
        .build());
    /** An entity pipeline lit by the lightmap, with the hurt overlay, drawn translucent. */
    public static final RenderPipeline field_56906 = method_67887(entity("pipeline/entity_translucent")
        .withSampler("Sampler1").withSampler("Sampler2").build());
    /** An entity pipeline that glows: no lightmap, no cardinal lighting. */
    public static final RenderPipeline field_56907 = method_67887(entity("pipeline/entity_translucent_emissive")
        .withShaderDefine("EMISSIVE").withShaderDefine("NO_CARDINAL_LIGHTING").withDepthWrite(false).build());

    private class_10799() {
    }

    private static RenderPipeline.Builder entity(String location) {
        return RenderPipeline.builder().withLocation(location).withUniform("DynamicTransforms", class_10789.field_60031)
            .withUniform("Projection", class_10789.field_60031).withVertexShader("core/entity").withFragmentShader("core/entity")
            .withSampler("Sampler0").withBlend(BlendFunction.TRANSLUCENT).withCull(false)
            .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382);
    }

    /** register: keeps the pipeline under its location (a second one there is refused) and returns it. */
    private static RenderPipeline method_67887(RenderPipeline pipeline) {
        if (REGISTERED.putIfAbsent(pipeline.getLocation(), pipeline) != null) {
            throw new IllegalArgumentException("a pipeline is already registered at " + pipeline.getLocation());
        }
        return pipeline;
    }
}
