package net.minecraft;

/** Stand-in for the game's CrossbowItem. */
public class class_1764 extends class_1792 {
}
