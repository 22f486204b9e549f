package net.minecraft;

/** Stand-in for the game's key event (KeyEvent): a GLFW key, its scancode and the modifiers. */
public record class_11908(int comp_4795, int comp_4796, int modifiers) implements class_11907 {

    /** isPaste: control with V. */
    public boolean method_74243() {
        return this.comp_4795 == 86 && method_75377();
    }
}
