package net.minecraft;

/** Stand-in for the game's formatted text (FormattedText): text a font can measure and split. */
public interface class_5348 {

    /** The text as plain characters. */
    String getString();
}
