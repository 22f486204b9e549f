package net.minecraft;

/** Stand-in for the game's text component (Component): its plain text. */
public interface class_2561 {

    /** The text as plain characters. */
    String getString();

    /** literal */
    static class_2561 method_43470(String text) {
        return () -> text;
    }
}
