/*
 * A mutable request the menu fills to have the game draw the first-person hand into a menu
 * rectangle. It also holds the math that maps that rectangle to a sub-region of the rendered view.
 * crop reads only the rectangle fields and its arguments, and writes into the caller's buffer.
 */
package punchy.client.menu.core;

/**
 * A request to draw the live first-person hand over a rectangle of the menu: the clip to hold
 * (an animation clip of the game side), the time to hold it at, and how to show it.
 */
public final class LiveHand {

    /** How far above the view's centre the shown part of the view reaches, in degrees. */
    static final float TOP_DEGREES = 10f;

    /** The clip whose pose is held. */
    public Object clip;
    /** 0 nothing in use, 1 the held item forced into use, 2 a loaded crossbow. */
    public int use;
    /** The time in the clip, in seconds. */
    public float time;
    /** Opacity, 0..1. */
    public float alpha = 1f;
    /** The item held, or null for the item in hand. */
    public ItemKey item;
    /** The rectangle in menu pixels. */
    public int x0;
    public int y0;
    public int x1;
    public int y1;

    /**
     * The part of a {@code targetW} by {@code targetH} view, rendered with a vertical field of view
     * of {@code fovDegrees}, that the rectangle shows: {@code u0, v0, u1, v1} in 0..1, v downwards.
     * It reaches from {@link #TOP_DEGREES} above the view's centre down to its bottom edge, where
     * the hand is, centred across, with the rectangle's aspect; a rectangle too wide for that keeps
     * the full width and shows less height.
     */
    public void crop(int targetW, int targetH, int fovDegrees, float[] out4) {
        int w = x1 - x0;
        int h = y1 - y0;
        // An empty rectangle or target falls back to the whole view (0, 0, 1, 1).
        if (w <= 0 || h <= 0 || targetW <= 0 || targetH <= 0) {
            out4[0] = 0f;
            out4[1] = 0f;
            out4[2] = 1f;
            out4[3] = 1f;
            return;
        }
        // The FOV is clamped to 1..179 so the tangent stays finite and positive.
        double halfFov = Math.toRadians(Math.max(1, Math.min(179, fovDegrees)) / 2.0);
        // The fraction of view height from TOP_DEGREES above centre to the bottom edge: the lower
        // half, plus the share of the upper half the top angle spans. At 70 degrees, tan 10 / tan
        // 35 ≈ 0.252, so height ≈ 0.5 + 0.126 = 0.626. It is capped at 1 when the top angle
        // exceeds half the FOV.
        float height = (float) Math.min(1.0, 0.5 + 0.5 * Math.tan(Math.toRadians(TOP_DEGREES)) / Math.tan(halfFov));
        // The crop's width in view widths, for the rectangle's aspect.
        float width = height * targetH * w / ((float) h * targetW);
        // Example: a 200x100 rectangle over a 1920x1080 view at height 0.626 gives width 0.626 ×
        // 1080 × 200 / (100 × 1920) ≈ 0.704, which fits. Past 1, dividing height by width keeps
        // the rectangle's aspect.
        if (width > 1f) {
            height /= width;
            width = 1f;
        }
        out4[0] = 0.5f - width / 2f;
        out4[1] = 1f - height;
        out4[2] = 0.5f + width / 2f;
        out4[3] = 1f;
    }
}
