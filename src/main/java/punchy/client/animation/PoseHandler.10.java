package punchy.client.animation;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;

public class PoseHandler {

    // ================= CLIP STATE =================
    private AnimationClip currentClip;
    private float currentTime;
    private boolean isPlaying;

    private class_1306 activeArm;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;

    // Per-arm blend-in countdown (current and previous tick, for partial-tick interpolation).
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;
    private boolean ignoreDualHanded;

    private boolean suppressArmTracks;
    private AnimationClip overlapClip;
    private float overlapTime;
    private class_1306 overlapArm;
    private boolean overlapCompatIdle;
    private boolean overlapDualHandedSuppressed;

    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    private boolean latchedKeepTriggerArmTuning;
    private class_1306 latchedTriggerArm;

    /**
     * Both the current and previous values are reset, so no later frame can blend from a stale
     * previous value.
     */
    private void clearArmBlend() {
        leftArmBlendRemaining = 0.0f;
        leftArmBlendPrevRemaining = 0.0f;
        rightArmBlendRemaining = 0.0f;
        rightArmBlendPrevRemaining = 0.0f;
    }

    /**
     * Each arm's countdown drops by animDelta per tick and stops at 0. The previous value is
     * copied only while the arm is still counting down; at 0 it is never read.
     */
    private void tickArmBlend(float animDelta) {
        if (!isPlaying || currentClip == null) return;
        if (leftArmBlendRemaining > 0.0f) {
            leftArmBlendPrevRemaining = leftArmBlendRemaining;
            leftArmBlendRemaining = Math.max(0.0f, leftArmBlendRemaining - animDelta / 1.0f);
        }
        if (rightArmBlendRemaining > 0.0f) {
            rightArmBlendPrevRemaining = rightArmBlendRemaining;
            rightArmBlendRemaining = Math.max(0.0f, rightArmBlendRemaining - animDelta / 1.0f);
        }
    }

    /**
     * At or below 0 remaining this returns 1 (fully blended) without easing. For example, a
     * blended remaining of 0.1 gives t = 1 - 0.1 / 0.2 = 0.5 before easing.
     */
    private float resolveArmBlendInT(class_1306 arm, float partialTicks) {
        float rem = getArmBlendRemaining(arm);
        if (rem <= 0.0f) return 1.0f;
        float prevRem = getArmBlendPrevRemaining(arm);
        float blendRem = class_3532.method_16439(partialTicks, prevRem, rem);
        float t = 1.0f - (blendRem / Math.max(0.0001f, 0.2f));
        return applyBlendInEasing(t);
    }

    /**
     * This switch expression must name every BlendInEasing constant, because it has no default
     * branch.
     */
    private float applyBlendInEasing(float t) {
        return switch (blendInEasing) {
            case SMOOTH -> Easing.smoothStep(t);
            case BACK -> Easing.easeInBack(t);
            case STRONG_OUT_BACK -> Easing.easeOutBackStrong(t);
        };
    }

    // ================= ARM/BONE GATING HELPERS =================

    private void tickArmTuningSuppression(float deltaSeconds) {
        // The previous alpha is taken before any change, so it always holds the last tick's value
        // for partial-tick blending.
        prevArmTuningSuppressAlpha = armTuningSuppressAlpha;
        boolean equipClip = isPlaying && usesEquipTuning();
        boolean disableArmTuning = isPlaying
                && currentClip != null
                && currentClip.hasEffectAny("disable_arm_tuning")
                && currentClip.isEffectActive("disable_arm_tuning", currentTime);
        boolean overlapDisableArmTuning = overlapCompatIdle
                && overlapClip != null
                && overlapClip.hasEffectAny("disable_arm_tuning")
                && overlapClip.isEffectActive("disable_arm_tuning", overlapTime);
        // Walk-on-water clips never suppress tuning through their own disable_arm_tuning effect.
        if (isWalkOnWaterClip(currentClip)) {
            disableArmTuning = false;
        }
        if (isWalkOnWaterClip(overlapClip)) {
            overlapDisableArmTuning = false;
        }

        // Hand-in and its variants: suppression follows only the clip's own disable_arm_tuning effect.
        if (equipClip) {
            String name = currentClip != null ? currentClip.getName() : "";
            String key = name == null ? "" : name.toLowerCase(Locale.ROOT);
            if (key.equals("hand_in") || key.startsWith("hand_in_")) {
                if (disableArmTuning) {
                    // Both values are set to 1 so the hand-in clip snaps to full suppression with
                    // no fade. The overlap clip's disable effect is not consulted here, because
                    // this branch returns before the two are merged.
                    armTuningSuppressAlpha = 1.0f;
                    prevArmTuningSuppressAlpha = 1.0f;
                } else {
                    clearArmTuningSuppression();
                }
                return;
            }
        }
        disableArmTuning = disableArmTuning || overlapDisableArmTuning;

        boolean keepArmTuning = isArmTuningKeepActive(currentTime);
        // Keep wins only when nothing disables tuning. A disable effect on either clip still leads
        // to suppression.
        if (keepArmTuning && !disableArmTuning) {
            clearArmTuningSuppression();
            return;
        }

        // Default behavior: suppress runtime tuning for non-equip animations.
        boolean shouldSuppress = (isPlaying && currentClip != null && (!equipClip || disableArmTuning))
                || overlapDisableArmTuning;
        float target = shouldSuppress ? 1.0f : 0.0f;
        // Suppression fades in faster than it fades out. At deltaSeconds = 0.05, the step is 0.05
        // / 0.18 ≈ 0.28 toward 1, or 0.05 / 0.48 ≈ 0.10 toward 0. The alpha reaches the target
        // exactly only when deltaSeconds ≥ duration.
        float duration = shouldSuppress ? 0.18f : 0.48f;
        float step = duration <= 0.0f ? 1.0f : (deltaSeconds / duration);
        step = class_3532.method_15363(step, 0.0f, 1.0f);
        armTuningSuppressAlpha = class_3532.method_16439(step, armTuningSuppressAlpha, target);
    }

    private void clearArmTuningSuppression() {
        armTuningSuppressAlpha = 0.0f;
        prevArmTuningSuppressAlpha = 0.0f;
    }

    /**
     * Checks run in order: the current clip's keep effect at the given time, then the overlap
     * clip's keep effect (only when overlapCompatIdle), then the held-item profiles. When no clip
     * is playing, only the overlap clip counts.
     */
    private boolean isArmTuningKeepActive(float time) {
        if (!isPlaying || currentClip == null) {
            return overlapCompatIdle
                    && overlapClip != null
                    && overlapClip.hasEffectAny("keep_arm_tuning")
                    && overlapClip.isEffectActive("keep_arm_tuning", overlapTime);
        }
        boolean timelineKeep = currentClip.hasEffectAny("keep_arm_tuning")
                && currentClip.isEffectActive("keep_arm_tuning", time);
        if (timelineKeep) {
            return true;
        }
        if (overlapCompatIdle
                && overlapClip != null
                && overlapClip.hasEffectAny("keep_arm_tuning")
                && overlapClip.isEffectActive("keep_arm_tuning", overlapTime)) {
            return true;
        }
        return isCompatKeepArmTuningActive(time);
    }

    private boolean isCompatKeepArmTuningActive(float time) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return false;
        }
        class_746 player = mc.field_1724;
        // With no active arm, either hand's profile can keep tuning.
        if (activeArm == null) {
            return hasCompatKeepArmTuning(player, class_1306.field_6182)
                    || hasCompatKeepArmTuning(player, class_1306.field_6183);
        }
        if (hasCompatKeepArmTuning(player, activeArm)) {
            return true;
        }
        // The other hand's profile counts only while the clip is dual-handed at this time.
        if (isDualHandedActive(time)) {
            class_1306 other = activeArm == class_1306.field_6182
                    ? class_1306.field_6183
                    : class_1306.field_6182;
            return hasCompatKeepArmTuning(player, other);
        }
        return false;
    }

    private boolean hasCompatKeepArmTuning(class_746 player, class_1306 arm) {
        ToolTuning.Profile profile = resolveCompatProfileForArm(player, arm);
        // A null keepArmTuning counts as false.
        return profile != null && Boolean.TRUE.equals(profile.keepArmTuning);
    }

    /**
     * True only for the trigger arm. The trigger arm is activeArm, or
     * PunchyAnimationManager.getSourceArm() when activeArm is null.
     */
    private boolean isCompatKeepTriggerArmTuningActive(float time, class_1306 arm) {
        if (!isPlaying || currentClip == null || arm == null) {
            return false;
        }
        // Once latched, the answer no longer depends on what is held, so swapping items mid-clip
        // does not change it.
        if (latchedKeepTriggerArmTuning && latchedTriggerArm != null) {
            return arm == latchedTriggerArm;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return false;
        }
        class_746 player = mc.field_1724;
        ToolTuning.Profile profile = resolveCompatProfileForArm(player, arm);
        class_1306 triggerArm = activeArm != null ? activeArm : PunchyAnimationManager.getSourceArm();
        return profile != null
                && Boolean.TRUE.equals(profile.keepTriggerArmTuning)
                && triggerArm != null
                && arm == triggerArm;
    }

    /**
     * The latch is cleared first, so any early return leaves it unset.
     */
    private void latchCompatKeepTriggerArmState() {
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        if (!isPlaying || currentClip == null) {
            return;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }
        class_1306 triggerArm = activeArm != null ? activeArm : PunchyAnimationManager.getSourceArm();
        if (triggerArm == null) {
            return;
        }
        ToolTuning.Profile profile = resolveCompatProfileForArm(mc.field_1724, triggerArm);
        if (profile != null && Boolean.TRUE.equals(profile.keepTriggerArmTuning)) {
            latchedKeepTriggerArmTuning = true;
            latchedTriggerArm = triggerArm;
        }
    }

    private ToolTuning.Profile resolveCompatProfileForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) {
            return null;
        }
        // The right arm takes method_6047 when the main arm is right and method_6079 otherwise;
        // the left arm takes the reverse.
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        class_1799 baseStack = (arm == class_1306.field_6183)
                ? (mainRight ? player.method_6047() : player.method_6079())
                : (mainRight ? player.method_6079() : player.method_6047());
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        boolean left = arm == class_1306.field_6182;
        // A null or empty stack falls back to EMPTY_HAND, and any other stack falls back to
        // INGREDIENT.
        VanillaFirstPersonItemLayer.ToolKind fallbackKind = (stack != null && !stack.method_7960())
                ? VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
                : VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, fallbackKind);
        return ToolTuning.resolveProfile(stack, kind, left);
    }

    private float getArmBlendRemaining(class_1306 arm) {
        return (arm == class_1306.field_6182) ? leftArmBlendRemaining : rightArmBlendRemaining;
    }

    private float getArmBlendPrevRemaining(class_1306 arm) {
        return (arm == class_1306.field_6182) ? leftArmBlendPrevRemaining : rightArmBlendPrevRemaining;
    }

    private void setArmBlendRemaining(class_1306 arm, float value) {
        if (arm == class_1306.field_6182) {
            leftArmBlendRemaining = value;
        } else {
            rightArmBlendRemaining = value;
        }
    }

    private void setArmBlendPrevRemaining(class_1306 arm, float value) {
        if (arm == class_1306.field_6182) {
            leftArmBlendPrevRemaining = value;
        } else {
            rightArmBlendPrevRemaining = value;
        }
    }

    /**
     * A null or unsided bone belongs to both arms. A name that is both sided, such as
     * "left_x_right", also matches both arms.
     */
    private boolean isBoneForArm(String boneName, class_1306 arm) {
        if (boneName == null) return true;
        boolean isLeft = isLeftBone(boneName);
        boolean isRight = isRightBone(boneName);
        if (!isLeft && !isRight) return true;
        return (arm == class_1306.field_6182) ? isLeft : isRight;
    }

    /**
     * boneName must not be null here, because it is passed straight to the side checks.
     */
    private boolean isArmTrackSuppressed(String boneName) {
        return suppressArmTracks && (isLeftBone(boneName) || isRightBone(boneName));
    }

    /**
     * Returns null for unsided bones and for names carrying both a left and a right marker.
     */
    private class_1306 resolveBoneArm(String boneName) {
        if (boneName == null) {
            return null;
        }
        boolean isLeft = isLeftBone(boneName);
        boolean isRight = isRightBone(boneName);
        if (isLeft && !isRight) return class_1306.field_6182;
        if (isRight && !isLeft) return class_1306.field_6183;
        return null;
    }

    private boolean isLeftBone(String name) {
        return name.startsWith("left_") || name.endsWith("_left");
    }

    private boolean isRightBone(String name) {
        return name.startsWith("right_") || name.endsWith("_right");
    }

    /**
     * The prefix is checked before the suffix. For example, "arm_left" becomes "arm_right", but
     * "left_x_right" becomes "right_x_right". Unsided names come back unchanged.
     */
    private String oppositeBoneName(String name) {
        if (name.startsWith("left_")) {
            return "right_" + name.substring("left_".length());
        }
        if (name.startsWith("right_")) {
            return "left_" + name.substring("right_".length());
        }
        if (name.endsWith("_left")) {
            return name.substring(0, name.length() - "_left".length()) + "_right";
        }
        if (name.endsWith("_right")) {
            return name.substring(0, name.length() - "_right".length()) + "_left";
        }
        return name;
    }

    /**
     * The time argument is checked against overlapClip, not currentClip.
     */
    private boolean isSecondaryDualHandedActive(float time) {
        return overlapClip != null
                && overlapArm != null
                && !overlapDualHandedSuppressed
                && isDualHandedActive(overlapClip, time);
    }

    private boolean isDualHandedActive(float time) {
        return isDualHandedActive(currentClip, time);
    }

    /**
     * ignoreDualHanded overrides everything. Otherwise both the manager's dual-handed check and
     * the offhand window must pass.
     */
    private boolean isDualHandedActive(AnimationClip clip, float time) {
        if (ignoreDualHanded || clip == null) return false;
        if (!PunchyAnimationManager.isDualHandedActive(clip, time)) return false;
        return isConditionalOffhandWindowActive(clip, time);
    }

    /**
     * An empty real offhand always keeps the window open. Otherwise the latest marker up to this
     * time decides. For example, a start at 0.3 and a stop at 0.6 give closed at 0.7, and a
     * further start at 0.8 opens it again. On equal times the stop wins.
     */
    private boolean isConditionalOffhandWindowActive(AnimationClip clip, float time) {
        if (clip == null) return false;
        if (isRealOffhandEmpty()) return true;
        float lastStart = resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime("stop_if_offhand_item", time);
        boolean hasStart = !Float.isNaN(lastStart);
        boolean hasStop = !Float.isNaN(lastStop);
        if (!hasStart && !hasStop) return true;
        if (!hasStart) return !hasStop;
        return !hasStop || lastStart > lastStop;
    }

    /**
     * Both marker spellings count and the later one wins. NaN means neither occurred yet.
     */
    private float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) return Float.NaN;
        float canonical = clip.getLastEffectTime("start_here_if_off_hand_item", time);
        float alias = clip.getLastEffectTime("start_if_offhand_item", time);
        if (Float.isNaN(canonical)) return alias;
        if (Float.isNaN(alias)) return canonical;
        return Math.max(canonical, alias);
    }

    /**
     * Returns the key of the first matching entry in the map's iteration order, or NaN if there is
     * none. Effect names are trimmed and lowercased before comparing.
     */
    private float resolveFirstOffhandStartTime(AnimationClip clip) {
        if (clip == null) return Float.NaN;
        float first = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                if (effect == null) {
                    continue;
                }
                String normalized = effect.trim().toLowerCase(Locale.ROOT);
                if ("start_here_if_off_hand_item".equals(normalized)
                        || "start_if_offhand_item".equals(normalized)) {
                    return entry.getKey();
                }
            }
        }
        return first;
    }

    /**
     * Returns 0 when the offhand is empty, the clip has no dual-handed effect, there is no marker,
     * the marker is at or below 0, or the length is not positive.
     */
    private float resolveConditionalDualStartTime(AnimationClip clip) {
        if (clip == null || isRealOffhandEmpty()) return 0.0f;
        if (!PunchyAnimationManager.hasAnyDualHandedEffect(clip)) return 0.0f;
        float start = resolveFirstOffhandStartTime(clip);
        if (Float.isNaN(start) || start <= 0.0f) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 0.0f;
        }
        // Looping clips wrap the marker and others clamp it. For example, start 2.5 with length
        // 2.0 gives 0.5 when looping and 2.0 when not.
        return clip.isLoop() ? (start % length) : Math.min(start, length);
    }

    // ================= TIMELINE SPEED =================

    private float resolveTimelineSpeed(AnimationClip clip, float time) {
        // Equip, consume and fixed-speed clips, clips with their own speed multiplier, and a NaN
        // base all keep the unscaled speed.
        float base = original$resolveTimelineSpeed(clip, time);
        if (Float.isNaN(base) || clip == null
                || isEquipClip(clip)
                || isConsumeClip(clip)
                || isFixedSpeedClip(clip)
                || PunchyAnimationManager.clipSpeedMultiplier(clip) != 1.0f) {
            return base;
        }
        // A configured speed of 5.5 leaves the timeline unchanged, and 11 doubles it.
        return base * PunchyConfig.getAnimationSpeed() / 5.5f;
    }

    // Keyframe easing overrides: keys without a custom curve use the original
    // sampling; custom curves either retime the sample or, when they overshoot,
    // carry the value along points sampled across the segment.

    private static String normalizeInterpolation(String interpolation) {
        return original$normalizeInterpolation(KeyEasing.mode(interpolation));
    }

    private Vector3f sampleVectorChannel(
            Keyframe prev,
            Keyframe next,
            Keyframe beforePrev,
            Keyframe afterNext,
            float time,
            float evalTime,
            Vector3f fallback,
            BiFunction<Keyframe, Float, Vector3f> getter
    ) {
        // A negative curve means the key has no custom curve.
        int curve = KeyEasing.curve(prev, next);
        if (curve < 0) {
            return original$sampleVectorChannel(prev, next, beforePrev, afterNext, time, evalTime, fallback, getter);
        }
        double eased = KeyEasing.ease(curve, KeyEasing.progress(prev, next, time));
        if (!KeyEasing.overshoots(eased)) {
            // No overshoot: sample once at the eased time.
            return original$sampleVectorChannel(prev, next, beforePrev, afterNext,
                    KeyEasing.timeAt(prev, next, eased), evalTime, fallback, getter);
        }
        // The points are sampled across the segment. If they are still, or carryOn returns null,
        // the plain sample at the raw time is used instead.
        Vector3f[] points = new Vector3f[KeyEasing.POINT_COUNT];
        for (int i = 0; i < points.length; i++) {
            points[i] = original$sampleVectorChannel(prev, next, beforePrev, afterNext,
                    KeyEasing.pointTime(prev, next, i), evalTime, fallback, getter);
        }
        if (KeyEasing.still(points)) {
            return original$sampleVectorChannel(prev, next, beforePrev, afterNext, time, evalTime, fallback, getter);
        }
        Vector3f carried = KeyEasing.carryOn(points, prev, next, eased);
        return carried != null
                ? carried
                : original$sampleVectorChannel(prev, next, beforePrev, afterNext, time, evalTime, fallback, getter);
    }

    private Quaternionf sampleRotationChannel(
            TreeMap<Float, Keyframe> index,
            Keyframe prev,
            Keyframe next,
            float time,
            float evalTime,
            AnimationClip clip
    ) {
        // Custom curves are skipped while the clip's use_keyframes_v2 effect is active.
        int curve = KeyEasing.curve(prev, next);
        // The use_keyframes_v2 check uses the same time that is being sampled.
        if (curve < 0 || (clip != null && clip.isEffectActive("use_keyframes_v2", time))) {
            return original$sampleRotationChannel(index, prev, next, time, evalTime, clip);
        }
        double eased = KeyEasing.ease(curve, KeyEasing.progress(prev, next, time));
        if (!KeyEasing.overshoots(eased)) {
            return original$sampleRotationChannel(index, prev, next,
                    KeyEasing.timeAt(prev, next, eased), evalTime, clip);
        }
        // Overshooting curves are carried in Euler space: the angles caught while
        // sampling each point are extrapolated, then turned back into a quaternion.
        Vector3f points[] = new Vector3f[KeyEasing.POINT_COUNT];
        for (int i = 0; i < points.length; i++) {
            // The catch must be armed before each sampling call. That call's return value is
            // discarded and only the caught angles are kept.
            KeyEasing.catchAngles();
            original$sampleRotationChannel(index, prev, next, KeyEasing.pointTime(prev, next, i), evalTime, clip);
            points[i] = KeyEasing.caught();
        }
        Vector3f angles = KeyEasing.still(points) ? null : KeyEasing.carryOn(points, prev, next, eased);
        return angles != null
                ? original$quatFromEuler(angles, clip, time)
                : original$sampleRotationChannel(index, prev, next, time, evalTime, clip);
    }

    private Matrix4f gripMatrixForSample(PartPoseSnapshot base, Sample sample) {
        // Blends recurse, so nested from and to samples resolve first and then mix by weight.
        if (sample.renderedBlend != null) {
            return AnimationPoseMatrices.blend(
                    gripMatrixForSample(base, sample.renderedBlend.from()),
                    gripMatrixForSample(base, sample.renderedBlend.to()),
                    sample.renderedBlend.weight()
            );
        }
        if (sample.rotEulerV2 != null) {
            // Base scale and sample scale multiply per component.
            Vector3f baseScale = new Vector3f(base.xScale, base.yScale, base.zScale);
            Vector3f scale = baseScale.mul(sample.scl);
            return AnimationPoseMatrices.v2Grip(sample.pos, sample.rotEulerV2, scale);
        }
        return AnimationPoseMatrices.legacyGrip(baseMatrix(base), localMatrixForSample(base, sample));
    }

    /**
     * JOML multiplies on the right, so points are scaled first, then rotated about X, Y and Z,
     * then translated. Reordering these calls changes the grip.
     */
    private static Matrix4f baseMatrix(PartPoseSnapshot base) {
        return new Matrix4f()
                .translate(base.x, base.y, base.z)
                .rotateZ(base.zRot)
                .rotateY(base.yRot)
                .rotateX(base.xRot)
                .scale(base.xScale, base.yScale, base.zScale);
    }

    private void applyV2ToPart(class_630 part, PartPoseSnapshot base, Sample sample) {
        if (part == null || sample == null) return;
        PartPoseSnapshot pose = (base != null) ? base : PartPoseSnapshot.of(part);

        Vector3f offset = (sample.pos != null) ? sample.pos : new Vector3f();
        Vector3f rot = (sample.rotEulerV2 != null) ? sample.rotEulerV2 : new Vector3f();

        // Sample rotations are in degrees and are added to the base's radians. modelOffsetY shifts
        // only Y. sample.scl must not be null here.
        part.field_3657 = pose.x + offset.x;
        part.field_3656 = pose.y + offset.y + sample.modelOffsetY;
        part.field_3655 = pose.z + offset.z;
        part.field_3654 = pose.xRot + (float) Math.toRadians(rot.x);
        part.field_3675 = pose.yRot + (float) Math.toRadians(rot.y);
        part.field_3674 = pose.zRot + (float) Math.toRadians(rot.z);

        part.field_37938 = pose.xScale * sample.scl.x;
        part.field_37939 = pose.yScale * sample.scl.y;
        part.field_37940 = pose.zScale * sample.scl.z;

        // This must run before the base is recorded, because it clears the direct pose base.
        clearPartTransform(part);
        // Record the unanimated pose as the part's direct pose base.
        if (part instanceof TransformablePart mt) {
            mt.punchy$setDirectPoseBase(
                    pose.x, pose.y, pose.z,
                    pose.xRot, pose.yRot, pose.zRot,
                    pose.xScale, pose.yScale, pose.zScale
            );
        }
    }

    private void applyV2CameraToPart(class_630 part, PartPoseSnapshot base, Sample sample) {
        if (part == null || sample == null) {
            return;
        }
        // Parts that are not TransformablePart are left untouched, and their pose fields are never
        // written.
        if (!(part instanceof TransformablePart transformable)) {
            return;
        }

        PartPoseSnapshot pose = base != null ? base : PartPoseSnapshot.of(part);
        Vector3f offset = sample.pos != null ? sample.pos : new Vector3f();
        Vector3f rot = sample.rotEulerV2 != null ? sample.rotEulerV2 : new Vector3f();
        // A missing sample scale defaults to 1 on every axis.
        Vector3f scale = sample.scl != null ? sample.scl : new Vector3f(1.0f, 1.0f, 1.0f);
        Matrix4f mat = new Matrix4f()
                .translate(pose.x + offset.x, pose.y + offset.y, pose.z + offset.z)
                .rotateZ(pose.zRot + (float) Math.toRadians(rot.z))
                .rotateY(pose.yRot + (float) Math.toRadians(rot.y))
                .rotateX(pose.xRot + (float) Math.toRadians(rot.x))
                .scale(pose.xScale * scale.x, pose.yScale * scale.y, pose.zScale * scale.z);
        // The camera bone is driven by an explicit matrix instead of its pose fields.
        transformable.punchy$setExplicitTransform(mat);
        transformable.punchy$clearDirectPoseBase();
    }

    private static boolean isCameraBone(String boneName) {
        // Only these two exact, case-sensitive names count as camera bones.
        return "camera".equals(boneName) || "camera_animation".equals(boneName);
    }

    public class_1306 getActiveArm() {
        return activeArm;
    }

    private void clearPartTransform(class_630 part) {
        if (part == null) return;
        // Clears both the explicit matrix and the direct pose base.
        if (part instanceof TransformablePart mt) {
            mt.punchy$setExplicitTransform(null);
            mt.punchy$clearDirectPoseBase();
        }
    }

    // ================= KEYFRAME SAMPLING =================

    private record SampleBlend(Sample from, Sample to, float weight) {
    }

}
