package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the game's keyboard handler (KeyboardHandler): the clipboard, the keys held, and
 * key presses and typed text handed to the open screen, or to the key mappings when none is open.
 */
public class class_309 {

    private final class_310 minecraft;
    private final Set<Integer> held = new HashSet<>();
    private String clipboard = "";

    public class_309(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** getClipboard */
    public String method_1460() {
        return this.clipboard;
    }

    /** setClipboard */
    public void method_1455(String text) {
        // Keeps the text in a field; the game reads and writes the system clipboard through GLFW.
        this.clipboard = text;
    }

    /** Whether a GLFW key is held. */
    boolean isDown(int key) {
        return this.held.contains(key);
    }

    /** The held modifiers as GLFW bits: shift 1, control 2, alt 4. */
    int modifiers() {
        return (isDown(340) || isDown(344) ? 1 : 0) | (isDown(341) || isDown(345) ? 2 : 0) | (isDown(342) || isDown(346) ? 4 : 0);
    }

    /** A GLFW key goes down. */
    public void press(int key) {
        this.held.add(key);
        class_11908 event = new class_11908(key, 0, modifiers());
        if (this.minecraft.field_1755 != null) {
            this.minecraft.field_1755.method_25404(event);
            return;
        }
        for (class_304 mapping : this.minecraft.field_1690.field_1839) {
            if (mapping.method_1417(event)) {
                mapping.method_23481(true);
            }
        }
    }

    /** A GLFW key comes up. */
    public void release(int key) {
        this.held.remove(key);
        class_11908 event = new class_11908(key, 0, modifiers());
        if (this.minecraft.field_1755 != null) {
            this.minecraft.field_1755.method_16803(event);
        }
        for (class_304 mapping : this.minecraft.field_1690.field_1839) {
            if (mapping.method_1417(event)) {
                mapping.method_23481(false);
            }
        }
    }

    /** Text typed into the open screen, one character event per code point. */
    public void type(String text) {
        if (this.minecraft.field_1755 != null) {
            text.codePoints().forEach(c -> this.minecraft.field_1755.method_25400(new class_11905(c, modifiers())));
        }
    }
}
