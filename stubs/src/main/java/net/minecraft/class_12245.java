package net.minecraft;

/** Stand-in for the game's layering transforms (LayeringTransform): how a render type nudges its depth to sit over another. */
public final class class_12245 {

    /** VIEW_OFFSET_Z_LAYERING ?: drawn a little toward the viewer. */
    public static final class_12245 field_63976 = new class_12245();

    private class_12245() {
    }
}
