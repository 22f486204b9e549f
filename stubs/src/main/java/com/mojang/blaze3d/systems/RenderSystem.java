package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Stand-in for the game's render system: the model-view stack, which the game renderer sets up
 * around what it draws (the hand is drawn with its own model view), and the sampler cache.
 */
public final class RenderSystem {

    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
