package net.minecraft;

/** Stand-in for the game's font description (FontDescription): which font draws a text. */
public interface class_11719 {

    /** A font loaded from resources ({@code assets/<ns>/font/<path>.json}). */
    record class_11721(class_2960 id) implements class_11719 {
    }
}
