package net.minecraft;

/** Stand-in for the game's enchantment (Enchantment); only its holder's key is read. */
public final class class_1887 {
}
