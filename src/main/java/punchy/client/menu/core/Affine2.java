/*
 * An immutable 2D affine map: onto builds it from the images of three corners, and determinant
 * reports its orientation.
 */
package punchy.client.menu.core;

/** A 2D affine map: {@code x' = m00 x + m01 y + m02}, {@code y' = m10 x + m11 y + m12}. */
public record Affine2(float m00, float m01, float m02, float m10, float m11, float m12) {

    /** The map taking the unit square's corners (0,0), (1,0), (0,1) to the three given points. */
    public static Affine2 onto(float x0, float y0, float x1, float y1, float x2, float y2) {
        // The edge vectors become the columns: (1,0) maps to (x0 + m00, y0 + m10), which is (x1,
        // y1).
        return new Affine2(x1 - x0, x2 - x0, x0, y1 - y0, y2 - y0, y0);
    }

    /** Negative for a map that mirrors. */
    public float determinant() {
        return m00 * m11 - m01 * m10;
    }
}
