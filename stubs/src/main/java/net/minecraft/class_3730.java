package net.minecraft;

/** Stand-in for the game's entity spawn reasons (EntitySpawnReason). */
public enum class_3730 {
    field_16462
}
