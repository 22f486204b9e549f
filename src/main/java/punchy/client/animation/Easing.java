/*
 * Fixed easing curves for pose timing, written as cubic formulas on a float t.
 */
package punchy.client.animation;

/**
 * Easing curves over a progress t in 0..1; each gives 0 at 0 and 1 at 1.
 */
final class Easing {
    /** Overshoot of the back curves (about 10%). */
    private static final float BACK = 1.70158f;
    /** Overshoot of the strong out-back curve. */
    private static final float BACK_STRONG = 2.5f;

    private Easing() {
    }

    static float smoothStep(float t) {
        // Example: t 0.5 gives 0.5 and t 0.25 gives 0.15625, with zero slope at both ends.
        return t * t * (3.0f - 2.0f * t);
    }

    /** Pulls back below 0 first, then runs to 1. */
    static float easeInBack(float t) {
        return (BACK + 1.0f) * t * t * t - BACK * t * t;
    }

    /** Runs past 1, then settles back on 1. */
    static float easeOutBack(float t) {
        return outBack(t, BACK);
    }

    /** {@link #easeOutBack} with a larger overshoot. */
    static float easeOutBackStrong(float t) {
        return outBack(t, BACK_STRONG);
    }

    private static float outBack(float t, float overshoot) {
        // u runs from -1 to 0. Example: easeOutBack(0.5) gives about 1.088, above 1 before it
        // settles.
        float u = t - 1.0f;
        return 1.0f + (overshoot + 1.0f) * u * u * u + overshoot * u * u;
    }
}
