package net.minecraft;

/** Stand-in for the game's player model type (PlayerModelType): slim or wide arms. */
public enum class_7920 {
    /** SLIM */
    field_41122,
    /** WIDE */
    field_41123
}
