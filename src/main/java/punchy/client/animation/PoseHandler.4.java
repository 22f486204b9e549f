package punchy.client.animation;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.client.state.CustomAnimationResolver;

public class PoseHandler {
    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }

    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);

    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private long playbackId = 0L;
    private float playbackEntryTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private boolean currentClipFinishedNaturally;

    public boolean isLooping(AnimationClip c) {
        return isPlaying && currentClip == c;
    }

    public boolean isForceLooping() {
        return forceLoop;
    }

    public boolean hasLooped() {
        return hasLooped;
    }
    private float blendRemaining;
    private float prevBlendRemaining;
    private final Map<String, Sample> blendFrom = new HashMap<>();
    private Float nextRebaseReturnSpeedMultiplier;

    private TimelineCrossfade<Sample> variationBlend;

    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private class_1306 blendArm;
    private boolean blendArmFilter;
    private boolean nextBlendInRealTime;
    private Float smoothBlendOutOnFinish;

    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    // While set, clip effects are evaluated at clip time 0.
    private boolean preBlendInActive;
    // Set when the current clip has been marked as an equip clip.
    private boolean currentClipEquipTuning;
    // Compatibility idle captured for arm tuning while blending.
    private AnimationClip currentCompatIdle;
    private class_1306 currentCompatIdleArm;
    private float loopSpeedMax = 2f, loopSpeedRamp = 0.6f;
    private boolean hasLooped;
    private class_1306 pendingClearArm;
    private class_1306 pendingSkipArm;
    private class_1306 forcedSkipArm;

    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private class_1306 overlapArm;
    // Whether the overlap clip is a compatibility idle, used for secondary arm tuning.
    private boolean overlapCompatIdle;
    // Tuning factors a secondary idle fades in from.
    private final Map<class_1306, Float> overlapArmTuningFrom = new EnumMap<>(class_1306.class);
    private final Map<class_1306, Float> overlapGlobalTuningFrom = new EnumMap<>(class_1306.class);
    // Tuning snapshot used only for secondary arm tuning during primary blend-out.
    private final Map<class_1306, Float> blendOutArmTuningFrom = new EnumMap<>(class_1306.class);
    private final Map<class_1306, Float> blendOutGlobalTuningFrom = new EnumMap<>(class_1306.class);

    // Smoothed suppression of arm tuning.
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;

    // Keeps arm tuning on the latched trigger arm while blending.
    private boolean latchedKeepTriggerArmTuning;
    private class_1306 latchedTriggerArm;

    /**
     * Set loop-speed tuning; null values fall back to the defaults.
     */
    public void setLoopSpeedParams(Float maxSpeedWithLTE, Float rampPercent) {
        float max = maxSpeedWithLTE == null ? 2f : maxSpeedWithLTE;
        float ramp = rampPercent == null ? 0.6f : rampPercent;
        loopSpeedMax = class_3532.method_15363(max, 1F, 1F);
        loopSpeedRamp = class_3532.method_15363(ramp, 0F, 1F);
    }

    public void setBlendInDurationNext(float seconds) {
        // Negative durations are clamped to 0.
        nextBlendInDuration = Math.max(0f, seconds);
    }

    public void setBlendInRealTimeNext() {
        nextBlendInRealTime = true;
    }

    public void setBlendInEasingNext(BlendInEasing easing) {
        nextBlendInEasing = easing == null ? BlendInEasing.SMOOTH : easing;
    }

    public void setBlendOutDurationNext(float seconds) {
        nextBlendOutDuration = Math.max(0f, seconds);
    }

    public void setBlendOutSlowNext(float slow) {
        // Never below 0.01, so the multiplier stays positive.
        nextBlendOutSlow = Math.max(0.01f, slow);
    }

    public void setSmoothBlendOutOnFinish(float seconds) {
        smoothBlendOutOnFinish = Math.max(0f, seconds);
    }

    public void setRebaseReturnSpeedNext(float multiplier) {
        // Never below 0.01, so the multiplier stays positive.
        nextRebaseReturnSpeedMultiplier = Math.max(0.01f, multiplier);
    }

    /** Reset loop-speed tuning to defaults. */
    public void resetLoopSpeedParams() {
        setLoopSpeedParams(null, null);
    }

    /** Stop looping after the current iteration. */
    public void requestStopAfterCurrent() {
        // Clearing forceLoop and variation looping makes the stop request win over a forced loop.
        stopAfterCurrent = true;
        forceLoop = false;
        variationLoopPolicy.looping = false;
    }

    public boolean isPlaying() { return isPlaying; }

    public boolean didCurrentClipFinishNaturally() { return currentClipFinishedNaturally; }

    /** Return the currently playing clip. */
    public AnimationClip getCurrentClip() { return currentClip; }

    public boolean isCurrentClipOwnedBy(AnimationClip clip, class_1306 arm) {
        if (clip == null || currentClip != clip) return false;
        // A null arm matches any owner.
        if (arm == null) return true;

        // An arm filter takes precedence over the active arm; with no owner, ownership depends on
        // the clip being dual-handed now.
        class_1306 owner = clipArmFilter ? clipArm : activeArm;
        return owner == null ? isDualHandedActive(currentClip, currentTime) : owner == arm;
    }

    /** Current time for the playing clip. */
    public float getCurrentTime() { return currentTime; }

    /** Expression timeline for temporal effects. */
    public float getExpressionTime() { return expressionTime; }

    /** Current playback id. */
    public long getPlaybackId() { return playbackId; }

    /** Clip time where the current playback started. */
    public float getPlaybackEntryTime() { return playbackEntryTime; }

    /** Currently running secondary-axis clip, if any. */
    public AnimationClip getSecondaryClip() { return overlapClip; }

    /** Secondary clip time. */
    public float getSecondaryTime() { return overlapTime; }

    /** When secondary is single-axis, which side it belongs to. */
    public class_1306 getSecondaryArm() { return overlapArm; }

    public float getTuningFactor(float partialTicks, class_1306 arm) {
        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        boolean overlapAffectsArm = clipAffectsArm(overlapClip, overlapArm, overlapRenderTime, arm);

        // The overlap clip decides only when the primary clip does not visibly drive this arm.
        if (overlapAffectsArm && !primaryVisiblyAffectsArm(arm, overlapAffectsArm)) {
            boolean v2 = overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime);
            if (v2) return 0f;
            boolean noTune = overlapClip.hasEffectAny("disable_tuning") && overlapClip.isEffectActive("disable_tuning", overlapRenderTime);
            return noTune ? 0f : 1f;
        }

        if (currentClip == null) return 1f;
        float currentRenderTime = getInterpolatedPrimaryTime(partialTicks);
        float currentRenderExpressionTime = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
        if (preBlendInActive) {
            currentRenderTime = 0f;
        }

        boolean v2 = currentClip.isEffectActive("use_keyframes_v2", currentRenderTime);
        if (v2) return 0f;

        boolean noTune = currentClip.hasEffectAny("disable_tuning") && isPlaying && currentClip.isEffectActive("disable_tuning", currentRenderTime);
        if (noTune) {
            // A disable on the non-active arm holds only if the clip is dual-handed at this time.
            if (activeArm != null && arm != null && arm != activeArm) {
                boolean dualHandedActive = isDualHandedActive(currentRenderTime);
                if (!dualHandedActive) {
                    noTune = false;
                }
            }
            if (noTune) return 0f;
        }
        if (isPlaying) return 1f;
        if (hasBlendOutRenderInterval()) return 1f;
        return 1f;
    }

    /**
     * Arm tuning factor, with an extra guard for equip clips.
     */
    public float getArmTuningFactor(float partialTicks, class_1306 arm) {
        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        boolean overlapAffectsArm = clipAffectsArm(overlapClip, overlapArm, overlapRenderTime, arm);

        if (overlapAffectsArm && !primaryVisiblyAffectsArm(arm, overlapAffectsArm)) {
            boolean overlapDisableArmTuning = overlapClip.hasEffectAny("disable_arm_tuning")
                    && overlapClip.isEffectActive("disable_arm_tuning", overlapRenderTime);
            // Walk-on-water clips never disable arm tuning, even on the overlap.
            if (isWalkOnWaterClip(overlapClip)) {
                overlapDisableArmTuning = false;
            }
            if (overlapDisableArmTuning) {
                // A compatibility idle fades toward 0 from the captured factor instead of jumping.
                return overlapCompatIdle ? blendSecondaryIdleTuning(partialTicks, arm, 0.0f, false) : 0f;
            }

            // A v2 compatibility idle without a keep rule drops arm tuning to 0.
            if (overlapCompatIdle && overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime)
                    && !isSecondaryArmTuningKeepActive(overlapRenderTime, arm)) {
                return blendSecondaryIdleTuning(partialTicks, arm, 0.0f, false);
            }

            return overlapCompatIdle ? blendSecondaryIdleTuning(partialTicks, arm, 1.0f, false) : 1f;
        }

        if (currentClip == null && armTuningSuppressAlpha <= 0.0001f && prevArmTuningSuppressAlpha <= 0.0001f) {
            return 1f;
        }
        // With no clip the factor is always 1; everything below dereferences currentClip.
        if (currentClip == null) return 1f;

        float keyframeAuthoredRenderTime = getInterpolatedPrimaryTime(partialTicks);
        // An equip clip without an authored compatibility idle keeps full arm tuning while playing
        // or blending out, unless disable_arm_tuning is active.
        if (usesEquipTuning() && !hasAuthoredCompatIdle(arm)
                && (isPlaying || hasBlendOutRenderInterval())
                && !currentClip.isEffectActive("disable_arm_tuning", keyframeAuthoredRenderTime)) {
            return 1f;
        }

        // An equip clip with an authored v2 idle and no keep rule hands over to the global factor.
        if (usesEquipTuning() && hasAuthoredCompatIdle(arm)
                && currentClip.isEffectActive("use_keyframes_v2", keyframeAuthoredRenderTime)
                && !isArmTuningKeepActive(keyframeAuthoredRenderTime)
                && !isCompatKeepTriggerArmTuningActive(keyframeAuthoredRenderTime, arm)) {
            return getGlobalArmTuningFactor(partialTicks, arm);
        }

        float currentRenderTime = getInterpolatedPrimaryTime(partialTicks);
        float currentRenderExpressionTime = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
        if (preBlendInActive) {
            currentRenderTime = 0f;
        }

        boolean keepAT = isArmTuningKeepActive(currentRenderTime);
        boolean v2 = currentClip.isEffectActive("use_keyframes_v2", currentRenderTime);
        boolean keepTriggerAT = isCompatKeepTriggerArmTuningActive(currentRenderTime, arm);
        boolean keepTriggerATDuringBlend = latchedKeepTriggerArmTuning
                && latchedTriggerArm != null
                && arm != null
                && arm == latchedTriggerArm
                && (hasBlendOutRenderInterval() || prevBlendRemaining > 0f);

        boolean disable = currentClip != null && currentClip.hasEffectAny("disable_arm_tuning") && isPlaying
                && currentClip.isEffectActive("disable_arm_tuning", currentRenderTime);
        // Walk-on-water clips never disable arm tuning.
        if (isWalkOnWaterClip(currentClip)) {
            disable = false;
        }
        if (keepAT && !disable) {
            disable = false;
        }

        if (disable) {
            if (activeArm != null && arm != null && arm != activeArm) {
                boolean dualHandedActive = isDualHandedActive(currentRenderTime);
                if (!dualHandedActive) {
                    disable = false;
                }
            }
        }

        // In v2 without keep_arm_tuning, a disable only survives for equip tuning.
        if (v2 && !keepAT) {
            if (!disable || !usesEquipTuning()) {
                disable = false;
            }
        }

        float a = class_3532.method_16439(partialTicks, prevArmTuningSuppressAlpha, armTuningSuppressAlpha);
        a = class_3532.method_15363(a, 0f, 1f);

        boolean dualHandedActive = isDualHandedActive(currentRenderTime);
        // Suppression applies to the non-active arm only when the clip is dual-handed at this
        // time.
        if (!dualHandedActive && activeArm != null && arm != null && arm != activeArm) {
            a = 0f;
        }

        // The trigger arm keeps full tuning: clearing both makes the result 1.
        if (keepTriggerAT) {
            disable = false;
            a = 0f;
        }

        // The latched trigger arm keeps full tuning only while a blend-out or a blend is still
        // running.
        if (keepTriggerATDuringBlend) {
            disable = false;
            a = 0f;
        }

        // Playing eases the suppression in; otherwise the easing is mirrored so the release uses
        // the same curve. Both are clamped so the result stays within 0..1.
        if (isPlaying && currentClip != null) {
            a = class_3532.method_15363(Easing.easeOutBack(a), 0f, 1f);
        } else {
            a = 1f - class_3532.method_15363(Easing.easeOutBack(1f - a), 0f, 1f);
        }

        // A surviving disable wins over any suppression amount.
        if (disable) return 0f;
        // Example: suppression 0.3 leaves a factor of 0.7.
        return 1f - a;
    }

    /**
     * Global arm tuning factor for the given arm.
     */
    public float getGlobalArmTuningFactor(float partialTicks, class_1306 arm) {
        // Any arm other than class_1306.field_6182, including null, reads the right_arm bone.
        String boneName = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        boolean overlapAffectsArm = clipAffectsArm(overlapClip, overlapArm, overlapRenderTime, arm);
        if (overlapAffectsArm && !primaryVisiblyAffectsArm(arm, overlapAffectsArm)) {
            // The idle's global factor drops to 0 only when it has this arm's bone, is v2, and
            // either disables arm tuning or has no keep rule.
            if (overlapCompatIdle && overlapClip.getTracks().containsKey(boneName)
                    && overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime)
                    && (overlapClip.isEffectActive("disable_arm_tuning", overlapRenderTime)
                    || !isSecondaryArmTuningKeepActive(overlapRenderTime, arm))) {
                return blendSecondaryIdleTuning(partialTicks, arm, 0f, true);
            }
            return overlapCompatIdle ? blendSecondaryIdleTuning(partialTicks, arm, 1f, true) : 1f;
        }
        // When currentClip is null, primaryVisiblyAffectsArm returns false, so this short-circuits
        // before currentClip is dereferenced. A bone present only in the variation blend still
        // counts.
        if (!primaryVisiblyAffectsArm(arm, overlapAffectsArm)
                || (!currentClip.getTracks().containsKey(boneName)
                && (variationBlend == null || !variationBlend.tracks().contains(boneName)))) {
            return 1f;
        }
        float time = preBlendInActive ? 0f : getInterpolatedPrimaryTime(partialTicks);
        if (!hasAuthoredCompatIdle(arm)) {
            return 1f;
        }
        float useKeyframesV2 = currentClip.isEffectActive("use_keyframes_v2", time) ? 1f : 0f;
        // A variation blend replaces the on/off flag with a blended v2 weight for the bone.
        if (variationBlend != null) {
            float variationExpressionTime = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
            useKeyframesV2 = v2PoseWeight(variationBlend.sample(boneName, time, variationExpressionTime, partialTicks));
        }
        boolean disableArmTuning = currentClip.isEffectActive("disable_arm_tuning", time);
        if (useKeyframesV2 <= 0f || (!disableArmTuning && (isArmTuningKeepActive(time) || isCompatKeepTriggerArmTuningActive(time, arm)))) {
            return 1f;
        }
        // With a variation blend the weight stays 1 and falls only with blend-out progress.
        float blend = variationBlend != null
                ? (hasBlendOutRenderInterval() ? 1f - getBlendOutProgress(partialTicks) : 1f)
                : getCurrentClipBlendWeight(partialTicks);
        // Example: v2 weight 1 and blend 0.75 give 1 - 0.75 = 0.25.
        return 1f - useKeyframesV2 * class_3532.method_15363(blend, 0f, 1f);
    }

    /** Marks the active clip as an equip clip. */
    public void markCurrentClipAsEquip() {
        // Marking with no clip clears the flag rather than setting it.
        this.currentClipEquipTuning = currentClip != null;
    }

    private boolean usesEquipTuning() {
        return currentClip != null && (currentClipEquipTuning || isEquipClip(currentClip));
    }

    private void captureCompatIdleReference() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        currentCompatIdleArm = activeArm != null
                ? activeArm
                : (client != null && client.field_1724 != null ? client.field_1724.method_6068() : null);
        // Null when there is no client or player, which makes hasAuthoredCompatIdle return false.
        currentCompatIdle = client != null && client.field_1724 != null
                ? CustomAnimationResolver.resolveIdleClip(client, PunchyAnimationManager.getHandForArm(client, currentCompatIdleArm))
                : null;
    }

    private boolean hasAuthoredCompatIdle(class_1306 arm) {
        // && binds tighter than ||, so this returns false when there is no idle, when the idle is
        // not v2 at time 0, or when it keeps arm tuning without also disabling it.
        if (currentCompatIdle == null
                || !currentCompatIdle.isEffectActive("use_keyframes_v2", 0f)
                || currentCompatIdle.isEffectActive("keep_arm_tuning", 0f)
                && !currentCompatIdle.isEffectActive("disable_arm_tuning", 0f)) {
            return false;
        }
        String boneName = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        // The idle must have a track for the bone and either belong to this arm or be dual-handed.
        return currentCompatIdle.getTracks().containsKey(boneName)
                && (arm == currentCompatIdleArm || isDualHandedActive(currentCompatIdle, 0f));
    }

    private float blendSecondaryIdleTuning(float partialTicks, class_1306 arm, float activeValue, boolean global) {
        String boneName = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        // The blend-out snapshot is used only while the primary has stopped but is still blending
        // out and has a captured sample for this bone.
        boolean blendOutFromAuthored = !isPlaying
                && currentClip != null
                && hasBlendOutRenderInterval()
                && blendFrom.containsKey(boneName);
        Map<class_1306, Float> from = blendOutFromAuthored
                ? (global ? blendOutGlobalTuningFrom : blendOutArmTuningFrom)
                : (global ? overlapGlobalTuningFrom : overlapArmTuningFrom);
        float amount = blendOutFromAuthored
                ? class_3532.method_15363(getBlendOutProgress(partialTicks), 0f, 1f)
                : getSecondaryCompatIdleBlendWeight(partialTicks);
        // Interpolates from the captured factor, or 1 when none was captured, toward activeValue.
        return class_3532.method_16439(amount,
                from.getOrDefault(arm, 1f),
                activeValue);
    }

    /**
     * Tuning value a secondary idle fades from: the blend-out snapshot while the primary clip
     * is returning, otherwise the live tuning factor.
     */
    private float secondaryTuningSource(class_1306 arm, boolean global) {
        String boneName = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        // Must match the condition in blendSecondaryIdleTuning so both read the same snapshot.
        if (!isPlaying && currentClip != null && hasBlendOutRenderInterval() && blendFrom.containsKey(boneName)) {
            return (global ? blendOutGlobalTuningFrom : blendOutArmTuningFrom).getOrDefault(arm, 1f);
        }
        // partialTicks of 1 evaluates at the current tick's values.
        return global ? getGlobalArmTuningFactor(1f, arm) : getArmTuningFactor(1f, arm);
    }

    /**
     * Snapshot the resolved primary tuning for both arms at the start of the blend-out interval.
     */
    private void captureBlendOutTuning() {
        // Values are read at partialTicks 1, so this must run while the primary state still
        // describes the clip being left.
        float leftArm = getArmTuningFactor(1f, class_1306.field_6182);
        float rightArm = getArmTuningFactor(1f, class_1306.field_6183);
        float leftGlobal = getGlobalArmTuningFactor(1f, class_1306.field_6182);
        float rightGlobal = getGlobalArmTuningFactor(1f, class_1306.field_6183);
        blendOutArmTuningFrom.put(class_1306.field_6182, leftArm);
        blendOutArmTuningFrom.put(class_1306.field_6183, rightArm);
        blendOutGlobalTuningFrom.put(class_1306.field_6182, leftGlobal);
        blendOutGlobalTuningFrom.put(class_1306.field_6183, rightGlobal);
    }

    private float v2PoseWeight(Sample sample) {
        if (sample == null) {
            return 0f;
        }
        SampleBlend blend = sample.renderedBlend;
        if (blend != null) {
            // Weights nest recursively: from v2 (1), to non-v2 (0), weight 0.25 gives 0.25.
            return class_3532.method_16439(blend.weight(), v2PoseWeight(blend.from()), v2PoseWeight(blend.to()));
        }
        return sample.rotEulerV2 != null ? 1f : 0f;
    }

    /** Keep-arm-tuning check for the secondary clip: authored effect or client compatibility profiles. */
    private boolean isSecondaryArmTuningKeepActive(float time, class_1306 arm) {
        if (overlapClip.isEffectActive("keep_arm_tuning", time)) {
            return true;
        }
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return false;
        }
        if (hasCompatKeepArmTuning(client.field_1724, overlapArm)) {
            return true;
        }
        // A dual-handed secondary also honours keep rules from the opposite arm.
        if (isSecondaryDualHandedActive(time)) {
            class_1306 oppositeArm = overlapArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
            if (hasCompatKeepArmTuning(client.field_1724, oppositeArm)) {
                return true;
            }
        }
        ToolTuning.Profile profile = resolveCompatProfileForArm(client.field_1724, arm);
        // A trigger-arm profile keeps tuning only on the overlap clip's own arm.
        return arm == overlapArm
                && profile != null
                && Boolean.TRUE.equals(profile.keepTriggerArmTuning);
    }

    private float getInterpolatedPrimaryTime(float partialTicks) {
        float time = class_3532.method_16439(partialTicks, prevTime, currentTime);
        // Only looping or force-looped clips wrap a negative time; others return it unchanged.
        // Java % keeps the dividend's sign, hence the correction: length 2, time -0.5 gives -0.5 %
        // 2 = -0.5, plus 2 = 1.5.
        if (time >= 0f || currentClip == null || !(currentClip.isLoop() || forceLoop)) {
            return time;
        }
        float len = currentClip.getLength();
        // A zero or negative length is returned raw; a float modulo by zero would give NaN.
        if (len <= 0f) {
            return time;
        }
        time = time % len;
        return time < 0f ? time + len : time;
    }

    private boolean clipAffectsArm(AnimationClip clip, class_1306 clipArm, float time, class_1306 arm) {
        if (clip == null) return false;
        // A null arm is treated as affected by any clip.
        if (arm == null) return true;
        // A clip bound to the other arm reaches this arm only while dual-handed.
        if (clipArm != null && clipArm != arm) {
            return isDualHandedActive(clip, time);
        }
        return true;
    }

    /**
     * Return whether the primary clip is expected to drive the requested arm.
     */
    private boolean primaryVisiblyAffectsArm(class_1306 arm, boolean overlapAffectsArm) {
        if (currentClip == null) return false;
        // An arm pending clear or skip is never driven by the primary clip, whatever else holds.
        if (arm != null && (pendingClearArm == arm || pendingSkipArm == arm || forcedSkipArm == arm)) {
            return false;
        }
        if (isPlaying) {
            return clipAffectsArm(currentClip, activeArm, currentTime, arm);
        }
        // During blend-out a compatibility idle overlap on the arm takes over; an arm filter
        // limits the blend to one arm; equip clips are not treated as driving the arm.
        if (blendRemaining > 0f) {
            if (overlapAffectsArm && overlapCompatIdle) {
                return false;
            }
            if (blendArmFilter && blendArm != null) {
                return arm == null || blendArm == arm;
            }
            return !isEquipClip(currentClip);
        }
        return false;
    }

    /**
     * Whether pendulum motion is disabled for the arm at the current render time.
     */
    public boolean isPendulumDisabled(float partialTicks, class_1306 arm) {
        // Pendulum effects apply only while the clip is playing.
        if (currentClip == null || !isPlaying) return false;
        float renderTime = class_3532.method_16439(partialTicks, prevTime, currentTime);
        if (preBlendInActive) {
            renderTime = 0f;
        }

        if (currentClip.isEffectActive("use_keyframes_v2", renderTime)) {
            // v2 disables pendulum for the active arm, or for every arm when no arm is active or
            // the clip is dual-handed.
            return activeArm == null || arm == null || arm == activeArm || isDualHandedActive(renderTime);
        }

        boolean disable = (currentClip.hasEffectAny("disable_pendulum") && currentClip.isEffectActive("disable_pendulum", renderTime))
                || (currentClip.hasEffectAny("disable_pendulum_physics") && currentClip.isEffectActive("disable_pendulum_physics", renderTime));
        if (disable) {
            if (activeArm != null && arm != null && arm != activeArm) {
                boolean dualHandedActive = isDualHandedActive(renderTime);
                if (!dualHandedActive) {
                    disable = false;
                }
            }
        }
        return disable;
    }

    /**
     * Pendulum influence, reduced by the clip's blend weight while pendulum effects are active.
     */
    public float getPendulumInfluence(float partialTicks, class_1306 arm) {
        if (currentClip == null) return 1f;
        float blend = getCurrentClipBlendWeight(partialTicks);
        // A non-positive blend weight leaves the pendulum at full influence.
        if (blend <= 0f) return 1f;

        float renderTime = class_3532.method_16439(partialTicks, prevTime, currentTime);
        if (preBlendInActive) {
            renderTime = 0f;
        }
        boolean disable = (currentClip.hasEffectAny("disable_pendulum") && currentClip.isEffectActive("disable_pendulum", renderTime))
                || (currentClip.hasEffectAny("disable_pendulum_physics") && currentClip.isEffectActive("disable_pendulum_physics", renderTime));
        if (disable) {
            if (activeArm != null && arm != null && arm != activeArm && !isDualHandedActive(renderTime)) {
                disable = false;
            }
        }
        // Example: blend 0.8 leaves 0.2 influence while the effect is active.
        return disable ? (1f - blend) : 1f;
    }

    private record SampleBlend(Sample from, Sample to, float weight) {}
}
