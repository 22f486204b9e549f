package net.minecraft;

/** Stand-in for the game's biome (Biome): only its identity matters here. */
public class class_1959 {
}
