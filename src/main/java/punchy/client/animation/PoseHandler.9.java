package punchy.client.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;

public class PoseHandler {
    /**
     * Externally supplied pose sample. When {@link #legacyTransform} is set, the pose carries a full matrix.
     */
    public record ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale, Matrix4f legacyTransform) {
        /**
         * Every vector is copied, and a null gets a default: zero position and rotation, unit
         * scale. A null legacyTransform makes the pose non-legacy.
         */
        public ExternalPose {
            position = position == null ? new Vector3f() : new Vector3f(position);
            rotationDegrees = rotationDegrees == null ? new Vector3f() : new Vector3f(rotationDegrees);
            scale = scale == null ? new Vector3f(1.0F, 1.0F, 1.0F) : new Vector3f(scale);
            legacyTransform = legacyTransform == null ? null : new Matrix4f(legacyTransform);
        }

        public ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
            this(position, rotationDegrees, scale, null);
        }

        public boolean isLegacy() {
            return legacyTransform != null;
        }
    }

    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private long playGeneration;

    // Cross-handler blend-out target: another handler or an external source to sample toward.
    private PoseHandler blendOutTargetHandler;
    private ExternalPoseSource blendOutTargetSource;
    private class_1306 blendOutTargetArm;

    // Cross-handler blend-in source: another handler or an external source to sample from.
    private PoseHandler blendInSourceHandler;
    private ExternalPoseSource blendInSource;
    private class_1306 blendInSourceArm;
    private long lastRidingBlendInTraceGeneration = Long.MIN_VALUE;
    private long lastRidingBlendOutTraceGeneration = Long.MIN_VALUE;

    // Rebase state
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = 1.7f;

    // Arm-specific state
    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;

    // Withdrawal: bones of this arm move down instead of blending to identity
    private class_1306 withdrawingArm;
    private float withdrawalDistance;

    private boolean preBlendInActive;

    // Rendering
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;

    private record SampleBlend(Sample from, Sample to, float weight) {
    }

    private Sample sampleBlendOutTarget(String boneName, float partialTicks) {
        // An external source takes priority. While one is set, the handler target is never
        // consulted, even when the source yields nothing.
        if (blendOutTargetSource != null) {
            if (!blendOutTargetSource.isActive()) return null;
            if (blendOutTargetArm != null && !isBoneForArm(boneName, blendOutTargetArm)) return null;
            ExternalPose pose = blendOutTargetSource.sample(boneName, partialTicks);
            if (pose == null) return null;
            Sample sample = sampleFromExternalPose(pose);
            if (lastRidingBlendOutTraceGeneration != playGeneration) {
                lastRidingBlendOutTraceGeneration = playGeneration;
            }
            return sample;
        }

        PoseHandler targetHandler = blendOutTargetHandler;
        // Unlike the external-source branch, a handler target needs blendOutTargetArm; without it
        // nothing is sampled.
        if (targetHandler == null || blendOutTargetArm == null) return null;
        if (targetHandler.currentClip == null || !targetHandler.isPlaying) return null;
        if (!isBoneForArm(boneName, blendOutTargetArm)) return null;

        BoneTrack targetTrack = targetHandler.currentClip.getTracks().get(boneName);
        if (targetTrack == null) return null;

        float targetTime = class_3532.method_16439(partialTicks, targetHandler.prevTime, targetHandler.currentTime);
        float targetEvalTime = class_3532.method_16439(partialTicks, targetHandler.prevExpressionTime, targetHandler.expressionTime);
        // A handler still in pre-blend-in is sampled at time 0, so the pose blended toward is its
        // first frame.
        if (targetHandler.preBlendInActive) {
            targetTime = 0.0F;
            targetEvalTime = 0.0F;
        }
        Sample sample = targetHandler.sampleTrack(targetTrack, targetTime, targetEvalTime, targetHandler.currentClip);
        // Apply the target handler's own rebase to its sample.
        if (targetHandler.rebaseActive) {
            var from = targetHandler.rebaseFrom.get(boneName);
            var origin = targetHandler.rebaseOrigin.get(boneName);
            if (from != null && origin != null) {
                sample = targetHandler.rebaseSampleForCurrentClip(boneName, from, origin, sample, targetEvalTime);
            }
        }
        if (lastRidingBlendOutTraceGeneration != playGeneration) {
            lastRidingBlendOutTraceGeneration = playGeneration;
        }
        return sample;
    }

    private Sample sampleBlendInSource(String boneName, float partialTicks) {
        if (blendInSource != null) {
            if (!blendInSource.isActive()) return null;
            if (blendInSourceArm != null && !isBoneForArm(boneName, blendInSourceArm)) return null;
            ExternalPose pose = blendInSource.sample(boneName, partialTicks);
            if (pose == null) return null;
            Sample sample = sampleFromExternalPose(pose);
            if (lastRidingBlendInTraceGeneration != playGeneration) {
                lastRidingBlendInTraceGeneration = playGeneration;
            }
            return sample;
        }

        PoseHandler sourceHandler = blendInSourceHandler;
        if (sourceHandler == null || sourceHandler.currentClip == null) return null;
        if (!sourceHandler.isPlaying) return null;
        if (blendInSourceArm != null && !isBoneForArm(boneName, blendInSourceArm)) return null;

        BoneTrack sourceTrack = sourceHandler.currentClip.getTracks().get(boneName);
        if (sourceTrack == null) return null;

        float sourceTime = class_3532.method_16439(partialTicks, sourceHandler.prevTime, sourceHandler.currentTime);
        float sourceEvalTime = class_3532.method_16439(partialTicks, sourceHandler.prevExpressionTime, sourceHandler.expressionTime);
        // As with the blend-out target, a source in pre-blend-in contributes its frame at time 0.
        if (sourceHandler.preBlendInActive) {
            sourceTime = 0.0F;
            sourceEvalTime = 0.0F;
        }
        Sample sample = sourceHandler.sampleTrack(sourceTrack, sourceTime, sourceEvalTime, sourceHandler.currentClip);
        if (sourceHandler.rebaseActive) {
            var from = sourceHandler.rebaseFrom.get(boneName);
            var origin = sourceHandler.rebaseOrigin.get(boneName);
            if (from != null && origin != null) {
                sample = sourceHandler.rebaseSampleForCurrentClip(boneName, from, origin, sample, sourceEvalTime);
            }
        }
        if (lastRidingBlendInTraceGeneration != playGeneration) {
            lastRidingBlendInTraceGeneration = playGeneration;
        }
        return sample;
    }

    private Sample sampleFromExternalPose(ExternalPose pose) {
        // Degrees are converted to a ZYX quaternion; the raw degrees are kept as the v2 euler.
        Vector3f rotationDegrees = pose.rotationDegrees();
        Quaternionf rotation = new Quaternionf().rotationZYX(
                (float) Math.toRadians(rotationDegrees.z),
                (float) Math.toRadians(rotationDegrees.y),
                (float) Math.toRadians(rotationDegrees.x));
        return new Sample(pose.position(), rotation, pose.scale(), rotationDegrees);
    }

    private Sample sampleReturn(String bone, Sample from, float progress) {
        // Bones of the withdrawing arm, other than item grip bones, shift down by withdrawalDistance;
        // everything else keeps the standard blend-to-identity behaviour.
        if (withdrawingArm != null
                && resolveBoneArm(bone) == withdrawingArm
                && !isItemGripOrHeldItemBone(bone)) {
            // The drop grows with progress. With withdrawalDistance 0.5 and progress 0.4, the
            // offset added is 0.2.
            return translateSampleDown(from, withdrawalDistance * progress);
        }
        return blendToIdentity(from, progress);
    }

    private Sample translateSampleDown(Sample from, float amount) {
        SampleBlend blend = from.renderedBlend;
        if (blend != null) {
            return blendBetweenSamples(
                    translateSampleDown(blend.from(), amount),
                    translateSampleDown(blend.to(), amount),
                    blend.weight()
            );
        }
        // Only modelOffsetY changes; pos, rot and scl are shared with from. Composite samples are
        // shifted on both nested sides and re-blended, so every rendered end moves down.
        return new Sample(from.pos, from.rot, from.scl, from.rotEulerV2, null, from.modelOffsetY + amount);
    }

    private Sample blendToIdentity(Sample from, float t) {
        // A composite sample must stay composite to render its mixed conventions, so it is blended
        // against the identity sample instead of being lerped field by field.
        if (from.renderedBlend != null) {
            return blendBetweenSamples(from, Sample.identity(), t);
        }
        Vector3f pos = new Vector3f(from.pos).lerp(new Vector3f(0, 0, 0), t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(new Quaternionf(), t);
        Vector3f scl = new Vector3f(from.scl).lerp(new Vector3f(1, 1, 1), t);
        // Euler angles go linearly to zero, not by the shortest arc, unlike blendAngleDegrees.
        Vector3f rotEulerV2 = from.rotEulerV2 == null ? null : new Vector3f(from.rotEulerV2).lerp(new Vector3f(), t);
        return new Sample(pos, rot, scl, rotEulerV2, null, from.modelOffsetY * (1.0F - t));
    }

    private Quaternionf original$quatFromEuler(Vector3f eulerDeg, AnimationClip clip, float sampleTime) {
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);

        // javaBlock wins over every clip effect and name rule.
        if (this.javaBlock) {
            // Java block clips: negated euler with Y and Z swapped, applied as XYZ.
            float rawX = (float) Math.toRadians(-eulerDeg.x);
            float rawY = (float) Math.toRadians(-eulerDeg.z);
            float rawZ = (float) Math.toRadians(-eulerDeg.y);
            return new Quaternionf().rotationXYZ(rawX, rawY, rawZ);
        }

        // Check for a forced convention via clip effects active at the sampled time.
        boolean forceXYZ = clip != null && (clip.isEffectActive("rotation_xyz", sampleTime)
                || clip.isEffectActive("rot_xyz", sampleTime));
        boolean forceZYX = clip != null && (clip.isEffectActive("rotation_zyx", sampleTime)
                || clip.isEffectActive("rot_zyx", sampleTime));

        // Without a forced convention, only mace, trident and crossbow clips use XYZ.
        String name = (clip != null && clip.getName() != null) ? clip.getName() : "";
        boolean useXYZ = clip != null && (name.contains("mace") || name.contains("trident") || name.contains("crossbow"));
        // A forced ZYX wins over a forced XYZ; either overrides the name rule. With a null clip or
        // name, ZYX is used. Name matching is case-sensitive.
        if (forceZYX) {
            useXYZ = false;
        } else if (forceXYZ) {
            useXYZ = true;
        }

        if (useXYZ) {
            // XYZ convention
            return new Quaternionf().rotationXYZ(rx, ry, rz);
        } else {
            // ZYX convention
            return new Quaternionf().rotationZYX(rz, ry, rx);
        }
    }

    /**
     * Converts v2 euler angles (degrees) to a quaternion using XYZ order; null gives identity.
     */
    private static Quaternionf quatFromEulerV2(Vector3f eulerDeg) {
        if (eulerDeg == null) {
            return new Quaternionf();
        }
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);
        return new Quaternionf().rotationXYZ(rx, ry, rz);
    }

    private static Quaternionf squad(Quaternionf q0, Quaternionf q1, Quaternionf q2, Quaternionf q3, float t) {
        Quaternionf a = intermediate(q0, q1, q2);
        Quaternionf b = intermediate(q1, q2, q3);
        Quaternionf s1 = new Quaternionf(q1).slerp(q2, t);
        Quaternionf s2 = new Quaternionf(a).slerp(b, t);
        // At t = 0 the weight 2t(1 - t) is 0 and s1 is q1; at t = 1 it is 0 and s1 is q2, so the
        // curve passes through both keyframes. The control points only bend the path in between,
        // with the most pull at t = 0.5 (weight 0.5).
        return s1.slerp(s2, 2.0f * t * (1.0f - t));
    }

    private static Quaternionf intermediate(Quaternionf q0, Quaternionf q1, Quaternionf q2) {
        Quaternionf q0Aligned = new Quaternionf(q0);
        Quaternionf q2Aligned = new Quaternionf(q2);
        // q and -q are the same rotation. Flipping the neighbours into q1's hemisphere makes each
        // log below measure the short arc instead of going the long way round.
        if (q1.dot(q0Aligned) < 0.0f) q0Aligned.mul(-1.0f);
        if (q1.dot(q2Aligned) < 0.0f) q2Aligned.mul(-1.0f);

        Quaternionf q0Inv = new Quaternionf(q0Aligned).conjugate();
        Quaternionf q1Inv = new Quaternionf(q1).conjugate();

        Quaternionf m0 = q0Inv.mul(new Quaternionf(q1));
        Quaternionf m1 = q1Inv.mul(new Quaternionf(q2Aligned));
        Quaternionf l0 = quaternionLog(m0);
        Quaternionf l1 = quaternionLog(m1);
        // log(q0⁻¹·q1) is the negation of log(q1⁻¹·q0). So this is -(log(q1⁻¹·q0) + log(q1⁻¹·q2))
        // / 4, the usual squad control-point term.
        Quaternionf sum = new Quaternionf(l0).sub(l1).mul(0.25f);
        Quaternionf expSum = quaternionExp(sum);
        return new Quaternionf(q1).mul(expSum);
    }

    private static Quaternionf quaternionLog(Quaternionf q) {
        double imagLength = Math.sqrt((q.x * q.x) + (q.y * q.y) + (q.z * q.z));
        double angle = Math.atan2(imagLength, q.w);
        Quaternionf result = new Quaternionf(q);
        // For a near-identity quaternion, angle / imagLength tends to 1. Below this length the
        // vector part is kept unscaled rather than dividing by an almost-zero length.
        if (imagLength > 5.0E-4) {
            result.mul((float) (angle / imagLength));
        }
        result.w = 0.0f;
        return result;
    }

    private static Quaternionf quaternionExp(Quaternionf q) {
        double angle = Math.sqrt((q.x * q.x) + (q.y * q.y) + (q.z * q.z));
        double w = Math.cos(angle);
        Quaternionf result = new Quaternionf(q);
        // For angle below about 0.0316 rad (cos ≥ 0.9995), sin(angle) / angle is close to 1, so
        // the vector part is left as is.
        if (w < 0.9995 && angle > 1.0E-7) {
            result.mul((float) (Math.sin(angle) / angle));
        }
        result.w = (float) w;
        return result;
    }

    private Sample blendFromIdentity(Sample to, float t) {
        if (to.renderedBlend != null) {
            return blendBetweenSamples(Sample.identity(), to, t);
        }
        Vector3f pos = new Vector3f(0, 0, 0).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf().slerp(to.rot, t);
        Vector3f scl = new Vector3f(1, 1, 1).lerp(to.scl, t);
        Vector3f rotEulerV2 = to.rotEulerV2 == null ? null : new Vector3f(to.rotEulerV2).mul(t);
        return new Sample(pos, rot, scl, rotEulerV2, null, to.modelOffsetY * t);
    }

    private Sample blendBetweenSamples(Sample from, Sample to, float t) {
        // The endpoints return the input object itself, not a copy, so the result shares its
        // vectors with from or to.
        if (t == 0.0F) {
            return from;
        }
        if (t == 1.0F) {
            return to;
        }

        Vector3f pos = new Vector3f(from.pos).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(to.rot, t);
        Vector3f scl = new Vector3f(from.scl).lerp(to.scl, t);
        Vector3f rotEulerV2 = null;
        if (from.rotEulerV2 != null || to.rotEulerV2 != null) {
            Vector3f a = from.rotEulerV2 != null ? new Vector3f(from.rotEulerV2) : new Vector3f();
            Vector3f b = to.rotEulerV2 != null ? new Vector3f(to.rotEulerV2) : new Vector3f();
            rotEulerV2 = new Vector3f(
                    blendAngleDegrees(a.x, b.x, t),
                    blendAngleDegrees(a.y, b.y, t),
                    blendAngleDegrees(a.z, b.z, t)
            );
        }
        // When one side has euler angles and the other does not, or either side is already a
        // composite, the two sides cannot be mixed field by field. Both are kept and rendered as
        // matrices, then blended in localMatrixForSample. The outer modelOffsetY is 0 because each
        // nested sample carries its own.
        boolean differentEulerMode = (from.rotEulerV2 != null) != (to.rotEulerV2 != null);
        SampleBlend renderedBlend = differentEulerMode || from.renderedBlend != null || to.renderedBlend != null
                ? new SampleBlend(from, to, t)
                : null;
        return new Sample(
                pos,
                rot,
                scl,
                rotEulerV2,
                renderedBlend,
                renderedBlend == null ? class_3532.method_16439(t, from.modelOffsetY, to.modelOffsetY) : 0.0F
        );
    }

    private static float blendAngleDegrees(float from, float to, float t) {
        // Java's % keeps the sign of the dividend, so delta is within (-360, 360) before wrapping
        // to the short way round. For example, from 350 to 10 gives delta -340, which becomes +20;
        // at t = 0.5 the result is 360, not 180. Results are not wrapped back into 0..360.
        float delta = (to - from) % 360.0F;
        if (delta > 180.0F) {
            delta -= 360.0F;
        } else if (delta < -180.0F) {
            delta += 360.0F;
        }
        return from + delta * class_3532.method_15363(t, 0.0F, 1.0F);
    }

    private Sample rebaseSample(Sample from, Sample origin, Sample target) {
        // offsetPos = target.pos - origin.pos
        Vector3f posDelta = new Vector3f(target.pos).sub(origin.pos);
        // Position is offset by target - origin. For example, origin (0,1,0), target (0,3,0) and
        // from (2,0,0) give (2,2,0).
        Vector3f pos = new Vector3f(from.pos).add(posDelta);

        // relativeRot = inverse(origin.rot) * target.rot
        Quaternionf invOrigin = new Quaternionf(origin.rot).invert();
        Quaternionf rotDelta = invOrigin.mul(new Quaternionf(target.rot), new Quaternionf());
        // The rotation is from · origin⁻¹ · target. Normalizing keeps repeated products at unit
        // length.
        Quaternionf rot = new Quaternionf(from.rot).mul(rotDelta).normalize();

        // Rebase only converts position/rotation deltas; scale stays the target's absolute value.
        Vector3f scl = new Vector3f(target.scl);

        // Preserve the target's Euler convention through rebase.
        return new Sample(pos, rot, scl, target.rotEulerV2);
    }

    private Sample rebaseSampleForCurrentClip(String boneName, Sample from, Sample origin, Sample target, float evalTime) {
        // Eye, eyelid, pupil and fin bones always take the clip's absolute pose. Null or blank
        // names are not bypassed.
        if (shouldBypassRebaseForBone(boneName)) {
            return target;
        }
        var rebased = rebaseSample(from, origin, target);
        if (!rebaseReturnToOrigin || currentClip == null) {
            return rebased;
        }

        // Progress 0 keeps the rebased pose, and 1 or more gives the clip's own pose; values
        // between blend the two.
        float progress = resolveRebaseReturnProgress(currentClip, evalTime);
        if (progress <= 0.0F) {
            return rebased;
        }
        if (progress >= 1.0F) {
            return target;
        }
        return blendBetweenSamples(rebased, target, progress);
    }

    private boolean shouldBypassRebaseForBone(String boneName) {
        if (boneName == null || boneName.isBlank()) {
            return false;
        }
        String normalized = boneName.toLowerCase(Locale.ROOT);
        return normalized.contains("eyelid")
                || normalized.contains("pupil")
                || normalized.startsWith("eye_")
                || normalized.endsWith("_eye")
                || normalized.equals("eye")
                || normalized.contains("fin_")
                || normalized.endsWith("_fin");
    }

    private float resolveRebaseReturnProgress(AnimationClip clip, float evalTime) {
        if (clip == null) {
            return 0.0F;
        }
        float length = clip.getLength();
        // A clip with no length returns to the target at once.
        if (length <= 0.0F) {
            return 1.0F;
        }
        float start = Math.max(0.0F, Math.min(this.rebaseStartTime, length));
        if (evalTime <= start) {
            return 0.0F;
        }
        // The window is at least 0.0001 to avoid dividing by zero when start equals length. The
        // multiplier finishes the return early: at 1.7 it ends after about 59% of the window. With
        // length 2, start 0 and evalTime 0.5, raw is 0.425 and the eased value is about 0.81.
        float window = Math.max(0.0001F, length - start);
        float raw = class_3532.method_15363((evalTime - start) / window * this.rebaseReturnSpeedMultiplier, 0.0F, 1.0F);
        return easeOutCubic(raw);
    }

    private float easeOutCubic(float value) {
        float clamped = class_3532.method_15363(value, 0.0F, 1.0F);
        float inv = 1.0F - clamped;
        return 1.0F - inv * inv * inv;
    }

    private Matrix4f matrixFromSample(Sample sample, boolean useKeyframesV2) {
        Vector3f pos = new Vector3f(sample.pos);
        // javaBlock takes priority over swapTranslationYZ. Neither remaps v2 positions.
        if (!useKeyframesV2 && this.javaBlock) {
            // Java block clips: source (x, y, z) maps to (-x, -z, -y).
            pos.set(-pos.x, -pos.z, -pos.y);
        } else if (!useKeyframesV2 && this.swapTranslationYZ) {
            pos.set(pos.x, pos.z, pos.y);
        }
        pos.x += 0.0f;
        pos.z += 0.0f;
        Matrix4f transform = new Matrix4f().translate(pos);
        // A v2 request without euler angles falls back to the quaternion.
        if (useKeyframesV2 && sample.rotEulerV2 != null) {
            // v2: euler angles in degrees, applied in XYZ order.
            float rx = (float) Math.toRadians(sample.rotEulerV2.x);
            float ry = (float) Math.toRadians(sample.rotEulerV2.y);
            float rz = (float) Math.toRadians(sample.rotEulerV2.z);
            transform.rotateXYZ(rx, ry, rz);
        } else {
            transform.rotate(sample.rot);
        }
        transform.scale(sample.scl);
        // Conjugating by the X mirror negates the X translation and the rotations about Y and Z,
        // while leaving the matrix non-mirrored overall.
        if (!useKeyframesV2 && this.mirrorX) {
            Matrix4f mirrorX = new Matrix4f().scale(-1, 1, 1);
            transform = new Matrix4f(mirrorX).mul(transform).mul(mirrorX);
        }
        return transform;
    }

    private void clearTransforms(Map<String, class_630> partsMap) {
        if (partsMap == null || partsMap.isEmpty()) return;
        // With no clip, every part is cleared. Otherwise only bones the clip animates are cleared.
        if (this.currentClip == null) {
            for (class_630 part : partsMap.values()) {
                clearPartTransform(part);
            }
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            // While playing for one arm, the other arm's bones are left as they are.
            if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private void clearTransformsForClipArm(Map<String, class_630> partsMap) {
        if (this.currentClip == null) return;
        for (String boneName : currentClip.getTracks().keySet()) {
            if (clipArmFilter && !isBoneForArm(boneName, clipArm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private void clearTransformsForArm(Map<String, class_630> partsMap, class_1306 arm) {
        if (currentClip == null || arm == null) return;
        for (String boneName : currentClip.getTracks().keySet()) {
            if (!isBoneForArm(boneName, arm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private Map<String, PartPoseSnapshot> capturePartSnapshots(Map<String, class_630> partsMap) {
        Map<String, PartPoseSnapshot> snapshots = new HashMap<>();
        if (partsMap == null || partsMap.isEmpty()) {
            return snapshots;
        }
        for (var entry : partsMap.entrySet()) {
            // Null keys or values are skipped, so the snapshot map never holds them.
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            snapshots.put(entry.getKey(), PartPoseSnapshot.of(entry.getValue()));
        }
        return snapshots;
    }

    private void applySampleToPart(class_630 part, PartPoseSnapshot base, Sample sample, String boneName) {
        // Without a snapshot, the part's current pose is used as the base.
        PartPoseSnapshot resolvedBase = base == null ? PartPoseSnapshot.of(part) : base;
        // Composite samples are applied only through TransformablePart; other parts are left
        // unchanged. Grip bones also get the blended grip matrix.
        if (sample.renderedBlend != null) {
            if (part instanceof TransformablePart transformable) {
                clearPartTransform(part);
                transformable.punchy$setExplicitTransform(localMatrixForSample(resolvedBase, sample));
                if (boneName.startsWith("itemgrip_")) {
                    transformable.punchy$setBlendedGripTransform(gripMatrixForSample(resolvedBase, sample));
                }
            }
            return;
        }

        if (sample.rotEulerV2 != null) {
            if (isCameraBone(boneName)) {
                applyV2CameraToPart(part, resolvedBase, sample);
            } else {
                applyV2ToPart(part, resolvedBase, sample);
            }
        } else {
            if (part instanceof TransformablePart transformable) {
                // The quaternion path uses only the explicit matrix, so the direct pose base is
                // cleared before it is set.
                transformable.punchy$clearDirectPoseBase();
                transformable.punchy$setExplicitTransform(localMatrixForSample(resolvedBase, sample));
            }
        }
    }

    private Matrix4f localMatrixForSample(PartPoseSnapshot base, Sample sample) {
        SampleBlend blend = sample.renderedBlend;
        if (blend != null) {
            // Composite samples are rendered on each side and blended as matrices, recursing
            // through nested blends.
            return AnimationPoseMatrices.blend(
                    localMatrixForSample(base, blend.from()),
                    localMatrixForSample(base, blend.to()),
                    blend.weight()
            );
        }
        if (sample.rotEulerV2 != null) {
            return AnimationPoseMatrices.directV2(
                    new Vector3f(base.x, base.y, base.z),
                    new Vector3f(base.xRot, base.yRot, base.zRot),
                    new Vector3f(base.xScale, base.yScale, base.zScale),
                    sample.pos,
                    sample.rotEulerV2,
                    sample.scl
            ).translateLocal(0.0F, sample.modelOffsetY, 0.0F);
        }
        return baseMatrix(base).mul(matrixFromSample(sample, false))
                .translateLocal(0.0F, sample.modelOffsetY, 0.0F);
    }

}
