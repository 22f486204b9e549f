package net.minecraft;

/** Stand-in for the game's input with modifiers (InputWithModifiers): GLFW modifier bits. */
public interface class_11907 {

    /** The held modifiers: shift 1, control 2, alt 4. */
    int modifiers();

    /** hasShiftDown */
    default boolean method_74239() {
        return (modifiers() & 1) != 0;
    }

    /** hasControlDown */
    default boolean method_75377() {
        // Only the control bit counts here; on macOS the game reads the command key (8) as
        // control.
        return (modifiers() & 2) != 0;
    }

    /** hasAltDown */
    default boolean method_74238() {
        return (modifiers() & 4) != 0;
    }
}
