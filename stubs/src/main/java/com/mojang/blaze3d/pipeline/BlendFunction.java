package com.mojang.blaze3d.pipeline;

/** Stand-in for the game's blend functions (BlendFunction): how a pipeline mixes its colour into what is drawn. */
public enum BlendFunction {
    /** Source over destination by the source's alpha. */
    TRANSLUCENT,
    /** Source added to destination, weighted by the source's alpha. */
    ADDITIVE,
    /** Source added to destination at full weight. */
    LIGHTNING
}
