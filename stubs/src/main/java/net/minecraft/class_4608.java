package net.minecraft;

/** Stand-in for the game's overlay texture (OverlayTexture). */
public final class class_4608 {

    /** NO_OVERLAY: no hurt tint, no white flash. */
    public static final int field_21444 = 10 << 16;

    private class_4608() {
    }
}
