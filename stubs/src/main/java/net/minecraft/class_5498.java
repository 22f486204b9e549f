/*
 * The game also has THIRD_PERSON_FRONT.
 */
package net.minecraft;

/** Stand-in for the game's camera type (CameraType). */
public enum class_5498 {
    /** FIRST_PERSON */
    field_26664,
    /** THIRD_PERSON_BACK */
    field_26665;

    /** isFirstPerson */
    public boolean method_31034() {
        return this == field_26664;
    }
}
