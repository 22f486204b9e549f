package net.minecraft;

/** Stand-in for the game's text formatting codes (ChatFormatting); here the one the mod uses. */
public enum class_124 {
    /** BOLD */
    field_1067
}
