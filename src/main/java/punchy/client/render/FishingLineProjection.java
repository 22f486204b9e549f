/*
 * Finds a fishing rod's tip in raw quad data and carries it from the first-person hand's screen
 * into the level as an offset from the camera. modelTip and spriteTip both average the vertices
 * where x + y peaks. projectTip then sends that model point through the hand's matrices to device
 * coordinates, and unprojectTip undoes the level's projection and view at those coordinates. The
 * three steps are chained in that order, and any null ends the chain. No state is kept between
 * calls.
 */
package punchy.client.render;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The maths of the rod tip: finding it in an item model's quads, and carrying it from the hand's
 * projection to the level's. Quads are 12 ints, the raw float bits of x, y, z of 4 vertices.
 * Every result is a new vector, or null when there is none.
 */
public final class FishingLineProjection {

    /** Vertices this close to the farthest one belong to the tip. */
    private static final float TIP_EPSILON = 1.0e-4f;

    private FishingLineProjection() {
    }

    /** The tip of a solid (3D) rod model: the far end of its model, toward the top corner. */
    public static Vector3f modelTip(List<int[]> quads) {
        return farthestCorner(quads);
    }

    /**
     * The tip of a flat (generated) rod sprite, from the quads along its pixels' edges: the faces
     * cover the whole square, so only the edges follow the rod's outline.
     */
    public static Vector3f spriteTip(List<int[]> edgeQuads) {
        return farthestCorner(edgeQuads);
    }

    /**
     * Rods are drawn from the handle at the bottom-left of the model to the tip at the top-right,
     * so the tip is where x + y is greatest; the centre of the vertices there, through the model's
     * depth.
     */
    private static Vector3f farthestCorner(List<int[]> quads) {
        if (quads == null || quads.isEmpty()) {
            return null;
        }
        // Two passes over the quads: the first finds the greatest x + y over every vertex, and the
        // second averages every vertex within TIP_EPSILON of it, so all copies of the tip corner
        // count, front and back.
        float best = Float.NEGATIVE_INFINITY;
        for (int[] quad : quads) {
            for (int i = 0; i < 4; ++i) {
                best = Math.max(best, coordinate(quad, i, 0) + coordinate(quad, i, 1));
            }
        }
        Vector3f sum = new Vector3f();
        int count = 0;
        for (int[] quad : quads) {
            for (int i = 0; i < 4; ++i) {
                // Example: vertices (1,1,0), (1,1,1) and (0.5,1,0) give best = 2; only the first
                // two pass, so the tip is (1,1,0.5), midway through the depth.
                if (coordinate(quad, i, 0) + coordinate(quad, i, 1) >= best - TIP_EPSILON) {
                    sum.add(coordinate(quad, i, 0), coordinate(quad, i, 1), coordinate(quad, i, 2));
                    ++count;
                }
            }
        }
        return sum.div(count);
    }

    private static float coordinate(int[] quad, int vertex, int axis) {
        // Each vertex takes three consecutive ints, so vertex 2's z (axis 2) sits at index 8; the
        // int's bits are reinterpreted as a float, not converted.
        return Float.intBitsToFloat(quad[vertex * 3 + axis]);
    }

    /**
     * The tip as drawn: through the model-view and the hand's projection to normalised device
     * coordinates. Null when it lies behind the eye.
     */
    public static Vector3f projectTip(Matrix4f modelView, Matrix4f handProjection, Vector3f tip) {
        // w = 1 makes the model-view's translation apply; model-view is applied first, then the
        // hand projection.
        Vector4f point = handProjection.transform(modelView.transform(new Vector4f(tip, 1.0f)));
        // The negated test also rejects a NaN w; a w at or below the threshold puts the point on
        // or behind the eye plane, where dividing would blow it up or flip it.
        if (!(point.w > 1.0e-6f)) {
            return null;
        }
        return new Vector3f(point.x / point.w, point.y / point.w, point.z / point.w);
    }

    /**
     * The level point that shows at those device coordinates: back through the level's projection
     * and view, as an offset from the camera. Null when the matrices can't be undone.
     */
    public static Vector3f unprojectTip(Matrix4f worldView, Matrix4f worldProjection, Vector3f clip) {
        // Copying first leaves the caller's projection untouched, since mul and invert work in
        // place; the inverse of projection times view undoes the projection first, then the view.
        Matrix4f inverse = new Matrix4f(worldProjection).mul(worldView).invert();
        Vector4f point = inverse.transform(new Vector4f(clip, 1.0f));
        if (Math.abs(point.w) < 1.0e-9f) {
            return null;
        }
        Vector3f offset = new Vector3f(point.x / point.w, point.y / point.w, point.z / point.w);
        // A matrix that cannot be inverted gives infinite or NaN entries, so any non-finite result
        // becomes null.
        return offset.isFinite() ? offset : null;
    }
}
