package net.minecraft;

/** Stand-in for the game's window (Window): its size in screen pixels and the GUI scale. */
public class class_1041 {

    private final int width;
    private final int height;
    private final int guiScale;
    /** Whether the window has the focus. */
    boolean focused = true;

    public class_1041(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** getWidth */
    public int method_4480() {
        return this.width;
    }

    /** getHeight */
    public int method_4507() {
        return this.height;
    }

    /** getGuiScale */
    public int method_4495() {
        return this.guiScale;
    }

    /** getGuiScaledWidth */
    public int method_4486() {
        return (this.width + this.guiScale - 1) / this.guiScale;
    }

    /** getGuiScaledHeight */
    public int method_4502() {
        return (this.height + this.guiScale - 1) / this.guiScale;
    }
}
