/*
 * Stores the level pass's view and projection and the hand pass's projection in static matrices,
 * each with a ready flag; handToWorld answers only once both flags are set since the last reset.
 * handToWorld composes one matrix from them, and point applies such a matrix to a single point
 * with the perspective divide.
 */
package punchy.client.modelparts;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Carries points from the first-person hand's render space into the level: through the hand's
 * model view and projection onto the screen, then back through the level's projection and view,
 * as offsets from the camera (callers add the camera position). Each frame the level pass hands in
 * its view and projection, and the hand pass its projection.
 */
public final class ParticleSpaceTransform {

    /**
     * Filled with set, so the callers' matrices are copied and may be reused afterwards.
     */
    private static final Matrix4f WORLD_VIEW = new Matrix4f();
    private static final Matrix4f WORLD_PROJECTION = new Matrix4f();
    private static final Matrix4f HAND_PROJECTION = new Matrix4f();
    /**
     * reset clears only the flags; the stored matrices keep their old values but go unused until
     * the passes hand them in again.
     */
    private static boolean worldReady;
    private static boolean handReady;

    private ParticleSpaceTransform() {
    }

    /** The level pass's view (the camera's rotation) and projection. */
    public static void world(Matrix4f view, Matrix4f projection) {
        WORLD_VIEW.set(view);
        WORLD_PROJECTION.set(projection);
        worldReady = true;
    }

    /** The hand pass's projection. */
    public static void hand(Matrix4f handProjection) {
        HAND_PROJECTION.set(handProjection);
        handReady = true;
    }

    /** Forgets both passes until they are seen again. */
    public static void reset() {
        worldReady = false;
        handReady = false;
    }

    /**
     * A new matrix taking a hand-space point, drawn with {@code modelView}, to the camera-relative
     * level point shown at the same place; null until both passes were seen, or when the level's
     * matrices can't be undone.
     */
    public static Matrix4f handToWorld(Matrix4f modelView) {
        if (!worldReady || !handReady || modelView == null) {
            return null;
        }
        // Read right to left: modelView and the hand projection take a point to the screen, then
        // the inverse of level projection times view takes it back to camera-relative level space.
        // With an identity view and equal projections the result is modelView itself.
        Matrix4f matrix = new Matrix4f(WORLD_PROJECTION).mul(WORLD_VIEW).invert().mul(HAND_PROJECTION).mul(modelView);
        // A singular level matrix makes the inverse non-finite, and that case returns null.
        return matrix.isFinite() ? matrix : null;
    }

    /** {@code p} (w = 1) through {@code m}, divided by w; null for a null matrix or a point at infinity. */
    public static Vector3f point(Matrix4f m, Vector3f p) {
        if (m == null || p == null) {
            return null;
        }
        Vector4f out = m.transform(new Vector4f(p, 1.0f));
        // A w near zero would blow up the divide, so such a point gives null.
        if (Math.abs(out.w) < 1.0e-9f) {
            return null;
        }
        Vector3f result = new Vector3f(out.x / out.w, out.y / out.w, out.z / out.w);
        return result.isFinite() ? result : null;
    }
}
