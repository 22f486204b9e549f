/*
 * Game-independent input events that the menu core consumes. Each record carries positions in menu
 * pixels, a button, scroll deltas, a key, pasted text or a typed codepoint, plus a modifier
 * bitmask. Consumers dispatch on the record type with pattern matching, as HandEditorShell.input
 * does with Key.
 */
package punchy.client.menu.core;

/**
 * The menu's input, independent of the game: positions in menu pixels, modifier bits
 * {@link #SHIFT}, {@link #CTRL}, {@link #ALT}.
 */
public interface InputEvent {

    /**
     * The flags combine by OR, so shift plus ctrl is 3; testing one flag needs a mask.
     */
    int SHIFT = 1;
    int CTRL = 2;
    int ALT = 4;

    enum Button { LEFT, RIGHT, MIDDLE, OTHER }

    enum KeyCode {
        A, C, F, V, X, Y, Z, UP, DOWN, LEFT, RIGHT, ENTER, SPACE, TAB, ESCAPE, HOME, END, PAGE_UP,
        PAGE_DOWN, DELETE, BACKSPACE, SLASH, DIGIT_1, DIGIT_2, DIGIT_3, DIGIT_4, DIGIT_5, DIGIT_6,
        DIGIT_7, DIGIT_8, DIGIT_9, OTHER
    }

    record MouseMove(float x, float y, int mods) implements InputEvent {
    }

    record MouseDown(float x, float y, Button button, int mods) implements InputEvent {
    }

    record MouseUp(float x, float y, Button button, int mods) implements InputEvent {
    }

    record Scroll(float x, float y, double scrollX, double scrollY, int mods) implements InputEvent {
    }

    /** A key press or repeat; {@code nativeKey} and {@code scancode} are the platform's own codes. */
    record Key(KeyCode code, int mods, boolean repeat, int nativeKey, int scancode) implements InputEvent {

        /** True with ctrl held and neither alt nor shift. */
        public boolean ctrl() {
            // Compares the whole mask, so ctrl with shift (3) gives false: ctrl+shift+Z is not a
            // plain ctrl chord.
            return mods == CTRL;
        }
    }

    /** Text pasted from the clipboard. */
    record Paste(String text) implements InputEvent {
    }

    /** A typed character. */
    record Char(int codepoint, int mods) implements InputEvent {
    }
}
