package net.minecraft;

/** Stand-in for the game's shader uniform types (UniformType). */
public enum class_10789 {
    /** UNIFORM_BUFFER: a block of values. */
    field_60031
}
