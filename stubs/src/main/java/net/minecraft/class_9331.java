package net.minecraft;

/** Stand-in for the game's data component type (DataComponentType): a named kind of stack data. */
public record class_9331<T>(String name) {
}
