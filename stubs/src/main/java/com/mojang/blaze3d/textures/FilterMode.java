package com.mojang.blaze3d.textures;

/** Stand-in for the game's texture filters (FilterMode). */
public enum FilterMode {
    NEAREST,
    LINEAR
}
