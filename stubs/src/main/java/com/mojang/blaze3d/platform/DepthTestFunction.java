package com.mojang.blaze3d.platform;

/** Stand-in for the game's depth tests (DepthTestFunction). */
public enum DepthTestFunction {
    /** Drawn where nothing nearer was drawn. */
    LEQUAL_DEPTH_TEST,
    /** Drawn whatever was drawn before. */
    NO_DEPTH_TEST
}
