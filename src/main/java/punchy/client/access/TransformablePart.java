/*
 * Declares the punchy$-prefixed accessors that model parts expose for pose overrides. There are
 * set/get pairs for an explicit matrix and a blended grip matrix, plus a nine-float direct pose
 * base (origin, rotation and scale per axis) with a presence check and a clear.
 */
package punchy.client.access;

import org.joml.Matrix4f;

/**
 * Per-part override state that ModelPartMixin adds to model parts: an explicit matrix drawn in
 * place of the part's own transform, a blended grip matrix, and a stored direct pose base.
 */
public interface TransformablePart {

    /** Null clears the explicit transform. */
    void punchy$setExplicitTransform(Matrix4f matrix);

    Matrix4f punchy$getExplicitTransform();

    void punchy$setBlendedGripTransform(Matrix4f matrix);

    Matrix4f punchy$getBlendedGripTransform();

    /**
     * Takes all nine values in one call so the base is set as a whole; the getters below read them
     * back one at a time.
     */
    void punchy$setDirectPoseBase(float originX, float originY, float originZ, float xRotation,
        float yRotation, float zRotation, float xScale, float yScale, float zScale);

    boolean punchy$hasDirectPoseBase();

    float punchy$getDirectPoseBaseX();

    float punchy$getDirectPoseBaseY();

    float punchy$getDirectPoseBaseZ();

    float punchy$getDirectPoseBaseXRot();

    float punchy$getDirectPoseBaseYRot();

    float punchy$getDirectPoseBaseZRot();

    float punchy$getDirectPoseBaseXScale();

    float punchy$getDirectPoseBaseYScale();

    float punchy$getDirectPoseBaseZScale();

    void punchy$clearDirectPoseBase();
}
