package net.minecraft;

/**
 * Stand-in for the game's key mapping (KeyMapping): its name, the GLFW key bound to it, whether it
 * is held, and its presses not yet handled.
 */
public class class_304 {

    private final String name;
    private final int key;
    private final String category;
    private boolean down;
    private int clickCount;

    public class_304(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** getName */
    public String method_1431() {
        return this.name;
    }

    /** The GLFW key bound to it (-1: none). */
    public int key() {
        return this.key;
    }

    /** getCategory */
    public String method_1423() {
        return this.category;
    }

    /** isUnbound */
    public boolean method_1415() {
        return this.key == -1;
    }

    /** getTranslatedKeyMessage: the bound key's name ("O", or "Key 256" for a key without a printable name). */
    public class_2561 method_16007() {
        if (method_1415()) {
            return class_2561.method_43471("key.keyboard.unknown");
        }
        // Names only keys 33 to 96 by their character; the game asks GLFW or its language for
        // every key's name.
        return class_2561.method_43470(this.key > 32 && this.key < 97 ? String.valueOf((char) this.key) : "Key " + this.key);
    }

    /** matches: whether the key event is this mapping's key. */
    public boolean method_1417(class_11908 event) {
        return !method_1415() && event.comp_4795() == this.key;
    }

    /** isDown */
    public boolean method_1434() {
        return this.down;
    }

    /** setDown: pressing it counts a click. */
    public void method_23481(boolean down) {
        // Counts a click on each press, while the game's setDown only sets the held flag, and
        // clicks are counted separately.
        if (down && !this.down) {
            this.clickCount++;
        }
        this.down = down;
    }

    /** consumeClick */
    public boolean method_1436() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }
}
