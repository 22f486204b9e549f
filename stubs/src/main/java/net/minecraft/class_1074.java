package net.minecraft;

import java.util.IllegalFormatException;

/** Stand-in for the game's translation helper (I18n). */
public final class class_1074 {

    private class_1074() {
    }

    /** get: the language's text for {@code key} with {@code args} in its {@code %s} places. */
    public static String method_4662(String key, Object... args) {
        String text = class_2477.method_10517().get(key);
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }
}
