/*
 * Holds two fixed map pose profiles, mirrored by negating offX, rotY and rotZ, and fallback
 * returns one of them by side.
 */
package punchy.client.render;

public final class MapPose {
    private static final ToolTuning.Profile RIGHT = profile(1.23f, -0.26f, 0.08f, 0.24f, -34f, -23f, -12f);
    private static final ToolTuning.Profile LEFT = profile(1.23f, 0.26f, 0.08f, 0.24f, -34f, 23f, 12f);

    private MapPose() {
    }

    public static ToolTuning.Profile fallback(boolean left) {
        return left ? LEFT : RIGHT;
    }

    private static ToolTuning.Profile profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
        // The three trailing zeros fill the remaining Profile values, and recomputeRadians runs
        // once here because these constants are built only at class load.
        ToolTuning.Profile p = new ToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ, 0f, 0f, 0f);
        p.recomputeRadians();
        return p;
    }
}
