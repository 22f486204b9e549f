package net.minecraft;

/** Stand-in for the game's game type (GameType). */
public enum class_1934 {
    /** SURVIVAL */
    field_9215,
    /** SPECTATOR */
    field_9219
}
