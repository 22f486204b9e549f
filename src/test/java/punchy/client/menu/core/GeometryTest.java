/*
 * Pins down three geometry helpers with fixed numbers: the determinant sign of an affine map onto
 * three points, the crop LiveHand computes for a 1920 by 1080 frame, and the whole zoom Layout
 * picks for a 320 by 200 menu.
 */
package punchy.client.menu.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GeometryTest {

    @Test
    void aMapOntoMirroredPointsHasANegativeDeterminant() {
        // From the first point the edges are (20, 0) and (0, 10), so the determinant is 20·10 −
        // 0·0 = 200; swapping the first two points turns the first edge into (−20, 0) and flips
        // the sign.
        assertEquals(200f, Affine2.onto(10, 10, 30, 10, 10, 20).determinant());
        assertTrue(Affine2.onto(30, 10, 10, 10, 30, 20).determinant() < 0);
    }

    @Test
    void cropKeepsTheRectanglesAspectDownToTheBottomEdge() {
        LiveHand hand = new LiveHand();
        hand.x1 = 200;
        hand.y1 = 200;
        float[] crop = new float[4];
        hand.crop(1920, 1080, 70, crop);
        assertEquals(1f, crop[3]);
        assertEquals(0.5f, (crop[0] + crop[2]) / 2, 1e-6f);
        // The crop's width and height, scaled back to pixels, must match, so the crop is square on
        // screen even though the frame is not.
        assertEquals(1f, (crop[2] - crop[0]) * 1920 / ((crop[3] - crop[1]) * 1080), 1e-4f);
        assertEquals(0.374f, crop[1], 1e-3f);

        hand.x1 = 800;
        hand.y1 = 50;
        hand.crop(1920, 1080, 70, crop);
        // Here the crop spans the full width and ends at 1 − 1920/(16·1080) ≈ 0.889, a strip 1920
        // pixels wide and 120 high, so the crop is bounded by the frame's width instead.
        assertArrayEquals(new float[] {0f, 1f - 1920f / (16 * 1080), 1f, 1f}, crop, 1e-5f);
    }

    @Test
    void zoomFollowsTheSizeWithinWhatFits() {
        assertEquals(1, Layout.zoom(Layout.Size.SMALLER, 1, 1920, 1080, 320, 200));
        // Five is the largest whole zoom at which 320 by 200 fits in 1920 by 1080, because
        // 1080/200 = 5.4 runs out before 1920/320 = 6.
        assertEquals(5, Layout.zoom(Layout.Size.LARGER, 1, 1920, 1080, 320, 200));
        assertEquals(3, Layout.zoom(Layout.Size.AUTO, 1, 1920, 1080, 320, 200));
        assertEquals(1, Layout.zoom(Layout.Size.AUTO, 2, 960, 540, 320, 200));
        // At 480 by 270 even LARGER falls back to 1, since 270/200 = 1.35 leaves room for no
        // larger whole zoom.
        assertEquals(1, Layout.zoom(Layout.Size.LARGER, 4, 480, 270, 320, 200));
    }
}
