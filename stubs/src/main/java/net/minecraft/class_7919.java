package net.minecraft;

/** Stand-in for the game's tooltip (Tooltip): the text a widget shows while hovered. */
public final class class_7919 {

    private final class_2561 message;

    private class_7919(class_2561 message) {
        this.message = message;
    }

    /** create */
    public static class_7919 method_47407(class_2561 message) {
        return new class_7919(message);
    }

    /** The tooltip's text. */
    public class_2561 message() {
        return this.message;
    }
}
