package punchy.client.animation;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {
    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);
    private AnimationClip overlayArmMaskClip;
    private long overlayArmMaskPlaybackId;
    private PoseHandler overlayForeground;
    private boolean overlayLeftBlocked;
    private boolean overlayRightBlocked;
    private final OverlayArmWeight overlayLeftWeight = new OverlayArmWeight();
    private final OverlayArmWeight overlayRightWeight = new OverlayArmWeight();
    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private long playbackId;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private boolean hideOffhandAfterNaturalFinishLatched;
    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;
    private final Map<String, Sample> blendFrom = new HashMap<>();
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private class_1306 nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0F;
    private class_1306 activeArm;
    private class_1306 blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = 0.28F;
    private float blendInDuration = 0.2F;
    private boolean blendInRealTime;
    private boolean smoothBlendOut;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0F;
    private float timelineSpeedScale = 1.0F;
    private AnimationClip currentCompatIdle;
    private class_1306 currentCompatIdleArm;
    private boolean holdOnLastFrame;
    private class_1306 nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    private boolean frozen;
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    private boolean ignoreDualHanded;
    private boolean suppressArmTracks;
    private boolean paused;
    private class_1306 pendingOverlapSourceArm;
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0F;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private class_1306 overlapArm;
    private boolean overlapPaused;
    private boolean overlapCompatIdle;
    private boolean overlapDualHandedSuppressed;
    private boolean secondaryClipPinned;
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private final Map<class_1306, Float> overlapArmTuningFrom = new EnumMap<>(class_1306.class);
    private final Map<class_1306, Float> overlapGlobalTuningFrom = new EnumMap<>(class_1306.class);
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2F;
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private class_1306 latchedTriggerArm;

    public void setForcedSkipArmForNextPlay(class_1306 arm) {
        this.nextForcedSkipArm = arm;
        // The separate flag lets an explicit null arm count as a request.
        this.nextForcedSkipArmSet = true;
    }

    public void requestBlendInArm(class_1306 arm) {
        // This only applies while a primary clip is playing. Both remaining values restart at 0.2,
        // so the arm blends in from the start without a jump.
        if (arm == null || this.currentClip == null || !this.isPlaying) {
            return;
        }

        setArmBlendRemaining(arm, 0.2F);
        setArmBlendPrevRemaining(arm, 0.2F);
    }

    public void setSuppressArmTracks(boolean suppressArmTracks) {
        this.suppressArmTracks = suppressArmTracks;
    }

    public void setSecondaryClip(AnimationClip clip, class_1306 arm, float speed) {
        setSecondaryClipAtTime(clip, arm, speed, 0.0F);
    }

    public void setSecondaryClipAtTime(AnimationClip clip, class_1306 arm, float speed, float startTime) {
        if (clip == null || arm == null) {
            clearSecondaryClip();
            return;
        }
        this.overlapClip = clip;
        this.overlapArm = arm;
        // Speed is floored at 0.01 so a zero or negative value cannot stall the secondary
        // timeline.
        float safeSpeed = Math.max(0.01F, speed);
        float safeStartTime = class_3532.method_15363(startTime, 0.0F, clip.getLength());
        // Starting on a dual-handed frame drops the hide-offhand latch.
        if (isDualHandedActive(clip, safeStartTime)) {
            this.hideOffhandAfterNaturalFinishLatched = false;
        }
        // Time and previous time are equal, so the first interpolated frame shows the start pose
        // rather than sweeping from an old time.
        this.overlapTime = safeStartTime;
        this.overlapPrevTime = safeStartTime;
        this.overlapSpeedMultiplier = safeSpeed;
        this.overlapBlendRemaining = 0.0F;
        this.overlapPrevBlendRemaining = 0.0F;
        this.overlapPaused = false;
        this.overlapCompatIdle = false;
        this.overlapDualHandedSuppressed = false;
        this.overlapCustomFlags = null;
        this.overlapBlendFrom.clear();
        this.overlapArmTuningFrom.clear();
        this.overlapGlobalTuningFrom.clear();
        this.overlapBlendInRemaining = 0.0F;
        this.overlapPrevBlendInRemaining = 0.0F;
        this.overlapBlendInDuration = 0.2F;
        debugCompatIdle("setSecondary",
                "clip=" + clipName(clip) + " arm=" + arm + " start=" + safeStartTime
                        + " compat=" + this.overlapCompatIdle);
    }

    public void setSecondaryClipPinned(boolean pinned) {
        this.secondaryClipPinned = pinned;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, class_1306 arm, float speed, float startTime) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speed, startTime, false, 0.2F);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(
            AnimationClip clip,
            class_1306 arm,
            float speed,
            float startTime,
            boolean armPoseOnlyBlend) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speed, startTime, armPoseOnlyBlend, 0.2F);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(
            AnimationClip clip,
            class_1306 arm,
            float speed,
            float startTime,
            boolean armPoseOnlyBlend,
            float blendDuration) {
        // The four tuning values are read before setSecondaryClipAtTime runs, because that call
        // clears overlapArmTuningFrom and overlapGlobalTuningFrom and resets the rest of the
        // overlap state.
        float leftArmTuningFrom = secondaryTuningSource(class_1306.field_6182, false);
        float rightArmTuningFrom = secondaryTuningSource(class_1306.field_6183, false);
        float leftGlobalTuningFrom = secondaryTuningSource(class_1306.field_6182, true);
        float rightGlobalTuningFrom = secondaryTuningSource(class_1306.field_6183, true);
        setSecondaryClipAtTime(clip, arm, speed, startTime);
        if (clip == null || arm == null) {
            return;
        }
        // Samples are captured after the reset, so overlapBlendFrom starts empty. Tuning start
        // values and a blend-in are set up only when at least one sample was captured; otherwise
        // the secondary clip shows at full weight at once.
        captureVisibleSamplesForTargetClip(overlapBlendFrom, arm, clip, armPoseOnlyBlend);
        if (!overlapBlendFrom.isEmpty()) {
            overlapArmTuningFrom.put(class_1306.field_6182, leftArmTuningFrom);
            overlapArmTuningFrom.put(class_1306.field_6183, rightArmTuningFrom);
            overlapGlobalTuningFrom.put(class_1306.field_6182, leftGlobalTuningFrom);
            overlapGlobalTuningFrom.put(class_1306.field_6183, rightGlobalTuningFrom);
            // Floored at 0.0001 so the blend-in division never divides by zero; a zero or negative
            // request becomes an almost instant blend. Remaining and previous remaining both start
            // at the full duration, so the first interpolated frame has progress 0 instead of
            // jumping.
            float duration = Math.max(0.0001F, blendDuration);
            overlapBlendInDuration = duration;
            overlapBlendInRemaining = duration;
            overlapPrevBlendInRemaining = duration;
        } else {
            overlapBlendInDuration = 0.2F;
        }
        debugCompatIdle("setSecondaryBlendFromCurrent",
                "clip=" + clipName(clip) + " arm=" + arm
                        + " armOnly=" + armPoseOnlyBlend
                        + " blendFromSize=" + overlapBlendFrom.size());
    }

    public void clearSecondaryClipWithBlendOut() {
        // With no clip or arm there is nothing to fade, so it clears at once.
        if (overlapClip == null || overlapArm == null) {
            clearSecondaryClip();
            return;
        }
        // The clip is kept but paused, with previous time pinned to current, so the pose holds
        // still while overlapBlendRemaining counts down from 0.28. Any blend-in in progress is
        // cancelled.
        overlapPaused = true;
        overlapPrevTime = overlapTime;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0F;
        overlapPrevBlendInRemaining = 0.0F;
        overlapBlendInDuration = 0.2F;
        overlapPrevBlendRemaining = 0.28F;
        overlapBlendRemaining = 0.28F;
        debugCompatIdle("clearSecondaryBlendOut",
                "clip=" + clipName(overlapClip)
                        + " arm=" + overlapArm
                        + " compat=" + overlapCompatIdle);
    }

    public void setSecondaryPaused(boolean paused) {
        this.overlapPaused = paused;
    }

    public void setSecondaryCompatIdle(boolean compatIdle) {
        // Compat idle holds only while a secondary clip and arm exist; asking for it without them
        // leaves it false.
        this.overlapCompatIdle = compatIdle
                && overlapClip != null
                && overlapArm != null;
        if (overlapCompatIdle
                && !isPlaying
                && currentClip != null
                && hasBlendOutRenderInterval()) {
            // Bones still blending out of the primary clip are left to that blend-out.
            overlapBlendFrom.keySet().removeIf(blendFrom::containsKey);
            // If every captured bone went to the primary blend-out, the blend-in timer is zeroed
            // so it adds nothing of its own.
            if (overlapBlendFrom.isEmpty()) {
                overlapBlendInRemaining = 0.0F;
                overlapPrevBlendInRemaining = 0.0F;
            }
        }
        debugCompatIdle("setCompatIdle",
                "clip=" + clipName(overlapClip)
                        + " arm=" + overlapArm
                        + " compat=" + overlapCompatIdle);
    }

    public boolean isSecondaryCompatIdle() {
        return overlapCompatIdle && overlapClip != null && overlapArm != null;
    }

    /**
     * Order matters: primary ownership wins first, then the primary blend-out, then the
     * secondary's own blend-in. With no blend-in running the weight is 1.
     */
    public float getSecondaryCompatIdleBlendWeight(float partialTicks) {
        if (!isSecondaryCompatIdle()) return 0.0F;
        // compat-idle은 primary pose가 해당 arm/본을 실제로 보여주지 않을 때만 secondary가 단독 소유한다.
        if (isPlaying && currentClip != null) {
            boolean primaryDualPose = isDualHandedActive(getInterpolatedPrimaryTime(partialTicks));
            // Primary owns compat idle only when it has a track for every bone of the secondary
            // clip and, unless its pose is dual-handed or it has no active arm, each bone belongs
            // to the active arm. allMatch is true on an empty track set, so a secondary clip with
            // no tracks gets weight 0 while the primary plays.
            boolean primaryPoseOwnsCompatIdle = overlapClip.getTracks().keySet().stream().allMatch(boneName ->
                    currentClip.getTracks().containsKey(boneName)
                            && (primaryDualPose || activeArm == null
                            || isBoneForArm(boneName, activeArm))
            );
            if (primaryPoseOwnsCompatIdle) return 0.0F;
        }
        // While the primary blends out and shares a bone with blendFrom, the secondary rises with
        // blend-out progress so the two poses crossfade.
        if (!isPlaying && currentClip != null
                && hasBlendOutRenderInterval()
                && overlapClip.getTracks().keySet().stream().anyMatch(blendFrom::containsKey)) {
            return getBlendOutProgress(partialTicks);
        }
        if (overlapBlendInRemaining <= 0.0F) return 1.0F;
        float remaining = class_3532.method_16439(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
        // For example, 0.05 remaining of 0.2 gives linear progress 0.75 before easing.
        float linearProgress = 1.0F - remaining / Math.max(0.0001F, overlapBlendInDuration);
        return class_3532.method_15363(applyBlendInEasing(linearProgress), 0.0F, 1.0F);
    }

    public void clearSecondaryClip() {
        debugCompatIdle("clearSecondary",
                "clip=" + clipName(overlapClip)
                        + " arm=" + overlapArm
                        + " compat=" + overlapCompatIdle);
        this.overlapClip = null;
        this.overlapArmTuningFrom.clear();
        this.overlapGlobalTuningFrom.clear();
        this.secondaryClipPinned = false;
        this.overlapTime = 0.0F;
        this.overlapPrevTime = 0.0F;
        this.overlapSpeedMultiplier = 1.0F;
        this.overlapBlendRemaining = 0.0F;
        this.overlapPrevBlendRemaining = 0.0F;
        this.overlapArm = null;
        this.overlapPaused = false;
        this.overlapCompatIdle = false;
        this.overlapDualHandedSuppressed = false;
        this.overlapBlendFrom.clear();
        this.overlapBlendInRemaining = 0.0F;
        this.overlapPrevBlendInRemaining = 0.0F;
        this.overlapBlendInDuration = 0.2F;
        this.pendingOverlapSourceArm = null;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.overlapCustomFlags = null;
    }

    /**
     * A pinned secondary clip survives primary interruptions such as resetImmediate.
     */
    private void clearSecondaryClipForPrimaryInterrupt() {
        if (!secondaryClipPinned) {
            clearSecondaryClip();
        }
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        // Freezing rewinds both timelines to 0; unfreezing does not restore the old time.
        if (frozen) {
            currentTime = 0.0F;
            prevTime = 0.0F;
            expressionTime = 0.0F;
            prevExpressionTime = 0.0F;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isBlendOutActive() {
        return hasBlendOutRenderInterval();
    }

    public float getBlendOutProgress(float partialTicks) {
        if (!hasBlendOutRenderInterval()) return 1.0F;
        float interpolatedBlendRemaining = class_3532.method_16439(partialTicks, prevBlendRemaining, blendRemaining);
        // For example, 0.07 remaining of 0.28 gives linear progress 0.75 before easing.
        float linearProgress = 1.0F - interpolatedBlendRemaining / Math.max(0.0001F, blendOutDuration);
        return class_3532.method_15363(applyBlendOutEasing(linearProgress), 0.0F, 1.0F);
    }

    /**
     * Weight is the blend-in factor, applied only while playing, times the remaining blend-out
     * share. For example, 0.5 × (1 − 0.25) = 0.375.
     */
    public float getCurrentClipBlendWeight(float partialTicks) {
        if (currentClip == null || (!isPlaying && !hasBlendOutRenderInterval())) return 0.0F;
        float weight = 1.0F;
        if (isPlaying && hasBlendInRenderInterval()) {
            float interpolatedBlendInRemaining = class_3532.method_16439(partialTicks, prevBlendInRemaining, blendInRemaining);
            float linearProgress = 1.0F - interpolatedBlendInRemaining / Math.max(0.0001F, blendInDuration);
            weight *= class_3532.method_15363(applyBlendInEasing(linearProgress), 0.0F, 1.0F);
        }
        if (hasBlendOutRenderInterval()) {
            weight *= 1.0F - getBlendOutProgress(partialTicks);
        }
        return class_3532.method_15363(weight, 0.0F, 1.0F);
    }

    /**
     * Blend-out counts as visible while time remains. With smoothBlendOut it also counts for one
     * more interval after reaching zero while the previous value is still positive, so
     * interpolation can reach the end of the blend.
     */
    private boolean hasBlendOutRenderInterval() {
        return blendRemaining > 0.0F || (smoothBlendOut && prevBlendRemaining > 0.0F);
    }

    private float applyBlendOutEasing(float t) {
        return smoothBlendOut
                ? Easing.smoothStep(class_3532.method_15363(t, 0.0F, 1.0F))
                : Easing.easeOutBack(t);
    }

    /**
     * The same extra interval applies to blend-in when blendInRealTime is set.
     */
    private boolean hasBlendInRenderInterval() {
        return blendInRemaining > 0.0F || (blendInRealTime && prevBlendInRemaining > 0.0F);
    }

    public void setRebaseSourceArmForNextPlay(class_1306 arm) {
        this.nextRebaseSourceArm = arm;
    }

    public void setRebaseUseBothArmsForNextPlay(boolean useBothArms) {
        this.nextRebaseUseBothArms = useBothArms;
    }

    public boolean isRebaseReturnToOriginActive() {
        return rebaseActive && rebaseReturnToOrigin;
    }

    public float getRebaseReturnToOriginProgress(float partialTicks) {
        if (!rebaseActive || !rebaseReturnToOrigin || currentClip == null) {
            return 0.0F;
        }

        float interpolated = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
        return resolveRebaseReturnProgress(currentClip, interpolated);
    }

    public void resetImmediate() {
        // stop() runs first, then the primary and blend state is cleared. The secondary clip is
        // cleared only when not pinned.
        stop();
        currentClip = null;
        currentCompatIdle = null;
        currentCompatIdleArm = null;
        blendRemaining = 0.0F;
        prevBlendRemaining = 0.0F;
        blendInRemaining = 0.0F;
        prevBlendInRemaining = 0.0F;
        blendFrom.clear();
        blendInFrom.clear();
        blendInFromActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = 0.0F;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0F;
        blendInPrevTime = 0.0F;
        blendInSpeedMultiplier = 1.0F;
        clearSecondaryClipForPrimaryInterrupt();
        this.pendingOverlapSourceArm = null;
    }

    public void setSwapTranslationYZ(boolean swapTranslationYZ) {
        this.swapTranslationYZ = swapTranslationYZ;
    }

    public void setJavaBlock(boolean javaBlock) {
        this.javaBlock = javaBlock;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public void setLooping(boolean looping) {
        this.forceLoop = looping;
        // The loop flag is recomputed from the current clip and is false without one.
        // stopAfterCurrent or holdOnLastFrame override both the clip's own looping and the forced
        // loop.
        variationLoopPolicy.looping = currentClip != null &&
                ((currentClip.isLoop() || looping) && !this.stopAfterCurrent && !this.holdOnLastFrame);
    }

    public void setSpeedMultiplier(float multiplier) {
        this.speedMultiplier = Math.max(0.01F, multiplier);
    }

    public void setTimelineSpeedScale(float scale) {
        this.timelineSpeedScale = Math.max(0.01F, scale);
    }

    public void setIgnoreDualHanded(boolean ignore) {
        this.ignoreDualHanded = ignore;
    }

    /**
     * Weights snap to the new targets only when no mask existed yet, so the first call does not
     * fade in from a stale value. Later calls fade over transitionSeconds. Blocked arms snap to 0
     * instead of fading.
     */
    public void setOverlayArmTargets(boolean left, boolean right, boolean leftBlocked, boolean rightBlocked,
            float transitionSeconds, PoseHandler foreground) {
        if (overlayArmMaskClip == null) {
            overlayRightWeight.reset(right && !rightBlocked ? 1.0F : 0.0F);
            overlayLeftWeight.reset(left && !leftBlocked ? 1.0F : 0.0F);
        }
        // The mask is tied to this clip and playback id. hasOverlayArmMask turns false once either
        // changes, so a new play drops the mask without an explicit clear.
        overlayArmMaskClip = currentClip;
        overlayArmMaskPlaybackId = playbackId;
        // Storing null for self keeps a handler from checking its own ownership as foreground.
        overlayForeground = foreground == this ? null : foreground;
        overlayLeftBlocked = leftBlocked;
        overlayRightBlocked = rightBlocked;
        if (leftBlocked) overlayLeftWeight.reset(0.0F);
        if (rightBlocked) overlayRightWeight.reset(0.0F);
        overlayRightWeight.target(right && !rightBlocked ? 1.0F : 0.0F, transitionSeconds);
        overlayLeftWeight.target(left && !leftBlocked ? 1.0F : 0.0F, transitionSeconds);
    }

    public boolean hasOverlayArmMask() {
        return currentClip != null && currentClip == overlayArmMaskClip && playbackId == overlayArmMaskPlaybackId;
    }

    public float getOverlayArmInfluence(class_1306 arm, float partialTicks) {
        if (!hasOverlayArmMask() || arm == null) return 1.0F;
        if (isOverlayArmBlocked(arm, partialTicks)) return 0.0F;
        return (arm == class_1306.field_6182 ? overlayLeftWeight : overlayRightWeight)
                .sample(class_3532.method_15363(partialTicks, 0.0F, 1.0F));
    }

    /**
     * Retargets each weight to its current value with zero transition, stopping any fade where it
     * stands.
     */
    public void freezeOverlayArmTargets() {
        overlayLeftWeight.target(overlayLeftWeight.current, 0.0F);
        overlayRightWeight.target(overlayRightWeight.current, 0.0F);
    }

    /**
     * An arm is blocked when flagged, or when the foreground handler is playing a primary pose on
     * it.
     */
    private boolean isOverlayArmBlocked(class_1306 arm, float partialTicks) {
        boolean blocked = arm == class_1306.field_6182 ? overlayLeftBlocked : overlayRightBlocked;
        if (blocked) return true;
        return overlayForeground != null
                && overlayForeground.isPlaying()
                && overlayForeground.resolveArmPoseOwnership(arm, partialTicks).layer() == ArmPoseLayer.PRIMARY;
    }

    private void clearOverlayArmMask() {
        overlayArmMaskClip = null;
        overlayForeground = null;
        overlayRightBlocked = false;
        overlayLeftBlocked = false;
        // Back to 1, matching the influence reported when there is no mask.
        overlayLeftWeight.reset(1.0F);
        overlayRightWeight.reset(1.0F);
    }

    public boolean isCurrentDualHandedActive() {
        if (!isPlaying || currentClip == null) {
            return false;
        }
        return isDualHandedActive(currentTime);
    }

    public boolean isDualHandedPoseActive(float partialTicks) {
        // With a mask, a dual-handed pose means both arms are owned. Otherwise the primary clip is
        // checked first, then the secondary.
        if (hasOverlayArmMask()) {
            return isArmPoseActive(class_1306.field_6182, partialTicks)
                    && isArmPoseActive(class_1306.field_6183, partialTicks);
        }
        float time = class_3532.method_16439(partialTicks, prevTime, currentTime);
        if (currentClip != null && (isPlaying || hasBlendOutRenderInterval())
                && isDualHandedActive(currentClip, time)) {
            return true;
        }
        float overlayTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        return overlapClip != null
                && overlapArm != null
                && isSecondaryDualHandedActive(overlayTime);
    }

    public boolean isArmPoseActive(class_1306 arm, float partialTicks) {
        return resolveArmPoseOwnership(arm, partialTicks).ownsArm();
    }

    /**
     * Primary is checked before secondary. With an overlay mask, ownership follows the overlay
     * influence above 0.0001. Otherwise a playing clip owns only the active arm or both arms on a
     * dual-handed frame. During blend-out, blendArm also counts when blendArmFilter is set. A
     * dual-handed frame owns an arm even without tracks for it.
     */
    public ArmPoseOwnership resolveArmPoseOwnership(class_1306 arm, float partialTicks) {
        if (arm == null) return ArmPoseOwnership.NONE;

        float time = class_3532.method_16439(partialTicks, prevTime, currentTime);
        if (currentClip != null && (isPlaying || hasBlendOutRenderInterval())) {
            if (hasOverlayArmMask()) {
                boolean armVisible = (isPlaying || getCurrentClipBlendWeight(partialTicks) > 0.0001F)
                        && getOverlayArmInfluence(arm, partialTicks) > 0.0001F
                        && clipHasTracksForArm(currentClip, arm);
                boolean dualHanded = getOverlayArmInfluence(class_1306.field_6182, partialTicks) > 0.0001F
                        && getOverlayArmInfluence(class_1306.field_6183, partialTicks) > 0.0001F;
                return armVisible ? new ArmPoseOwnership(ArmPoseLayer.PRIMARY, true, dualHanded) : ArmPoseOwnership.NONE;
            }

            boolean dualHanded = isDualHandedActive(currentClip, time);
            boolean officialOwner = isPlaying
                    ? dualHanded || activeArm == arm
                    : dualHanded
                    || activeArm == arm
                    || (blendArmFilter && blendArm == arm);
            if (officialOwner && (dualHanded || clipHasTracksForArm(currentClip, arm))) {
                return new ArmPoseOwnership(ArmPoseLayer.PRIMARY, true, dualHanded);
            }
        }

        float overlayTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        if (overlapClip != null && overlapArm != null) {
            boolean dualHanded = isSecondaryDualHandedActive(overlayTime);
            boolean secondaryOwnsArm = dualHanded || overlapArm == arm;
            // The secondary clip owns its own arm only if it has tracks for it, or both arms on a
            // dual-handed frame.
            if (secondaryOwnsArm && (dualHanded || clipHasTracksForArm(overlapClip, arm))) {
                return new ArmPoseOwnership(ArmPoseLayer.SECONDARY, true, dualHanded);
            }
        }

        return ArmPoseOwnership.NONE;
    }

    private boolean clipHasTracksForArm(AnimationClip clip, class_1306 arm) {
        if (clip == null || arm == null) return false;
        for (String boneName : clip.getTracks().keySet()) {
            if (isBoneForArm(boneName, arm)) return true;
        }
        return false;
    }

    public enum ArmPoseLayer {
        NONE,
        PRIMARY,
        SECONDARY
    }

    public record ArmPoseOwnership(ArmPoseLayer layer, boolean ownsArm, boolean dualHanded) {
        private static final ArmPoseOwnership NONE = new ArmPoseOwnership(ArmPoseLayer.NONE, false, false);

    }

}
