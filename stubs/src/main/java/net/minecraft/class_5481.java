package net.minecraft;

/** Stand-in for the game's formatted character sequence (FormattedCharSequence): one laid-out line. */
public interface class_5481 {

    /** The line's characters. */
    String text();
}
