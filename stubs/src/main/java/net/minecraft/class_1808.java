package net.minecraft;

/** Stand-in for the game's MinecartItem. */
public class class_1808 extends class_1792 {
}
