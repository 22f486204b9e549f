package net.minecraft;

/** Stand-in for the game's interaction result (InteractionResult): whether a use did something. */
public enum class_1269 {
    /** SUCCESS */
    field_5812,
    /** PASS */
    field_5811;

    /** consumesAction */
    public boolean method_23665() {
        return this == field_5812;
    }
}
