package net.minecraft;

/**
 * Stand-in for the game's mouse handler (MouseHandler): where the pointer is (screen pixels), and
 * clicks handed to the open screen at that place in GUI pixels.
 */
public class class_312 {

    private final class_310 minecraft;
    private double xpos;
    private double ypos;
    /** The button held down, or -1. */
    private int heldButton = -1;

    public class_312(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** getScaledXPos: the pointer's x in GUI pixels. */
    public double method_68879(class_1041 window) {
        return this.xpos * window.method_4486() / window.method_4480();
    }

    /** getScaledYPos: the pointer's y in GUI pixels. */
    public double method_68883(class_1041 window) {
        return this.ypos * window.method_4502() / window.method_4507();
    }

    /** The pointer moves to a place given in GUI pixels; the open screen hears of it. */
    public void moveTo(double guiX, double guiY) {
        class_1041 window = this.minecraft.method_22683();
        double dragX = guiX - method_68879(window);
        double dragY = guiY - method_68883(window);
        this.xpos = guiX * window.method_4480() / window.method_4486();
        this.ypos = guiY * window.method_4507() / window.method_4502();
        if (this.minecraft.field_1755 != null) {
            this.minecraft.field_1755.method_16014(guiX, guiY);
            if (this.heldButton >= 0) {
                this.minecraft.field_1755.method_25403(event(this.heldButton), dragX, dragY);
            }
        }
    }

    /** A button goes down where the pointer is and stays down: moving the pointer drags. */
    public void press(int button) {
        // Only one button is held at a time, so a second press replaces the first; the game tracks
        // each button separately.
        this.heldButton = button;
        if (this.minecraft.field_1755 != null) {
            // Never reports a double click; the game reports one when the same button is pressed
            // again within a short time.
            this.minecraft.field_1755.method_25402(event(button), false);
        }
    }

    /** The held button goes up again. */
    public void release() {
        if (this.minecraft.field_1755 != null && this.heldButton >= 0) {
            this.minecraft.field_1755.method_25406(event(this.heldButton));
        }
        this.heldButton = -1;
    }

    private class_11909 event(int button) {
        class_1041 window = this.minecraft.method_22683();
        return new class_11909(method_68879(window), method_68883(window), button, this.minecraft.field_1774.modifiers());
    }

    /** A button goes down and up again where the pointer is (GLFW button: 0 left, 1 right). */
    public void click(int button) {
        class_437 screen = this.minecraft.field_1755;
        if (screen == null) {
            return;
        }
        class_1041 window = this.minecraft.method_22683();
        class_11909 event = new class_11909(method_68879(window), method_68883(window), button,
            this.minecraft.field_1774.modifiers());
        screen.method_25402(event, false);
        if (this.minecraft.field_1755 == screen) {
            screen.method_25406(event);
        }
    }
}
