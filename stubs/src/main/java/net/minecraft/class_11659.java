package net.minecraft;

/** Stand-in for the game's submit collector (SubmitNodeCollector). */
public interface class_11659 extends class_11785 {
}
