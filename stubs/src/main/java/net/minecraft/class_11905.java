package net.minecraft;

/** Stand-in for the game's typed character event (CharacterEvent). */
public record class_11905(int comp_4793, int modifiers) {
}
