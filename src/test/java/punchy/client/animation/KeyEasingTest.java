/*
 * Unit checks of KeyEasing's static helpers on two-key segments. They cover picking a curve from
 * the arriving key's interpolation name, normalising mode names, easing a progress value and
 * mapping it back to a time, carrying an overshooting value past the key, and an armed catch of
 * adjusted angles.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import punchy.client.animation.data.Keyframe;

class KeyEasingTest {

    private static Keyframe key(float time, String interpolation) {
        // A key's X holds ten times its time, so a segment from 0 to 1 runs X from 0 to 10; one
        // array fills both channel slots.
        String[] x = {Float.toString(time * 10.0f), "0", "0"};
        return new Keyframe(time, interpolation, new Keyframe.Channel(x, x), null, null);
    }

    @Test
    void curveInsideTheSegmentRetimesTheSample() {
        Keyframe prev = key(0.0f, null);
        Keyframe next = key(1.0f, "ease_in_quad");
        // The curve comes from the arriving key: ease_in_quad gives an index of zero or more, and
        // catmullrom gives -1.
        int curve = KeyEasing.curve(prev, next);
        assertTrue(curve >= 0);
        assertEquals(-1, KeyEasing.curve(next, key(2.0f, "catmullrom")));
        // The camel-case easeInQuad is reported as linear, catmullrom keeps its name, and null
        // stays null.
        assertEquals("linear", KeyEasing.mode("easeInQuad"));
        assertEquals("catmullrom", KeyEasing.mode("catmullrom"));
        assertNull(KeyEasing.mode(null));
        double eased = KeyEasing.ease(curve, KeyEasing.progress(prev, next, 0.5f));
        assertFalse(KeyEasing.overshoots(eased));
        // Trace: progress 0.5 through ease_in_quad gives 0.25. That is not above 1, so it does not
        // overshoot, and timeAt maps it to time 0.25 of the segment.
        assertEquals(0.25f, KeyEasing.timeAt(prev, next, eased), 1.0e-6f);
    }

    @Test
    void overshootingCurveCarriesTheValueOnPastTheKey() {
        Keyframe prev = key(0.0f, null);
        Keyframe next = key(1.0f, "ease_out_back");
        double eased = KeyEasing.ease(KeyEasing.curve(prev, next), KeyEasing.progress(prev, next, 0.8f));
        // ease_out_back at progress 0.8 passes 1, so the value must be carried past the key.
        assertTrue(KeyEasing.overshoots(eased) && eased > 1.0);
        Vector3f[] points = new Vector3f[KeyEasing.POINT_COUNT];
        for (int i = 0; i < points.length; i++) {
            // Each point is the next key's position scaled by that point's time, so the points
            // differ and still() is false.
            points[i] = next.sampledPosition(0.0f).mul(KeyEasing.pointTime(prev, next, i));
        }
        assertFalse(KeyEasing.still(points));
        // Along the 0-to-10 line the carried X is 10 times the eased factor.
        assertEquals(10.0f * (float) eased, KeyEasing.carryOn(points, prev, next, eased).x, 1.0e-4f);
        // Spherical carry from 0 to 90 about Z at 1.1 lands 10 percent past the target, at 99.
        assertEquals(99.0f, KeyEasing.carryOnSpherical(new Vector3f(), new Vector3f(0, 0, 90), 1.1).z, 1.0e-3f);
    }

    @Test
    void armedCatchKeepsTheAdjustedAngles() {
        KeyEasing.catchAngles();
        Vector3f angles = new Vector3f(Float.NaN, 20.0f, 30.0f);
        KeyEasing.angles(angles);
        // NaN in X comes back as 0, while Y and Z keep their values; caught holds the adjusted
        // vector.
        assertEquals(new Vector3f(0.0f, 20.0f, 30.0f), angles);
        assertEquals(angles, KeyEasing.caught());
        KeyEasing.angles(new Vector3f(1.0f));
        // The catch holds one result: a later angles call without arming leaves caught null.
        assertNull(KeyEasing.caught());
    }
}
