/*
 * Turns key events, modifier flags and GLFW mouse button numbers into the menu's neutral
 * InputEvent values, so the menu code never sees GLFW constants. A key is classified by trying the
 * letter table first, then navigation and editing keys, then the digit table, with anything left
 * over becoming OTHER. Key events also carry the raw native values unchanged, which lets rebind
 * matching compare against the native key. The two mods overloads give the same bit layout whether
 * the flags come from an event or are read separately.
 */
package punchy.client.menu.mc;

import net.minecraft.class_11907;
import net.minecraft.class_11908;

import org.lwjgl.glfw.GLFW;

import punchy.client.menu.core.InputEvent;

/** Maps Minecraft's GLFW events onto the menu's neutral input. */
final class InputMap {

    /**
     * DIGITS and DIGIT_CODES are parallel arrays: index i of one maps to index i of the other, so
     * GLFW_KEY_3 at index 2 becomes DIGIT_3. Both must keep the same length and order. The 0 key
     * is in neither, so it maps to OTHER.
     */
    private static final int[] DIGITS = {
            GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5,
            GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_7, GLFW.GLFW_KEY_8, GLFW.GLFW_KEY_9};

    private static final InputEvent.KeyCode[] DIGIT_CODES = {
            InputEvent.KeyCode.DIGIT_1, InputEvent.KeyCode.DIGIT_2, InputEvent.KeyCode.DIGIT_3,
            InputEvent.KeyCode.DIGIT_4, InputEvent.KeyCode.DIGIT_5, InputEvent.KeyCode.DIGIT_6,
            InputEvent.KeyCode.DIGIT_7, InputEvent.KeyCode.DIGIT_8, InputEvent.KeyCode.DIGIT_9};

    private InputMap() {
    }

    /** Converts a Minecraft key event, keeping auto-repeat apart from presses. */
    static InputEvent.Key key(class_11908 event, boolean repeat) {
        // The raw key code and the second native value are passed through untouched, so
        // HostImpl.keyMatches can check the native key against a binding even when the code is
        // OTHER.
        return new InputEvent.Key(code(event), mods(event), repeat, event.comp_4795(), event.comp_4796());
    }

    /** Maps a key event to the menu's key code; keys not listed become OTHER. */
    static InputEvent.KeyCode code(class_11908 event) {
        // Letters are checked first, but only A, C, F, V, X, Y and Z have codes; any other letter
        // falls through every check below and ends as OTHER.
        InputEvent.KeyCode letter = letter(event);
        if (letter != null) {
            return letter;
        }
        int key = event.comp_4795();
        if (key == GLFW.GLFW_KEY_UP) {
            return InputEvent.KeyCode.UP;
        }
        if (key == GLFW.GLFW_KEY_DOWN) {
            return InputEvent.KeyCode.DOWN;
        }
        if (key == GLFW.GLFW_KEY_LEFT) {
            return InputEvent.KeyCode.LEFT;
        }
        if (key == GLFW.GLFW_KEY_RIGHT) {
            return InputEvent.KeyCode.RIGHT;
        }
        // The main Enter key and the keypad Enter both give ENTER, so the menu cannot tell them
        // apart.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            return InputEvent.KeyCode.ENTER;
        }
        if (key == GLFW.GLFW_KEY_SPACE) {
            return InputEvent.KeyCode.SPACE;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            return InputEvent.KeyCode.TAB;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            return InputEvent.KeyCode.ESCAPE;
        }
        if (key == GLFW.GLFW_KEY_HOME) {
            return InputEvent.KeyCode.HOME;
        }
        if (key == GLFW.GLFW_KEY_END) {
            return InputEvent.KeyCode.END;
        }
        if (key == GLFW.GLFW_KEY_PAGE_UP) {
            return InputEvent.KeyCode.PAGE_UP;
        }
        if (key == GLFW.GLFW_KEY_PAGE_DOWN) {
            return InputEvent.KeyCode.PAGE_DOWN;
        }
        if (key == GLFW.GLFW_KEY_DELETE) {
            return InputEvent.KeyCode.DELETE;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            return InputEvent.KeyCode.BACKSPACE;
        }
        if (key == GLFW.GLFW_KEY_SLASH) {
            return InputEvent.KeyCode.SLASH;
        }
        for (int index = 0; index < DIGITS.length; index++) {
            if (key == DIGITS[index]) {
                return DIGIT_CODES[index];
            }
        }
        // Keys not listed here, such as function keys, the 0 key and unlisted letters, end up
        // here. MenuScreen leaves an OTHER key unconsumed unless it matches a menu binding.
        return InputEvent.KeyCode.OTHER;
    }

    private static InputEvent.KeyCode letter(class_11908 event) {
        int key = event.comp_4795();
        if (key == GLFW.GLFW_KEY_A) {
            return InputEvent.KeyCode.A;
        }
        if (key == GLFW.GLFW_KEY_C) {
            return InputEvent.KeyCode.C;
        }
        if (key == GLFW.GLFW_KEY_F) {
            return InputEvent.KeyCode.F;
        }
        if (key == GLFW.GLFW_KEY_V) {
            return InputEvent.KeyCode.V;
        }
        if (key == GLFW.GLFW_KEY_X) {
            return InputEvent.KeyCode.X;
        }
        if (key == GLFW.GLFW_KEY_Y) {
            return InputEvent.KeyCode.Y;
        }
        if (key == GLFW.GLFW_KEY_Z) {
            return InputEvent.KeyCode.Z;
        }
        return null;
    }

    /** Packs Minecraft's modifier flags into the menu's bit layout: shift 1, ctrl 2, alt 4. */
    static int mods(class_11907 event) {
        // Each flag sets its own bit, so Shift held together with Ctrl gives 1 | 2 = 3.
        int mods = 0;
        if (event.method_74239()) {
            mods |= InputEvent.SHIFT;
        }
        if (event.method_75377()) {
            mods |= InputEvent.CTRL;
        }
        if (event.method_74238()) {
            mods |= InputEvent.ALT;
        }
        return mods;
    }

    /** Packs modifier flags read outside an event into the same bit layout. */
    static int mods(boolean shift, boolean ctrl, boolean alt) {
        // Uses the same bits as the event overload, so mods(true, false, true) gives 1 | 4 = 5.
        // MenuScreen always passes false for alt here.
        return (shift ? InputEvent.SHIFT : 0)
                | (ctrl ? InputEvent.CTRL : 0)
                | (alt ? InputEvent.ALT : 0);
    }

    /**
     * Only the left, right and middle buttons are recognised; any other button number becomes
     * OTHER.
     */
    static InputEvent.Button button(int minecraftButton) {
        if (minecraftButton == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return InputEvent.Button.LEFT;
        }
        if (minecraftButton == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return InputEvent.Button.RIGHT;
        }
        if (minecraftButton == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            return InputEvent.Button.MIDDLE;
        }
        return InputEvent.Button.OTHER;
    }
}
