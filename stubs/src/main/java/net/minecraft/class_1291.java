package net.minecraft;

/** Stand-in for the game's mob effect (MobEffect); effects are told apart by their holders. */
public class class_1291 {
}
