package net.minecraft;

/** Stand-in for the game's text component (Component): its plain text. */
public interface class_2561 extends class_5348 {

    /** The text as plain characters. */
    String getString();

    /** literal */
    static class_5250 method_43470(String text) {
        return new class_5250(text, null);
    }

    /** empty */
    static class_5250 method_43473() {
        return method_43470("");
    }

    /** translatable: the text the language holds for {@code key}, else the key itself. */
    static class_5250 method_43471(String key) {
        return new class_5250(key, new Object[0]);
    }

    /** translatable, with arguments for the translation's {@code %s} places. */
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(key, args);
    }
}
