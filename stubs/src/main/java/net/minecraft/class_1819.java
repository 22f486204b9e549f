package net.minecraft;

/** Stand-in for the game's ShieldItem. */
public class class_1819 extends class_1792 {
}
