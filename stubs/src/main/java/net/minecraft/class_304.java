package net.minecraft;

/** Stand-in for the game's key mapping (KeyMapping): whether it is held, and its presses not yet handled. */
public class class_304 {

    private boolean down;
    private int clickCount;

    /** isDown */
    public boolean method_1434() {
        return this.down;
    }

    /** setDown: pressing it counts a click. */
    public void method_23481(boolean down) {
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
