package punchy.client.animation;

import java.util.TreeMap;
import net.minecraft.class_3532;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.Keyframe;

public class PoseHandler {

    /**
     * Samples an Euler rotation channel with the keyframe easing curve applied.
     * <p>Easing that stays inside the segment only remaps the sample time. Overshooting easing samples
     * points along the segment and carries the rotation on past its end points, using a spherical path
     * when either keyframe interpolates spherically.
     */
    private Vector3f sampleRotationEulerChannelV2(TreeMap<Float, Keyframe> index, Keyframe prevKej, Keyframe nextKej, float time, float speedFactor) {
        // A negative curve means no easing applies, so the channel is sampled plainly at the
        // requested time.
        int curveType = KeyEasing.curve(prevKej, nextKej);
        if (curveType < 0) return original$sampleRotationEulerChannelV2(index, prevKej, nextKej, time, speedFactor);
        double factor = KeyEasing.ease(curveType, KeyEasing.progress(prevKej, nextKej, time));
        // When the eased factor stays within the segment, easing only shifts when the segment is
        // read, so one sample at the remapped time is enough.
        if (!KeyEasing.overshoots(factor)) return original$sampleRotationEulerChannelV2(index, prevKej, nextKej, KeyEasing.timeAt(prevKej, nextKej, factor), speedFactor);
        Vector3f[] points = new Vector3f[KeyEasing.POINT_COUNT];
        // Every point is read from the same keyframe pair, so the carry-on step sees the segment's
        // own shape rather than a neighbouring segment.
        for (int i = 0; i < points.length; i++) points[i] = original$sampleRotationEulerChannelV2(index, prevKej, nextKej, KeyEasing.pointTime(prevKej, nextKej, i), speedFactor);
        Vector3f carried = null;
        // If the points are still, carried stays null and the final line falls back to the
        // un-eased sample at the original time.
        if (!KeyEasing.still(points)) {
            String fromInterp = normalizeInterpolation(prevKej.interpolation());
            String toInterp = normalizeInterpolation(nextKej.interpolation());
            // Either end being spherical is enough to switch the whole segment to the spherical
            // path.
            boolean sphericalPath = "spherical_squad".equals(fromInterp) || "spherical_squad".equals(toInterp) ||
                    "spherical_linear".equals(fromInterp) || "spherical_linear".equals(toInterp);
            if (!sphericalPath) carried = KeyEasing.carryOn(points, prevKej, nextKej, factor);
            else if (points[0] != null && points[points.length - 1] != null)
                carried = KeyEasing.carryOnSpherical(points[0], points[points.length - 1], factor);
        }
        // Every path that produces no carried rotation ends here, ignoring the easing entirely.
        return carried != null ? carried : original$sampleRotationEulerChannelV2(index, prevKej, nextKej, time, speedFactor);
    }

    /**
     * Converts a total Euler rotation into a quaternion.
     * <p>The degree vector is adjusted in place by {@link KeyEasing#angles} before the conversion runs.
     */
    private Quaternionf quatFromEuler(Vector3f eulerDeg, AnimationClip clip, float relTime) {
        // This changes the caller's vector, so eulerDeg must not be reused on the assumption that
        // it still holds the input degrees.
        KeyEasing.angles(eulerDeg);
        return original$quatFromEuler(eulerDeg, clip, relTime);
    }

    /**
     * Loop behavior of a variation.
     */
    private static final class VariationLoopPolicy {
        boolean looping;

        VariationLoopPolicy(boolean looping) {
            this.looping = looping;
        }
    }

    /**
     * Per-arm multiplier eased toward a target value.
     * <p>The previous-tick value is retained so partial-tick interpolation has a stable input.
     * The easing is only advanced in {@link #tick(float)}; render-time sampling never drives the transition.
     */
    private static final class OverlayArmWeight {
        float previous = 1f, current = 1f;
        float from = 1f, target = 1f;
        float elapsed = 0f, duration = 0f;

        void reset(float value) {
            this.target = value;
            this.from = value;
            this.current = value;
            this.previous = value;
            this.duration = 0f;
            this.elapsed = 0f;
        }

        void target(float target, float durationSec) {
            // Re-targeting to the same value is ignored so that a transition in progress is not
            // restarted.
            if (target == this.target) return;
            // The new transition starts from the current value, so changing the target mid-ease
            // causes no jump.
            this.from = this.current;
            this.target = target;
            this.elapsed = 0f;
            this.duration = Math.max(0f, durationSec);
            // A zero duration snaps current, but previous keeps its old value, so sampling still
            // moves across the rest of the tick.
            if (this.duration == 0f) this.current = this.target;
        }

        void tick(float deltaSec) {
            // Previous must be captured before advancing, or sampling would have nothing between
            // the two ticks to work with.
            this.previous = this.current;
            // Negative deltas are ignored and elapsed never passes duration. For example, with
            // duration 0.5, elapsed 0.4 and delta 0.2, elapsed becomes 0.5.
            this.elapsed = Math.min(this.duration, this.elapsed + Math.max(0f, deltaSec));
            // A zero duration yields 1 so current equals target, which also avoids dividing by
            // zero.
            float eased = this.duration > 0f ? Easing.smoothStep(this.elapsed / this.duration) : 1f;
            this.current = this.from + (this.target - this.from) * eased;
        }

        float sample(float partialTick) {
            return class_3532.method_16439(partialTick, this.previous, this.current);
        }
    }

    /**
     * Arm ownership held by an animation layer.
     */
    public record ArmPoseOwnership(ArmPoseLayer layer, boolean ownsArm, boolean dualHanded) {
        private static final ArmPoseOwnership NONE = new ArmPoseOwnership(ArmPoseLayer.NONE, false, false);
    }

    /**
     * Easing type for blend-in transitions.
     */
    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }

    /**
     * Which animation layer currently owns the arm.
     */
    public enum ArmPoseLayer { NONE, PRIMARY, SECONDARY }

    /* ───────────────────── transform samples ───────────────────────────── */

    /**
     * A part pose supplied by an external source. The vectors are copied on construction; a legacy pose
     * carries a full transform matrix instead of separate components.
     */
    public record ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale, Matrix4f legacyTransform) {
        public ExternalPose {
            // Null position and rotation become zero and null scale becomes one; a null matrix
            // stays null, so isLegacy is false.
            position = position == null ? new Vector3f() : new Vector3f(position);
            rotationDegrees = rotationDegrees == null ? new Vector3f() : new Vector3f(rotationDegrees);
            scale = scale == null ? new Vector3f(1, 1, 1) : new Vector3f(scale);
            legacyTransform = legacyTransform == null ? null : new Matrix4f(legacyTransform);
        }

        public ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
            this(position, rotationDegrees, scale, null);
        }

        public boolean isLegacy() {
            return this.legacyTransform != null;
        }
    }

    /**
     * Source of part poses from outside the built-in keyframe path.
     */
    public interface ExternalPoseSource {
        boolean isActive();

        /**
         * Returns the pose of the named part at the given time.
         */
        ExternalPose sample(String partName, float localTimeSeconds);

        /**
         * Whether the source stays active while actions play. Defaults to false.
         */
        default boolean remainsActiveUnderActions() { return false; }
    }

    private static class Sample {
        final Vector3f pos;
        final Quaternionf rot;
        final Vector3f scl;
        final Vector3f rotEulerV2;
        final SampleBlend renderedBlend;
        final float modelOffsetY;

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2) {
            this(pos, rot, scl, rotEulerV2, null);
        }

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2, SampleBlend renderedBlend) {
            this(pos, rot, scl, rotEulerV2, renderedBlend, 0f);
        }

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2, SampleBlend renderedBlend, float modelOffsetY) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
            // Only the Euler vector is copied; pos, rot and scl are shared with the caller.
            this.rotEulerV2 = rotEulerV2 != null ? new Vector3f(rotEulerV2) : null;
            this.renderedBlend = renderedBlend;
            this.modelOffsetY = modelOffsetY;
        }

        private static Sample identity() {
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1f, 1f, 1f), null);
        }
    }

    /**
     * Two samples and the blend weight between them.
     */
    private record SampleBlend(Sample from, Sample to, float weight) {
    }

    /* ───────────────────────── part pose snapshot ──────────────────────── */

    private static class PartPoseSnapshot {
        final float x, y, z;
        final float xRot, yRot, zRot;
        final float xScale, yScale, zScale;

        private PartPoseSnapshot(
                float x, float y, float z,
                float xRot, float yRot, float zRot,
                float xScale, float yScale, float zScale) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            this.xScale = xScale;
            this.yScale = yScale;
            this.zScale = zScale;
        }

        /**
         * The values are read once, so later changes to the part do not alter the snapshot.
         */
        private static PartPoseSnapshot of(class_630 part) {
            return new PartPoseSnapshot(
                    part.field_3657, part.field_3656, part.field_3655,
                    part.field_3654, part.field_3675, part.field_3674,
                    part.field_37938, part.field_37939, part.field_37940);
        }

        private static PartPoseSnapshot identity() {
            return new PartPoseSnapshot(0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
        }
    }

}
