package punchy.client.animation;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import net.minecraft.class_3532;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

/**
 * Samples keyframe tracks into positions, rotations and scales, and layers action clips onto a
 * procedural base pose. proceduralActionOrigins holds each bone's sample at the action's start
 * time, keyed by track name.
 */
public class PoseHandler {
    private AnimationClip currentClip;
    private ExternalPoseSource blendInSource;
    private final Map<String, Sample> proceduralActionOrigins = new HashMap<>();

    private Keyframe findPrevWithScale(TreeMap<Float, Keyframe> index, float time) {
        Float k = index.floorKey(time);
        while (k != null) {
            Keyframe keyframe = index.get(k);
            if (keyframe != null && (keyframe.scale() != null || keyframe.scaleExpression() != null)) return keyframe;
            k = index.lowerKey(k);
        }
        return null;
    }

    private Keyframe findNextWithScale(TreeMap<Float, Keyframe> index, float time) {
        Float k = index.ceilingKey(time);
        while (k != null) {
            Keyframe keyframe = index.get(k);
            if (keyframe != null && (keyframe.scale() != null || keyframe.scaleExpression() != null)) return keyframe;
            k = index.higherKey(k);
        }
        return null;
    }
    /**
     * Always returns a new vector, never the getter's instance. time sets the blend factor and
     * evalTime is what the getter evaluates at. With one side missing, that side's value holds. A
     * null value falls back to the other end.
     */
    private Vector3f original$sampleVectorChannel(Keyframe prev, Keyframe next, Keyframe beforePrev, Keyframe afterNext, float time, float evalTime, Vector3f fallback, BiFunction<Keyframe, Float, Vector3f> getter) {
        if (prev == null && next == null) return new Vector3f(fallback);
        if (prev == null) {
            Vector3f v = getter.apply(next, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }
        if (next == null) {
            Vector3f v = getter.apply(prev, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }

        Vector3f v1 = getter.apply(prev, evalTime);
        Vector3f v2 = getter.apply(next, evalTime);
        if (v1 == null && v2 == null) return new Vector3f(fallback);
        if (v1 == null) return new Vector3f(v2);
        if (v2 == null) return new Vector3f(v1);
        if (sameVector(v1, v2)) return new Vector3f(v1);

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        // Keyframes sharing a timestamp give delta 0. alpha is then 0 (prev wins) instead of a
        // division by zero. Example: prev at 1.0, next at 2.0, time 1.25 gives alpha 0.25.
        float alpha = delta == 0.0f ? 0.0f : (time - t1) / delta;
        alpha = class_3532.method_15363(alpha, 0.0f, 1.0f);

        // Either end marked catmullrom is enough. A missing outer neighbour reuses the end
        // keyframe itself. If an outer value is null, the linear blend below is used instead.
        if (usesCatmullRom(prev, next)) {
            Vector3f p0 = getter.apply(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = getter.apply(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                return new Vector3f(
                        splineCurve(p0.x, v1.x, v2.x, p3.x, alpha),
                        splineCurve(p0.y, v1.y, v2.y, p3.y, alpha),
                        splineCurve(p0.z, v1.z, v2.z, p3.z, alpha)
                );
            }
        }

        return new Vector3f(v1).lerp(v2, alpha);
    }

    /**
     * The clip effect "use_keyframes_v2", when active at time, switches to the V2 path. Otherwise
     * Euler degrees are interpolated and turned into a quaternion.
     */
    private Quaternionf original$sampleRotationChannel(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime, AnimationClip clip) {
        boolean useKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);
        if (useKeyframesV2) return sampleRotationChannelV2(index, prev, next, time, evalTime);

        if (prev == null && next == null) return new Quaternionf();
        if (prev == null) {
            Vector3f euler = next.sampledRotationEuler(evalTime);
            return euler == null ? new Quaternionf() : quatFromEuler(euler, clip, time);
        }
        if (next == null) {
            Vector3f euler = prev.sampledRotationEuler(evalTime);
            return euler == null ? new Quaternionf() : quatFromEuler(euler, clip, time);
        }

        Vector3f eulerPrev = prev.sampledRotationEuler(evalTime);
        Vector3f eulerNext = next.sampledRotationEuler(evalTime);
        if (eulerPrev == null && eulerNext == null) return new Quaternionf();
        if (eulerPrev == null) return quatFromEuler(eulerNext, clip, time);
        if (eulerNext == null) return quatFromEuler(eulerPrev, clip, time);
        if (sameVector(eulerPrev, eulerNext)) return quatFromEuler(eulerPrev, clip, time);

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float alpha = delta == 0.0f ? 0.0f : (time - t1) / delta;
        alpha = class_3532.method_15363(alpha, 0.0f, 1.0f);

        if (usesCatmullRom(prev, next)) {
            // The 0.0001 offset keeps prev and next themselves out of the floor/ceiling search, so
            // only strictly earlier or later rotation keyframes are found.
            Keyframe before = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
            Keyframe after = findNextWithRotation(index, next.timeStamp() + 0.0001f);
            Vector3f p0 = rotationValue(before != null ? before : prev, evalTime);
            Vector3f p3 = rotationValue(after != null ? after : next, evalTime);
            if (p0 != null && p3 != null) {
                Vector3f curve = new Vector3f(
                        splineCurve(p0.x, eulerPrev.x, eulerNext.x, p3.x, alpha),
                        splineCurve(p0.y, eulerPrev.y, eulerNext.y, p3.y, alpha),
                        splineCurve(p0.z, eulerPrev.z, eulerNext.z, p3.z, alpha)
                );
                return quatFromEuler(curve, clip, time);
            }
        }

        Vector3f out = new Vector3f(
                lerpAngleDegrees(eulerPrev.x, eulerNext.x, alpha),
                lerpAngleDegrees(eulerPrev.y, eulerNext.y, alpha),
                lerpAngleDegrees(eulerPrev.z, eulerNext.z, alpha)
        );
        return quatFromEuler(out, clip, time);
    }

    private Quaternionf sampleRotationChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime) {
        Vector3f euler = sampleRotationEulerChannelV2(index, prev, next, time, evalTime);
        return euler == null ? new Quaternionf() : quatFromEulerV2(euler);
    }

    /**
     * Each V2 keyframe has a pre value (used when arriving) and a post value (used when leaving),
     * so a track can jump at a keyframe. Before the first keyframe the next one's pre value holds,
     * and after the last the prev one's post value holds. Returns null when there is nothing to
     * sample, and the caller maps that to identity.
     */
    private Vector3f original$sampleRotationEulerChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime) {
        if (prev == null && next == null) return null;
        if (prev == null) return next.sampledRotationPreEulerV2(evalTime);
        if (next == null) return prev.sampledRotationPostEulerV2(evalTime);
        // Keyframes within 0.0001 of each other count as one. Its pre value is used.
        if (prev == next || Math.abs(prev.timeStamp() - next.timeStamp()) <= 0.0001f) return prev.sampledRotationPreEulerV2(evalTime);

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float alpha = delta == 0.0f ? 0.0f : (time - t1) / delta;
        alpha = class_3532.method_15363(alpha, 0.0f, 1.0f);

        String prevInterp = normalizeInterpolation(prev.interpolation());
        String nextInterp = normalizeInterpolation(next.interpolation());
        Vector3f from = prev.sampledRotationPostEulerV2(evalTime);
        Vector3f to = next.sampledRotationPreEulerV2(evalTime);
        if (from == null && to == null) return null;
        if (from == null) return to;
        if (to == null) return from;
        if (sameVector(from, to)) return from;

        // Precedence is spherical_squad, then spherical_linear, then catmullrom, then linear, and
        // either end can trigger a mode. Quaternion results go back to Euler degrees, so the
        // numbers may differ from the keys while giving the same orientation.
        if ("spherical_squad".equals(prevInterp) || "spherical_squad".equals(nextInterp)) {
            Quaternionf q = sampleRotationSphericalSquadV2(index, prev, next, evalTime, alpha);
            return q.getEulerAnglesXYZ(new Vector3f()).mul((float) (180.0 / Math.PI));
        }

        if ("spherical_linear".equals(prevInterp) || "spherical_linear".equals(nextInterp)) {
            Quaternionf q0 = quatFromEulerV2(prev.sampledRotationPostEulerV2(evalTime));
            Quaternionf q1 = quatFromEulerV2(next.sampledRotationPreEulerV2(evalTime));
            return q0.slerp(q1, alpha).getEulerAnglesXYZ(new Vector3f()).mul((float) (180.0 / Math.PI));
        }

        if ("catmullrom".equals(prevInterp) || "catmullrom".equals(nextInterp)) {
            return sampleRotationCatmullRomEulerV2(index, prev, next, evalTime, alpha);
        }

        // Blends each component in degrees with no 360 wrap, unlike lerpAngleDegrees.
        return new Vector3f(from).lerp(to, alpha);
    }

    private Quaternionf sampleRotationCatmullRomV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Vector3f euler = sampleRotationCatmullRomEulerV2(index, prev, next, evalTime, alpha);
        return euler == null ? new Quaternionf() : quatFromEulerV2(euler);
    }

    /**
     * p0 takes the preceding keyframe's post value, while p1, p2 and p3 take pre values. With no
     * earlier keyframe, p0 is prev's post value.
     */
    private Vector3f sampleRotationCatmullRomEulerV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Keyframe before = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe after = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Vector3f p0 = getRotationValueForSpline(before != null ? before : prev, true, evalTime);
        Vector3f p1 = getRotationValueForSpline(prev, false, evalTime);
        Vector3f p2 = getRotationValueForSpline(next, false, evalTime);
        Vector3f p3 = getRotationValueForSpline(after != null ? after : next, false, evalTime);
        return new Vector3f(
                splineCurve(p0.x, p1.x, p2.x, p3.x, alpha),
                splineCurve(p0.y, p1.y, p2.y, p3.y, alpha),
                splineCurve(p0.z, p1.z, p2.z, p3.z, alpha)
        );
    }

    private Quaternionf sampleRotationSphericalSquadV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Keyframe before = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe after = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Quaternionf q0 = quatFromEulerV2(getRotationValueForSpline(before != null ? before : prev, true, evalTime));
        Quaternionf q1 = quatFromEulerV2(getRotationValueForSpline(prev, false, evalTime));
        Quaternionf q2 = quatFromEulerV2(getRotationValueForSpline(next, false, evalTime));
        Quaternionf q3 = quatFromEulerV2(getRotationValueForSpline(after != null ? after : next, false, evalTime));
        return squad(q0, q1, q2, q3, alpha);
    }

    /**
     * A null keyframe or value becomes a zero vector, so the spline math never sees null.
     * useOffset selects the post value.
     */
    private Vector3f getRotationValueForSpline(Keyframe keyframe, boolean useOffset, float evalTime) {
        if (keyframe == null) return new Vector3f();
        Vector3f value = useOffset ? keyframe.sampledRotationPostEulerV2(evalTime) : keyframe.sampledRotationPreEulerV2(evalTime);
        return value == null ? new Vector3f() : value;
    }
    /**
     * Null or blank means "linear". Locale.ROOT keeps lowercasing independent of the default
     * locale, so "CatmullRom " matches "catmullrom".
     */
    private static String original$normalizeInterpolation(String interpolation) {
        if (interpolation == null || interpolation.isBlank()) return "linear";
        return interpolation.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean usesCatmullRom(Keyframe prev, Keyframe next) {
        return "catmullrom".equals(normalizeInterpolation(prev.interpolation()))
                || "catmullrom".equals(normalizeInterpolation(next.interpolation()));
    }

    /**
     * Per-axis tolerance is 0.0001. A null argument gives false.
     */
    private static boolean sameVector(Vector3f first, Vector3f second) {
        return first != null && second != null
                && Math.abs(first.x - second.x) <= 0.0001f
                && Math.abs(first.y - second.y) <= 0.0001f
                && Math.abs(first.z - second.z) <= 0.0001f;
    }

    private static Vector3f rotationValue(Keyframe keyframe, float evalTime) {
        return keyframe == null ? null : keyframe.sampledRotationEuler(evalTime);
    }

    // Catmull-Rom segment between y1 and y2, written in Hermite form.
    private static float splineCurve(float y0, float y1, float y2, float y3, float alpha) {
        // Tangents are half the span between the outer neighbours. alpha 0 gives y1 and alpha 1
        // gives y2. Example: y = 0, 0, 10, 10 at alpha 0.5 gives m1 = m2 = 5 and a result of 5.
        float m1 = (y2 - y0) * 0.5f;
        float m2 = (y3 - y1) * 0.5f;
        float alpha2 = alpha * alpha;
        float alpha3 = alpha2 * alpha;
        float h00 = 2.0f * alpha3 - 3.0f * alpha2 + 1.0f;
        float h10 = -2.0f * alpha3 + 3.0f * alpha2;
        float h01 = alpha3 - 2.0f * alpha2 + alpha;
        float h11 = alpha3 - alpha2;
        return h00 * y1 + h10 * y2 + h01 * m1 + h11 * m2;
    }

    /**
     * Deltas over 180 take the short way round. Example: from 350 to 10 has delta -340, which
     * becomes +20, so alpha 0.5 gives 360. The result is not brought back into 0..360. Deltas of
     * 359.9999 or more are kept, so a full turn survives.
     */
    private static float lerpAngleDegrees(float from, float to, float alpha) {
        float delta = to - from;
        float absDelta = Math.abs(delta);
        if (absDelta > 180.0f && absDelta < 359.9999f) {
            delta -= Math.signum(delta) * 360.0f;
        }
        return from + delta * alpha;
    }

    private boolean hasProceduralActionBase() {
        return blendInSource != null && blendInSource.isActive()
                && blendInSource.remainsActiveUnderActions()
                && isRidingComposableAction(currentClip);
    }

    /**
     * Equip clips, "interact" and clips with no tracks never ride on the procedural base.
     */
    private boolean isRidingComposableAction(AnimationClip clip) {
        if (clip == null || isEquipClip(clip)) return false;
        String clipName = clip.getName();
        if ("interact".equals(clipName)) return false;
        return !clip.getTracks().isEmpty();
    }

    /**
     * Cleared first, so origins from a previous clip never outlive it, even when no base applies.
     * Each track is sampled at initialTime for both time and evalTime. Tracks that give a null
     * sample are left out.
     */
    private void captureProceduralActionOrigins(AnimationClip clip, float initialTime) {
        proceduralActionOrigins.clear();
        if (clip == null || !hasProceduralActionBase()) return;

        for (Map.Entry<String, BoneTrack> trackEntry : clip.getTracks().entrySet()) {
            Sample sample = sampleTrack(trackEntry.getValue(), initialTime, initialTime, clip);
            if (sample != null) proceduralActionOrigins.put(trackEntry.getKey(), sample);
        }
    }

    private Sample composeOnProceduralBase(Sample base, Sample actionOrigin, Sample action) {
        return composeOnProceduralBase(base, actionOrigin, action, 1.0f);
    }

    /**
     * Adds the action's change since its origin to the base. Position adds (action - origin) * w.
     * Rotation is base * slerp(identity, origin⁻¹ * action, w). Scale is base * lerp(1, action /
     * origin, w). V2 Euler angles add. w = 0 leaves the base unchanged. Example: base y 2, origin
     * y 1, action y 1.5, w 0.5 gives y 2.25.
     */
    private Sample composeOnProceduralBase(Sample base, Sample actionOrigin, Sample action, float actionWeight) {
        float weight = class_3532.method_15363(actionWeight, 0.0f, 1.0f);
        Vector3f pos = new Vector3f(base.pos).add(new Vector3f(action.pos).sub(actionOrigin.pos).mul(weight));
        Quaternionf rotation = new Quaternionf(base.rot)
                .mul(new Quaternionf().slerp(new Quaternionf(actionOrigin.rot).invert()
                        .mul(new Quaternionf(action.rot), new Quaternionf()), weight))
                .normalize();
        Vector3f scale = new Vector3f(base.scl).mul(new Vector3f(1.0f, 1.0f, 1.0f)
                .lerp(new Vector3f(
                        safeScaleRatio(action.scl.x, actionOrigin.scl.x),
                        safeScaleRatio(action.scl.y, actionOrigin.scl.y),
                        safeScaleRatio(action.scl.z, actionOrigin.scl.z)
                ), weight));
        // Copied because add() changes the vector in place. The other two vectors are only read.
        Vector3f baseEuler = base.rotEulerV2 != null ? new Vector3f(base.rotEulerV2) : new Vector3f();
        Vector3f actionOriginEuler = actionOrigin.rotEulerV2 != null ? actionOrigin.rotEulerV2 : new Vector3f();
        Vector3f actionEuler = action.rotEulerV2 != null ? action.rotEulerV2 : new Vector3f();
        Vector3f rotationEulerV2 = baseEuler.add(new Vector3f(actionEuler).sub(actionOriginEuler).mul(weight));
        return new Sample(pos, rotation, scale, rotationEulerV2);
    }

    /**
     * Builds base * riding * weighted action delta, so the delta is applied innermost. A null base
     * counts as identity.
     */
    private Matrix4f composeProceduralLegacyMatrix(PartPoseSnapshot base, Sample riding, Sample actionOrigin,
                                                   Sample action, float actionWeight) {
        PartPoseSnapshot resolvedBase = base != null ? base : PartPoseSnapshot.identity();
        // Part pose angles are used as radians directly. Sample Euler angles are degrees and get
        // converted.
        Matrix4f ourArmBase = new Matrix4f()
                .translate(resolvedBase.x, resolvedBase.y, resolvedBase.z)
                .rotateZ(resolvedBase.zRot)
                .rotateY(resolvedBase.yRot)
                .rotateX(resolvedBase.xRot)
                .scale(resolvedBase.xScale, resolvedBase.yScale, resolvedBase.zScale);
        Matrix4f ridingMatrix = matrixFromDirectV2Sample(riding);
        Sample actionDelta = actionDelta(actionOrigin, action, actionWeight);
        return ourArmBase.mul(ridingMatrix).mul(matrixFromSample(actionDelta, false));
    }

    private Matrix4f blendLegacyActionWithRidingMatrix(PartPoseSnapshot base, Sample action, Sample riding,
                                                       float weight, boolean ridingToAction) {
        PartPoseSnapshot resolvedBase = base != null ? base : PartPoseSnapshot.identity();
        Matrix4f ourArmBase = new Matrix4f()
                .translate(resolvedBase.x, resolvedBase.y, resolvedBase.z)
                .rotateZ(resolvedBase.zRot)
                .rotateY(resolvedBase.yRot)
                .rotateX(resolvedBase.xRot)
                .scale(resolvedBase.xScale, resolvedBase.yScale, resolvedBase.zScale);
        Matrix4f actionMatrix = new Matrix4f(ourArmBase).mul(matrixFromSample(action, false));
        // The riding transform is pre-multiplied, so it acts in the parent's space around the base
        // pivot, after the base pose.
        Matrix4f ridingMatrix = matrixForProceduralRiding(resolvedBase, riding).mul(ourArmBase);
        // weight 0 returns the "from" matrix: riding when ridingToAction is true, otherwise
        // action.
        return ridingToAction
                ? interpolateLocalMatrices(ridingMatrix, actionMatrix, weight)
                : interpolateLocalMatrices(actionMatrix, ridingMatrix, weight);
    }

    /**
     * Translates to the base pivot plus the offset, rotates and scales there, then moves back.
     * Rotation and scale therefore act around the part's base position.
     */
    private Matrix4f matrixForProceduralRiding(PartPoseSnapshot base, Sample riding) {
        Vector3f pos = riding != null && riding.pos != null ? riding.pos : new Vector3f();
        Vector3f rotEuler = riding != null && riding.rotEulerV2 != null ? riding.rotEulerV2 : new Vector3f();
        Vector3f scale = riding != null && riding.scl != null ? riding.scl : new Vector3f(1.0f, 1.0f, 1.0f);

        return new Matrix4f()
                .translate(base.x + pos.x, base.y + pos.y, base.z + pos.z)
                .rotateZ((float) Math.toRadians(rotEuler.z))
                .rotateY((float) Math.toRadians(rotEuler.y))
                .rotateX((float) Math.toRadians(rotEuler.x))
                .scale(scale)
                .translate(-base.x, -base.y, -base.z);
    }

    /**
     * Splits each matrix into translation, normalized rotation and per-axis scale, blends them,
     * and rebuilds T * R * S. Anything those three can't express is lost.
     */
    private static Matrix4f interpolateLocalMatrices(Matrix4f from, Matrix4f to, float weight) {
        float alpha = class_3532.method_15363(weight, 0.0f, 1.0f);
        Vector3f fromPos = from.getTranslation(new Vector3f());
        Vector3f toPos = to.getTranslation(new Vector3f());
        Quaternionf fromRot = from.getUnnormalizedRotation(new Quaternionf()).normalize();
        Quaternionf toRot = to.getUnnormalizedRotation(new Quaternionf()).normalize();
        Vector3f fromScale = from.getScale(new Vector3f());
        Vector3f toScale = to.getScale(new Vector3f());

        Vector3f pos = fromPos.lerp(toPos, alpha);
        Quaternionf rot = fromRot.slerp(toRot, alpha);
        Vector3f scale = fromScale.lerp(toScale, alpha);
        return new Matrix4f().translate(pos).rotate(rot).scale(scale);
    }

    /**
     * Euler degrees are applied Z, then Y, then X, matching the base pose order. Missing fields
     * default to zero or unit scale.
     */
    private Matrix4f matrixFromDirectV2Sample(Sample sample) {
        Vector3f pos = sample != null && sample.pos != null ? sample.pos : new Vector3f();
        Vector3f rotEuler = sample != null && sample.rotEulerV2 != null ? sample.rotEulerV2 : new Vector3f();
        Vector3f scale = sample != null && sample.scl != null ? sample.scl : new Vector3f(1.0f, 1.0f, 1.0f);

        return new Matrix4f()
                .translate(pos)
                .rotateZ((float) Math.toRadians(rotEuler.z))
                .rotateY((float) Math.toRadians(rotEuler.y))
                .rotateX((float) Math.toRadians(rotEuler.x))
                .scale(scale);
    }

    /**
     * Same weighting as composeOnProceduralBase but without a base. w = 0 gives an identity delta.
     * V2 Euler is left null.
     */
    private Sample actionDelta(Sample actionOrigin, Sample action, float actionWeight) {
        float weight = class_3532.method_15363(actionWeight, 0.0f, 1.0f);
        Vector3f pos = new Vector3f(action.pos).sub(actionOrigin.pos).mul(weight);
        Quaternionf rot = new Quaternionf(actionOrigin.rot).invert()
                .mul(new Quaternionf(action.rot), new Quaternionf());
        Quaternionf weightedRot = new Quaternionf().slerp(rot, weight);
        Vector3f scale = new Vector3f(1.0f, 1.0f, 1.0f).lerp(new Vector3f(
                safeScaleRatio(action.scl.x, actionOrigin.scl.x),
                safeScaleRatio(action.scl.y, actionOrigin.scl.y),
                safeScaleRatio(action.scl.z, actionOrigin.scl.z)
        ), weight);
        return new Sample(pos, weightedRot, scale, null);
    }

    /**
     * An origin near zero gives a ratio of 1 instead of a division by zero. Example: origin 0.5,
     * action 1 gives 2.
     */
    private static float safeScaleRatio(float action, float origin) {
        return Math.abs(origin) < 0.0001f ? 1.0f : action / origin;
    }
}
