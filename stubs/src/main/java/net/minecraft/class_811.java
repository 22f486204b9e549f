package net.minecraft;

/** Stand-in for the game's item display context (ItemDisplayContext): the first-person hands. */
public enum class_811 {
    field_4323,
    field_4320
}
