/*
 * A fixed ARGB palette for menu drawing, plus helpers that read and scale the alpha byte; ArmRig
 * fades its faces through mulAlpha.
 */
package punchy.client.menu.core;

/** The menu's colours (ARGB) and colour arithmetic. */
public final class Theme {

    public static final int BACKDROP = 0xB0101018;
    public static final int PANEL = 0xF01C1E26;
    public static final int PANEL_LIGHT = 0xF0262933;
    public static final int BORDER = 0xFF3A3E4C;
    public static final int TEXT = 0xFFE8EAF0;
    public static final int TEXT_DIM = 0xFF9A9EAC;
    public static final int ACCENT = 0xFF5A9CFF;
    public static final int BUTTON = 0xFF2C2F3A;
    public static final int BUTTON_HOVER = 0xFF3A3E4C;
    public static final int BUTTON_PRESSED = 0xFF22252E;
    public static final int ON = 0xFF4CAF6A;
    public static final int OFF = 0xFF5A5E6C;
    public static final int WARN = 0xFFE0A040;

    private Theme() {
    }

    public static int alpha(int argb) {
        // The unsigned shift makes colours with the top bit set, which are negative as int, give
        // 0..255.
        return argb >>> 24;
    }

    /** The colour with its alpha multiplied by {@code alpha} (0..1, clamped). */
    public static int mulAlpha(int argb, float alpha) {
        float a = Math.max(0f, Math.min(1f, alpha));
        // Example: an alpha byte of 0x80 at 0.5 gives round(128 × 0.5) = 64, and the RGB bits are
        // kept. Shift and & bind tighter than |, so no parentheses are needed.
        return Math.round(alpha(argb) * a) << 24 | argb & 0xFFFFFF;
    }
}
