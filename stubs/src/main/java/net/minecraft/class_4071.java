package net.minecraft;

/** Stand-in for the game's overlay (Overlay): drawn over everything while the resources load. */
public class class_4071 {
}
