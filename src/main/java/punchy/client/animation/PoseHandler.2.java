package punchy.client.animation;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.state.MovementStateMachine;

public class PoseHandler {
    /**
     * With the default of 1.7, a rebase reaches the clip's own pose once 1/1.7 (about 59%) of the
     * time left after the start point has passed.
     */
    private static final float DEFAULT_REBASE_RETURN_SPEED_MULTIPLIER = 1.7f;
    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }

    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);
    private float variationLoopPreviousTimeOffset = 0.0f;
    private float variationLoopPreviousExpressionOffset = 0.0f;

    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private long playbackId;
    private float playbackEntryTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private boolean currentClipFinishedNaturally;
    private AnimationClip hideOffhandAfterNaturalFinishTarget;
    private boolean hideOffhandAfterNaturalFinishForCurrentClip;
    private boolean hideOffhandAfterNaturalFinishLatched;
    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;
    private final Map<String, Sample> blendFrom = new HashMap<>();
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = DEFAULT_REBASE_RETURN_SPEED_MULTIPLIER;
    private Float nextRebaseReturnSpeedMultiplier;
    private class_1306 nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;
    private TimelineCrossfade<Sample> variationBlend;
    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private class_1306 blendArm;
    private boolean blendArmFilter;
    private float blendInDuration = 0.2f;
    private boolean blendInRealTime;
    private boolean nextBlendInRealTime;
    private boolean smoothBlendOut;
    private class_1306 withdrawingArm;
    private Float smoothBlendOutOnFinish;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    private Float nextBlendInDuration;
    private BlendInEasing nextBlendInEasing;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    private boolean preBlendInActive;
    private boolean currentClipEquipTuning;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;
    private class_1306 pendingClearArm;
    private int pendingClearArmTick = -1;
    private class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private class_1306 forcedSkipArm;
    private class_1306 nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    private int tickCounter;
    private boolean paused;
    private class_1306 pendingOverlapSourceArm;
    private AnimationClip overlapClip;
    private float overlapTime;
    private class_1306 overlapArm;
    private boolean overlapCompatIdle;
    private boolean secondaryClipPinned;

    /**
     * Starts a clip at startTime, offsetting its pose so it begins from what the other handler
     * shows, then eases back to the clip's own pose. With a null source or this handler as the
     * source, it falls through to the same-handler variant.
     */
    public void playAtTimeRebasedFromHandlerReturnToOrigin(PoseHandler sourceHandler, AnimationClip clip, float speedMultiplier,
                                                           boolean holdOnLastFrame, float startTime) {
        if (sourceHandler == null || sourceHandler == this) {
            playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, holdOnLastFrame, startTime);
            return;
        }

        // These are snapshots of the source's state, taken before anything changes, so every bone
        // below samples one consistent moment.
        AnimationClip previousClip = sourceHandler.currentClip;
        Map<String, Sample> previousRebaseFrom = new HashMap<>(sourceHandler.rebaseFrom);
        Map<String, Sample> previousRebaseOrigin = new HashMap<>(sourceHandler.rebaseOrigin);
        boolean previousRebaseActive = sourceHandler.rebaseActive;
        boolean previousRebaseReturnToOrigin = sourceHandler.rebaseReturnToOrigin;
        float previousRebaseStartTime = sourceHandler.rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = sourceHandler.rebaseReturnSpeedMultiplier;
        class_1306 previousArm = sourceHandler.clipArmFilter ? sourceHandler.clipArm : sourceHandler.activeArm;
        float previousTime = sourceHandler.currentTime;
        float previousExpressionTime = sourceHandler.expressionTime;
        // A clip still inside its blend-out render interval counts as visible, even when it is no
        // longer playing.
        boolean previousActive = previousClip != null
            && (sourceHandler.isPlaying || sourceHandler.hasBlendOutRenderInterval());

        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        // The rebase state is rebuilt from nothing after playAtTime, so no offsets carry over from
        // an earlier clip.
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        // A pending multiplier is used once, with a floor of 0.01 so the return never stalls. It
        // is then cleared and later calls use the default.
        rebaseReturnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
            ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
            : DEFAULT_REBASE_RETURN_SPEED_MULTIPLIER;
        nextRebaseReturnSpeedMultiplier = null;

        // With no visible source, or with a null clip, the clip plays without any rebase.
        if (!previousActive || clip == null) {
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack targetTrack = entry.getValue();
            if (targetTrack == null) {
                continue;
            }

            class_1306 boneArm = resolveBoneArm(boneName);
            // Bones tied to the other arm are skipped so the idle arm is not pulled. Bones with no
            // resolved arm, or a null previous arm, are always included.
            if (previousArm != null && boneArm != null && boneArm != previousArm) {
                continue;
            }

            Sample from = sourceHandler.sampleVisibleSourceForRebase(
                boneName,
                boneArm,
                previousClip,
                previousTime,
                previousExpressionTime,
                previousRebaseFrom,
                previousRebaseOrigin,
                previousRebaseActive,
                previousRebaseReturnToOrigin,
                previousRebaseStartTime,
                previousRebaseReturnSpeedMultiplier
            );
            // The origin is the target clip at startTime. The offset maps this pose onto the
            // source pose.
            Sample origin = sampleTrack(targetTrack, startTime, startTime, clip);
            rebaseFrom.put(boneName, from);
            rebaseOrigin.put(boneName, origin);
        }
        // The rebase is active only when at least one bone was captured. This variant always
        // returns to origin.
        rebaseActive = !rebaseFrom.isEmpty();
        rebaseReturnToOrigin = rebaseActive;
    }

    /**
     * The snapshots are needed here because playAtTime and the clears below overwrite these same
     * fields. The one-shot arm hints are used and cleared on every call.
     */
    private void playAtTimeRebasedFromCurrentInternal(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame,
                                                      float startTime, boolean returnToOrigin) {
        AnimationClip previousClip = currentClip;
        Map<String, Sample> previousRebaseFrom = new HashMap<>(rebaseFrom);
        Map<String, Sample> previousRebaseOrigin = new HashMap<>(rebaseOrigin);
        boolean previousRebaseActive = rebaseActive;
        boolean previousRebaseReturnToOrigin = rebaseReturnToOrigin;
        float previousRebaseStartTime = rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = rebaseReturnSpeedMultiplier;
        class_1306 previousArm = nextRebaseSourceArm;
        boolean forceBothArms = nextRebaseUseBothArms;
        nextRebaseSourceArm = null;
        nextRebaseUseBothArms = false;
        if (forceBothArms) {
            previousArm = null;
        }
        // Without a hint, the arm is the filtered clip arm while a clip exists, otherwise the
        // active arm.
        if (previousArm == null) {
            if (previousClip != null) {
                previousArm = clipArmFilter ? clipArm : activeArm;
            } else {
                previousArm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
            }
            if (forceBothArms) {
                previousArm = null;
            }
        }
        float previousTime = currentTime;
        float previousExpressionTime = expressionTime;
        boolean previousActive = previousClip != null && (isPlaying || hasBlendOutRenderInterval());
        // When nothing is visible but a compat-idle overlap clip is running, the rebase starts
        // from that overlap pose with no captured rebase of its own.
        if (!previousActive && overlapCompatIdle && overlapClip != null && overlapArm != null) {
            previousClip = overlapClip;
            previousArm = overlapArm;
            previousTime = overlapTime;
            previousExpressionTime = overlapTime;
            previousRebaseFrom.clear();
            previousRebaseOrigin.clear();
            previousRebaseActive = false;
            previousRebaseReturnToOrigin = false;
            previousRebaseStartTime = 0.0f;
            previousRebaseReturnSpeedMultiplier = DEFAULT_REBASE_RETURN_SPEED_MULTIPLIER;
            previousActive = true;
        }

        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        rebaseReturnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
            ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
            : DEFAULT_REBASE_RETURN_SPEED_MULTIPLIER;
        nextRebaseReturnSpeedMultiplier = null;

        // Restarting the same clip keeps its own pose, so no rebase is built.
        if (!previousActive || clip == null || previousClip == clip) {
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack targetTrack = entry.getValue();
            if (targetTrack == null) {
                continue;
            }

            class_1306 boneArm = resolveBoneArm(boneName);
            if (previousArm != null && boneArm != null && boneArm != previousArm) {
                continue;
            }

            Sample from = sampleVisibleSourceForRebase(
                boneName,
                boneArm,
                previousClip,
                previousTime,
                previousExpressionTime,
                previousRebaseFrom,
                previousRebaseOrigin,
                previousRebaseActive,
                previousRebaseReturnToOrigin,
                previousRebaseStartTime,
                previousRebaseReturnSpeedMultiplier
            );
            Sample origin = sampleTrack(targetTrack, startTime, startTime, clip);
            rebaseFrom.put(boneName, from);
            rebaseOrigin.put(boneName, origin);
        }
        rebaseActive = !rebaseFrom.isEmpty();
        // A return to origin happens only when asked for. Otherwise the offset stays for the whole
        // clip.
        rebaseReturnToOrigin = rebaseActive && returnToOrigin;
    }

    /**
     * The source pose is chosen in this order. First, the overlap clip for the overlapping arm, or
     * for any arm while the secondary is dual-handed, leaving out grip and held-item bones. Next,
     * identity when there is no previous clip. Then the blend-out return pose. Then the previous
     * track with its captured rebase. Identity is used when the bone is absent.
     */
    private Sample sampleVisibleSourceForRebase(String boneName, class_1306 boneArm, AnimationClip previousClip, float previousTime,
                                                float previousExpressionTime, Map<String, Sample> previousRebaseFrom,
                                                Map<String, Sample> previousRebaseOrigin, boolean previousRebaseActive,
                                                boolean previousRebaseReturnToOrigin, float previousRebaseStartTime,
                                                float previousRebaseReturnSpeedMultiplier) {
        if (overlapCompatIdle && overlapClip != null && overlapArm != null
            && boneArm != null && (boneArm == overlapArm || isSecondaryDualHandedActive(overlapTime))
            && !isItemGripOrHeldItemBone(boneName)) {
            BoneTrack overlapTrack = overlapClip.getTracks().get(boneName);
            if (overlapTrack != null) {
                return sampleTrack(overlapTrack, overlapTime, overlapTime, overlapClip);
            }
        }

        if (previousClip == null) {
            return Sample.identity();
        }

        // During a smooth blend-out, the visible pose is the return from blendFrom, not the clip
        // track, so the rebase must start from there.
        if (previousClip == currentClip && !isPlaying && smoothBlendOut && hasBlendOutRenderInterval()) {
            Sample returning = blendFrom.get(boneName);
            if (returning != null) {
                return sampleReturn(boneName, returning, getBlendOutProgress(1.0f));
            }
        }

        BoneTrack previousTrack = previousClip.getTracks().get(boneName);
        if (previousTrack == null) {
            return Sample.identity();
        }

        return samplePreviousVisibleTrack(
            previousTrack,
            boneName,
            previousTime,
            previousExpressionTime,
            previousClip,
            previousRebaseFrom,
            previousRebaseOrigin,
            previousRebaseActive,
            previousRebaseReturnToOrigin,
            previousRebaseStartTime,
            previousRebaseReturnSpeedMultiplier
        );
    }

    /**
     * This replays the previous playback's captured rebase, so the source matches what was drawn
     * rather than the raw track.
     */
    private Sample samplePreviousVisibleTrack(BoneTrack track,
                                              String boneName,
                                              float time,
                                              float evalTime,
                                              AnimationClip clip,
                                              Map<String, Sample> capturedRebaseFrom,
                                              Map<String, Sample> capturedRebaseOrigin,
                                              boolean capturedRebaseActive,
                                              boolean capturedRebaseReturnToOrigin,
                                              float capturedRebaseStartTime,
                                              float capturedRebaseReturnSpeedMultiplier) {
        Sample sample = sampleTrack(track, time, evalTime, clip);
        if (!capturedRebaseActive) {
            return sample;
        }

        Sample from = capturedRebaseFrom.get(boneName);
        Sample origin = capturedRebaseOrigin.get(boneName);
        if (from == null || origin == null) {
            return sample;
        }

        Sample rebased = rebaseSample(from, origin, sample);
        if (!capturedRebaseReturnToOrigin || clip == null) {
            return rebased;
        }

        float progress = resolveCapturedRebaseReturnProgress(
            clip,
            evalTime,
            capturedRebaseStartTime,
            capturedRebaseReturnSpeedMultiplier
        );
        if (progress <= 0.0f) {
            return rebased;
        }
        if (progress >= 1.0f) {
            return sample;
        }
        return blendBetweenSamples(rebased, sample, progress);
    }

    /**
     * Worked example: length 2.0, start 0.5, evalTime 1.25, multiplier 1.7. Duration is 1.5 and
     * the fraction is 0.5, so the scaled value is 0.85 before easing. Full return comes at
     * evalTime of about 1.38 (0.5 + 1.5 / 1.7).
     */
    private float resolveCapturedRebaseReturnProgress(AnimationClip clip, float evalTime, float startTime,
                                                      float returnSpeedMultiplier) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        // A clip with no length returns at once, so it never keeps a rebase offset.
        if (length <= 0.0f) {
            return 1.0f;
        }

        float start = Math.max(0.0f, Math.min(startTime, length));
        if (evalTime <= start) {
            return 0.0f;
        }

        // The 0.0001 floor avoids dividing by zero when the start is clamped to the clip's end.
        float duration = Math.max(0.0001f, length - start);
        float progress = class_3532.method_15363(((evalTime - start) / duration)
            * Math.max(0.01f, returnSpeedMultiplier), 0.0f, 1.0f);
        return easeOutCubic(progress);
    }

    /**
     * Keeps the previous clip advancing under the blend-in instead of freezing it. This applies
     * only when that clip was visible, the new clip was really started, and no variation crossfade
     * was running.
     */
    public void playWithBlendFromCurrentDynamic(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        boolean outgoingVariationBlend = variationBlend != null;
        AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousPrevTime = prevTime;
        float previousSpeedMultiplier = this.speedMultiplier;
        boolean previousPlaying = previousClip != null && (isPlaying || hasBlendOutRenderInterval());

        captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm(), clip);
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
        if (previousPlaying && currentClip == clip && !outgoingVariationBlend) {
            blendInDynamic = true;
            blendInClip = previousClip;
            blendInTime = previousTime;
            blendInPrevTime = previousPrevTime;
            blendInSpeedMultiplier = previousSpeedMultiplier;
            // When the blend-in was skipped, there is nothing to blend from, so the dynamic state
            // is reset.
            if (blendInRemaining <= 0.0f) {
                blendInDynamic = false;
                blendInClip = null;
                blendInTime = 0.0f;
                blendInPrevTime = 0.0f;
                blendInSpeedMultiplier = 1.0f;
            }
        } else {
            blendInDynamic = false;
            blendInClip = null;
            blendInTime = 0.0f;
            blendInPrevTime = 0.0f;
            blendInSpeedMultiplier = 1.0f;
        }
    }

    /**
     * Captures a static snapshot of every current track at currentTime as the blend-in start pose.
     */
    public void playWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        if (shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm(), clip);
        } else {
            if (currentClip != null && (isPlaying || hasBlendOutRenderInterval())) {
                blendInFrom.clear();
                for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
                    Sample sample = sampleTrack(entry.getValue(), currentTime, currentClip);
                    blendInFrom.put(entry.getKey(), sample);
                }
                blendInFromActive = !blendInFrom.isEmpty();
            } else {
                blendInFrom.clear();
                blendInFromActive = false;
            }
        }
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
    }

    private void playInternal(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame,
                              boolean forceBlendIn) {
        // Cleared first so that even a blocked play does not keep a stale loop handoff.
        exactLoopHandoffConsumesTick = false;
        // A blocked clip leaves playback untouched. Only the pending real-time flag is dropped, so
        // a later play does not inherit it.
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) {
            nextBlendInRealTime = false;
            return;
        }
        if (!forceBlendIn && shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm(), clip);
            forceBlendIn = blendInFromActive;
        }
        variationBlend = null;
        smoothBlendOutOnFinish = null;
        withdrawingArm = null;
        variationLoopPreviousExpressionOffset = 0.0f;
        variationLoopPreviousTimeOffset = 0.0f;
        boolean preserveOverlap = false;
        class_1306 preserveOverlapArm = null;
        if (!secondaryClipPinned && !preserveOverlap) {
            class_1306 previousArm = pendingOverlapSourceArm != null ? pendingOverlapSourceArm
                : (clipArmFilter ? clipArm : activeArm);
            class_1306 targetArm = activeArm;
            boolean previousDual = isPlaying && currentClip != null
                && isDualHandedActive(currentClip, currentTime);
            boolean incomingDual = clip != null && isDualHandedActive(clip, 0.0f);
            // Going from a dual-handed clip to a single-handed one keeps the other of the two
            // class_1306 values running as an overlap.
            if (previousDual && !incomingDual && targetArm != null) {
                preserveOverlap = true;
                preserveOverlapArm = targetArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
            }
            // A single-handed clip switching arms keeps the previous arm's clip going as an
            // overlap.
            if (!preserveOverlap) {
                preserveOverlap = isPlaying && currentClip != null && previousArm != null && targetArm != null && clip != null
                    && previousArm != targetArm && !isDualHandedActive(currentClip, currentTime);
                if (preserveOverlap) {
                    preserveOverlapArm = previousArm;
                }
            }
            if (preserveOverlap && preserveOverlapArm != null) {
                preserveOverlapClip(preserveOverlapArm, previousDual && !incomingDual);
            }
        }
        pendingOverlapSourceArm = null;
        // While something is visible and no start pose was captured, the blend-in is skipped and
        // the switch is immediate.
        boolean effectiveSkip = skipBlendIn || (!forceBlendIn && (isPlaying || hasBlendOutRenderInterval()));

        hideOffhandAfterNaturalFinishLatched = false;
        // The hide-offhand request is one-shot and applies only when the queued clip is the one
        // being played.
        hideOffhandAfterNaturalFinishForCurrentClip = clip != null && clip == hideOffhandAfterNaturalFinishTarget;
        hideOffhandAfterNaturalFinishTarget = null;
        currentClip = clip;
        currentClipEquipTuning = false;
        captureCompatIdleReference();
        // The forced skip arm lasts for one play. Without a queued value, it is cleared.
        if (nextForcedSkipArmSet) {
            forcedSkipArm = nextForcedSkipArm;
            nextForcedSkipArm = null;
            nextForcedSkipArmSet = false;
        } else {
            forcedSkipArm = null;
        }
        // All time fields start at the same value, so the first tick measures from the real entry
        // time, which may not be 0.
        float initialTime = resolveConditionalDualStartTime(clip);
        currentTime = initialTime;
        prevTime = initialTime;
        playbackEntryTime = initialTime;
        playbackId++;
        expressionTime = initialTime;
        prevExpressionTime = initialTime;
        isPlaying = true;
        currentClipFinishedNaturally = false;
        hasLooped = false;
        blendRemaining = 0.0f;
        prevBlendRemaining = 0.0f;
        // A queued duration and easing apply to this play only. They fall back to 0.2 and SMOOTH.
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = 0.2f;
        }
        if (nextBlendInEasing != null) {
            blendInEasing = nextBlendInEasing;
            nextBlendInEasing = null;
        } else {
            blendInEasing = BlendInEasing.SMOOTH;
        }
        blendInRemaining = effectiveSkip ? 0.0f : blendInDuration;
        prevBlendInRemaining = effectiveSkip ? 0.0f : blendInDuration;
        blendInRealTime = nextBlendInRealTime;
        nextBlendInRealTime = false;
        blendFrom.clear();
        blendArm = null;
        blendArmFilter = false;
        // A forced blend-in keeps the start pose captured before this call.
        if (!forceBlendIn) {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        // Gives offhand tracks that enter with a dual-handed clip a starting pose to blend in
        // from.
        if (!effectiveSkip && clip != null && isDualHandedActive(clip, initialTime)) {
            // Give offhand tracks that enter with a dual-handed clip a starting pose to blend in from.
            seedHiddenEmptyOffhandFromIncomingClip(blendInFrom, clip);
            blendInFromActive = !blendInFrom.isEmpty();
        }
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = 0.0f;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        stopAfterCurrent = false;
        forceLoop = false;
        // The floor of 0.01 keeps time advancing for zero or negative input.
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
        preBlendInActive = !effectiveSkip && blendInRemaining > 0.0f;
        this.holdOnLastFrame = holdOnLastFrame;
        // Looping variations apply only to looping clips that do not hold on the last frame.
        variationLoopPolicy = new VariationLoopPolicy(clip != null && clip.isLoop() && !holdOnLastFrame);
        holdReleasePending = false;
        paused = false;
        // The arm filter is fixed at play time. Later changes to activeArm do not move it until
        // the next play.
        clipArm = activeArm;
        clipArmFilter = activeArm != null;
        latchCompatKeepTriggerArmState();
        clearArmBlend();
        // Equip and idle-like clips do not trigger the movement state machine's action animation.
        if (clip != null && activeArm != null && !isEquipClip(clip) && !isIdleLikeClip(clip)) {
            MovementStateMachine.get().triggerActionAnimation(activeArm);
        }
    }

    /**
     * Switching arms during a single-handed clip records the old arm so the next play can keep it
     * as an overlap. When idle, the clip arm follows at once.
     */
    public void setActiveArm(class_1306 arm) {
        if (isPlaying && currentClip != null && arm != null && activeArm != null
            && arm != activeArm && !isDualHandedActive(currentClip, currentTime)) {
            pendingOverlapSourceArm = clipArmFilter ? clipArm : activeArm;
        }
        activeArm = arm;
        if (!isPlaying) {
            clipArm = arm;
            clipArmFilter = arm != null;
        }
    }

    public void hideOffhandIfEmptyAfterNaturalFinish(AnimationClip clip) {
        hideOffhandAfterNaturalFinishTarget = clip;
    }

    /**
     * Records the current arm as the overlap source only when a single-handed clip is playing and
     * the arm changes.
     */
    public void prepareOverlapBlendOut(class_1306 newArm, AnimationClip newClip) {
        if (!isPlaying || currentClip == null || newArm == null || newClip == null) {
            return;
        }
        if (isDualHandedActive(currentClip, currentTime)) {
            return;
        }
        class_1306 previousArm = clipArmFilter ? clipArm : activeArm;
        if (previousArm != null && previousArm != newArm) {
            pendingOverlapSourceArm = previousArm;
        }
    }

    /**
     * The request is stamped with the current tick. A tick of -1 means no request is pending.
     */
    public void requestClearArm(class_1306 arm) {
        pendingClearArm = arm;
        pendingClearArmTick = tickCounter;
    }

    public void requestSkipArm(class_1306 arm) {
        pendingSkipArm = arm;
        pendingSkipArmTick = tickCounter;
    }

    public void clearRequestedArmFilters() {
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        forcedSkipArm = null;
    }

    private static final class VariationLoopPolicy {
        boolean looping;

        VariationLoopPolicy(boolean looping) {
            this.looping = looping;
        }
    }
}
