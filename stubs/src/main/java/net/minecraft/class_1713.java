package net.minecraft;

/** Stand-in for the game's click type (ClickType): how a slot is clicked. */
public enum class_1713 {
    /** PICKUP */
    field_7790,
    /** QUICK_CRAFT: a drag over several slots */
    field_7789
}
