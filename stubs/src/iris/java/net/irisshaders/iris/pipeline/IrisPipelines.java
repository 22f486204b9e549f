package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Iris's pipeline table: which game pipeline's shader-pack program draws each pipeline,
 * by location. A pipeline Iris was not told of is drawn with its own.
 */
public final class IrisPipelines {

    private static final Map<String, String> PROGRAMS = new ConcurrentHashMap<>();

    private IrisPipelines() {
    }

    /** {@code to} is drawn with the program that draws {@code from}. */
    public static void copyPipeline(RenderPipeline from, RenderPipeline to) {
        PROGRAMS.put(to.getLocation(), programOf(from.getLocation()));
    }

    /** The location of the pipeline whose program draws the pipeline at {@code location}. */
    public static String programOf(String location) {
        return PROGRAMS.getOrDefault(location, location);
    }
}
