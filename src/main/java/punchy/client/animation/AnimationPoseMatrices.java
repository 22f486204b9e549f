/*
 * Builds and mixes 4x4 pose matrices with JOML for the animation layers: a plain v2 pose, a v2
 * pose over a stored base, a legacy pose from a base and a local matrix, and a weighted mix of two
 * poses.
 */
package punchy.client.animation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pose matrices built in the model part's order: translate, rotate Z, Y, X, then scale. Each
 * method returns a new matrix and leaves its arguments unchanged.
 */
final class AnimationPoseMatrices {

    private AnimationPoseMatrices() {
    }

    /**
     * Mixes two poses by weight: translation and scale linearly, rotation along the shorter arc.
     * A weight of 0 gives a, 1 gives b.
     */
    static Matrix4f blend(Matrix4f a, Matrix4f b, float w) {
        // Example: translations (0,0,0) and (2,0,0) at w 0.5 give (1,0,0); scales 1 and 3 give 2.
        Vector3f translation = a.getTranslation(new Vector3f()).lerp(b.getTranslation(new Vector3f()), w);
        Vector3f scale = a.getScale(new Vector3f()).lerp(b.getScale(new Vector3f()), w);
        // Rotation is read from each matrix with its scale divided out, so only pure rotations are
        // mixed. translationRotateScale cannot express shear, so none carries into the result.
        Quaternionf rotation = a.getNormalizedRotation(new Quaternionf())
                .slerp(b.getNormalizedRotation(new Quaternionf()), w);
        return new Matrix4f().translationRotateScale(translation, rotation, scale);
    }

    /**
     * A v2 pose over a base: offsets add to the base position, rotations (degrees) add to the base
     * rotation (radians), scales multiply.
     */
    static Matrix4f directV2(Vector3f basePos, Vector3f baseRotRadians, Vector3f baseScale,
            Vector3f pos, Vector3f rotDegrees, Vector3f scale) {
        // Example: a base Z rotation of 0.5 rad with 90 degrees on top turns Z by about 2.07 rad,
        // and a base scale of 2 with a scale of 0.5 gives 1.
        return new Matrix4f()
                .translate(basePos.x + pos.x, basePos.y + pos.y, basePos.z + pos.z)
                .rotateZ(baseRotRadians.z + (float) Math.toRadians(rotDegrees.z))
                .rotateY(baseRotRadians.y + (float) Math.toRadians(rotDegrees.y))
                .rotateX(baseRotRadians.x + (float) Math.toRadians(rotDegrees.x))
                .scale(baseScale.x * scale.x, baseScale.y * scale.y, baseScale.z * scale.z);
    }

    /** The grip pose of a v2 sample on its own: position, rotation in degrees, scale. */
    static Matrix4f v2Grip(Vector3f pos, Vector3f rotDegrees, Vector3f scale) {
        return directV2(new Vector3f(), new Vector3f(), new Vector3f(1.0f), pos, rotDegrees, scale);
    }

    /** The grip pose of a legacy sample: its local matrix applied after the base. */
    static Matrix4f legacyGrip(Matrix4f base, Matrix4f local) {
        // Copies base first, because JOML's mul writes into the matrix it is called on.
        return new Matrix4f(base).mul(local);
    }
}
