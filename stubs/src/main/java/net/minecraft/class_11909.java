package net.minecraft;

/** Stand-in for the game's mouse button event (MouseButtonEvent): where (GUI pixels), which button, modifiers. */
public record class_11909(double comp_4798, double comp_4799, int button, int modifiers) implements class_11907 {

    /** button */
    public int method_74245() {
        return this.button;
    }
}
