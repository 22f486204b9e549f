package net.minecraft;

/** Stand-in for the game's dimension type (DimensionType): whether the dimension has a sky. */
public record class_2874(boolean comp_642) {
}
