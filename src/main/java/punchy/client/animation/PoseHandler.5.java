package punchy.client.animation;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import punchy.client.animation.data.AnimationClip;

public class PoseHandler {
    private final OverlayArmWeight overlayLeftWeight = new OverlayArmWeight();
    private final OverlayArmWeight overlayRightWeight = new OverlayArmWeight();
    private float variationLoopPreviousTimeOffset;
    private float variationLoopPreviousExpressionOffset;
    private AnimationClip currentClip;

    private float currentTime;

    private float prevTime;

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

    private float blendOutDuration = 0.28f;
    private float blendInDuration = 0.2f;
    private boolean blendInRealTime;
    private float blendOutSlow = 1.8f;
    private boolean smoothBlendOut;
    private class_1306 withdrawingArm;
    private float withdrawalDistance;
    private Float smoothBlendOutOnFinish;
    private Float nextBlendInDuration;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;
    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;
    private boolean skipClearOnStop;
    private class_1306 pendingClearArm;
    private int pendingClearArmTick = -1;
    private class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private class_1306 forcedSkipArm;
    private class_1306 nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    private int tickCounter;
    private boolean frozen;
    private float loopSpeedBoost = 1.0f;
    private boolean paused;
    private class_1306 pendingOverlapSourceArm;
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private boolean overlapPaused;
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2f;
    private boolean latchedKeepTriggerArmTuning;
    private class_1306 latchedTriggerArm;

    /**
     * Full reset. Unlike stopWithoutClear(), it also clears the arm selections and forced skip
     * arms, restores default blend durations, and leaves skipClearOnStop false.
     */
    public void stop() {
        this.clearOverlayArmMask();
        this.smoothBlendOut = false;
        this.withdrawingArm = null;
        this.smoothBlendOutOnFinish = null;
        this.variationBlend = null;
        this.isPlaying = false;
        this.currentClipFinishedNaturally = false;
        this.hideOffhandAfterNaturalFinishTarget = null;
        this.hideOffhandAfterNaturalFinishForCurrentClip = false;
        this.hideOffhandAfterNaturalFinishLatched = false;
        this.blendRemaining = 0.0f;
        this.prevBlendRemaining = 0.0f;
        this.blendInRemaining = 0.0f;
        this.prevBlendInRemaining = 0.0f;
        this.blendFrom.clear();
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0f;
        this.blendInPrevTime = 0.0f;
        this.blendInSpeedMultiplier = 1.0f;
        this.blendOutSlow = 1.8f;
        this.activeArm = null;
        this.clipArm = null;
        this.clipArmFilter = false;
        this.blendArm = null;
        this.blendArmFilter = false;
        this.blendOutDuration = 0.28f;
        // A queued blend-in duration is consumed here and applies to the next clip. Without one,
        // the default of 0.2 comes back.
        if (this.nextBlendInDuration != null) {
            this.blendInDuration = this.nextBlendInDuration;
            this.nextBlendInDuration = null;
        } else {
            this.blendInDuration = 0.2f;
        }
        this.stopAfterCurrent = false;
        this.forceLoop = false;
        this.speedMultiplier = 1.0f;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        // Resyncs the expression clock to the main clock, so a later start does not carry an old
        // offset.
        this.expressionTime = this.currentTime;
        this.prevExpressionTime = this.prevTime;
        this.skipClearOnStop = false;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        this.forcedSkipArm = null;
        this.nextForcedSkipArm = null;
        this.nextForcedSkipArmSet = false;
        this.clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.loopSpeedBoost = 1.0f;
        this.resetLoopSpeedParams();
        this.clearSecondaryClipForPrimaryInterrupt();
        this.pendingOverlapSourceArm = null;
        this.overlapBlendInDuration = 0.2f;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.clearArmTuningSuppression();
    }

    /**
     * With no clip this is a hard stop. A playing clip runs to its end first, and a finished one
     * blends out at once.
     */
    public void stopWithBlendOut() {
        if (this.currentClip == null) {
            this.stop();
            return;
        }
        this.holdOnLastFrame = false;
        if (this.isPlaying) {
            this.requestStopAfterCurrent();
            return;
        }
        this.beginBlendOut();
    }

    /**
     * A blendOutSlow of 1.0 makes the blend-out run in real seconds, since tick() divides by it.
     * The default of 1.8 stretches 0.28 s to about 0.504 s.
     */
    public void stopImmediateWithSmoothBlendOut(float seconds) {
        this.setBlendOutDurationNext(seconds);
        this.setBlendOutSlowNext(1.0f);
        this.stopImmediateWithBlendOut();
        // Set last so the flag holds after the blend-out begins. When there is no clip, stop()
        // clears it first and this line sets it again.
        this.smoothBlendOut = true;
    }

    public void stopImmediateWithArmWithdrawal(float seconds, class_1306 arm) {
        this.stopImmediateWithSmoothBlendOut(seconds);
        this.configureArmWithdrawal(arm);
    }

    private void configureArmWithdrawal(class_1306 arm) {
        float influence = this.getOverlayArmInfluence(arm, 1.0f);
        // Skips a null arm or near-zero influence, which would also make the distance below blow
        // up. For example, an influence of 0.5 gives 96.
        if (arm == null || influence <= 0.0001f) {
            return;
        }
        this.withdrawingArm = arm;
        // Weaker overlay influence needs a longer slide to move the arm out of view.
        this.withdrawalDistance = 48.0f / influence;
    }

    /**
     * Drops any hold, pending arm clears and blend-in source before blending out, so the blend
     * starts from the current pose. The slow factor goes back to 1.8 unless a caller changes it
     * afterwards.
     */
    public void stopImmediateWithBlendOut() {
        if (this.currentClip == null) {
            this.stop();
            return;
        }
        this.holdOnLastFrame = false;
        this.currentClipFinishedNaturally = false;
        this.hideOffhandAfterNaturalFinishTarget = null;
        this.hideOffhandAfterNaturalFinishForCurrentClip = false;
        this.hideOffhandAfterNaturalFinishLatched = false;
        this.holdReleasePending = false;
        this.skipClearOnStop = false;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        this.clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0f;
        this.blendInPrevTime = 0.0f;
        this.blendInSpeedMultiplier = 1.0f;
        this.blendOutSlow = 1.8f;
        this.beginBlendOut();
        this.clearSecondaryClipForPrimaryInterrupt();
    }

    /**
     * Same reset as stop(), but it keeps the arm selections, forced skip arms and blend durations,
     * and sets skipClearOnStop.
     */
    public void stopWithoutClear() {
        this.clearOverlayArmMask();
        this.smoothBlendOut = false;
        this.withdrawingArm = null;
        this.smoothBlendOutOnFinish = null;
        this.variationBlend = null;
        this.isPlaying = false;
        this.currentClipFinishedNaturally = false;
        this.hideOffhandAfterNaturalFinishTarget = null;
        this.hideOffhandAfterNaturalFinishForCurrentClip = false;
        this.hideOffhandAfterNaturalFinishLatched = false;
        this.blendRemaining = 0.0f;
        this.prevBlendRemaining = 0.0f;
        this.blendInRemaining = 0.0f;
        this.prevBlendInRemaining = 0.0f;
        this.blendFrom.clear();
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0f;
        this.blendInPrevTime = 0.0f;
        this.blendInSpeedMultiplier = 1.0f;
        this.blendOutSlow = 1.8f;
        this.stopAfterCurrent = false;
        this.forceLoop = false;
        this.speedMultiplier = 1.0f;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        this.expressionTime = this.currentTime;
        this.prevExpressionTime = this.prevTime;
        this.skipClearOnStop = true;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        this.clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.loopSpeedBoost = 1.0f;
        this.resetLoopSpeedParams();
        this.clearSecondaryClipForPrimaryInterrupt();
        this.overlapBlendInDuration = 0.2f;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.clearArmTuningSuppression();
    }

    public void tick(float baseDeltaSeconds, float animationSpeed) {
        this.tickCounter++;
        this.variationLoopPreviousExpressionOffset = 0.0f;
        this.variationLoopPreviousTimeOffset = 0.0f;
        if (this.hasOverlayArmMask()) {
            this.overlayLeftWeight.tick(baseDeltaSeconds);
            this.overlayRightWeight.tick(baseDeltaSeconds);
        }
        this.tickArmTuningSuppression(baseDeltaSeconds);
        // Equip clips ignore both the global speed and the clip multiplier. Consume and
        // fixed-speed clips ignore only the global speed. A timeline speed overrides both. For
        // example, base 0.05 with timeline speed 2 and scale 1 gives a delta of 0.1.
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = this.speedMultiplier;
        if (this.isEquipClip(this.currentClip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (this.isConsumeClip(this.currentClip)) {
            effectiveSpeed = 1.0f;
        } else if (this.isFixedSpeedClip(this.currentClip)) {
            effectiveSpeed = 1.0f;
        }
        float timelineSpeed = this.resolveTimelineSpeed(this.currentClip, this.currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            effectiveSpeed = timelineSpeed * this.timelineSpeedScale;
            effectiveMultiplier = 1.0f;
        }
        // Evaluated before time advances. A pending stopAfterCurrent disables looping, so the clip
        // finishes at its end.
        boolean loopingActive = this.isPlaying && this.currentClip != null && (this.currentClip.isLoop() || this.forceLoop) && !this.stopAfterCurrent;
        // Reset before use, so animDelta here is always computed with a boost of 1.0.
        this.loopSpeedBoost = 1.0f;
        float animDelta = baseDeltaSeconds * effectiveSpeed * effectiveMultiplier * this.loopSpeedBoost;
        // A one-shot flag: it is read and cleared here, zeroes this tick's delta, and keeps the
        // main clock from advancing.
        boolean handoffConsumedThisTick = this.exactLoopHandoffConsumesTick;
        this.exactLoopHandoffConsumesTick = false;
        if (handoffConsumedThisTick) {
            animDelta = 0.0f;
        }
        if (this.variationBlend != null) {
            this.variationBlend.tick(baseDeltaSeconds / 1.0f);
            if (!this.variationBlend.isTransitioning()) {
                this.variationBlend = null;
            }
        }
        if (this.blendInDynamic && this.blendInClip != null) {
            float blendDelta = this.computeAnimDelta(this.blendInClip, this.blendInTime, baseDeltaSeconds, animationSpeed, this.blendInSpeedMultiplier);
            this.blendInPrevTime = this.blendInTime;
            this.blendInTime = this.advanceClipTime(this.blendInClip, this.blendInTime, blendDelta);
        }
        if (this.overlapClip != null) {
            float overlapSpeed = animationSpeed;
            float overlapMultiplier = this.overlapSpeedMultiplier;
            if (this.isEquipClip(this.overlapClip)) {
                overlapSpeed = 1.0f;
                overlapMultiplier = 1.0f;
            } else if (this.isConsumeClip(this.overlapClip)) {
                overlapSpeed = 1.0f;
            } else if (this.isFixedSpeedClip(this.overlapClip)) {
                overlapSpeed = 1.0f;
            }
            float overlapTimelineSpeed = this.resolveTimelineSpeed(this.overlapClip, this.overlapTime);
            if (!Float.isNaN(overlapTimelineSpeed)) {
                overlapSpeed = overlapTimelineSpeed * this.timelineSpeedScale;
                overlapMultiplier = 1.0f;
            }
            float overlapDelta = this.overlapPaused ? 0.0f : baseDeltaSeconds * overlapSpeed * overlapMultiplier;
            this.overlapPrevTime = this.overlapTime;
            this.overlapTime += overlapDelta;
            // Entered once time reaches the end, except for a looping clip with no length, which
            // would divide by zero.
            if (this.overlapTime >= this.overlapClip.getLength() && (!this.overlapClip.isLoop() || !(this.overlapClip.getLength() <= 0.0f))) {
                if (this.overlapClip.isLoop() && this.overlapClip.getLength() > 0.0f) {
                    this.overlapTime %= this.overlapClip.getLength();
                    // prevTime is set equal to the wrapped time, so the render interpolation does
                    // not span the wrap.
                    this.overlapPrevTime = this.overlapTime;
                } else {
                    this.overlapTime = this.overlapClip.getLength();
                    if (this.overlapBlendRemaining <= 0.0f) {
                        // Starts the overlap blend-out only once. Because the decrement is divided
                        // by 1.8, 0.28 lasts about 0.504 s.
                        this.overlapBlendRemaining = 0.28f;
                        this.overlapPrevBlendRemaining = this.overlapBlendRemaining;
                    }
                }
            }
            if (this.overlapBlendRemaining > 0.0f) {
                this.overlapPrevBlendRemaining = this.overlapBlendRemaining;
                this.overlapBlendRemaining = Math.max(0.0f, this.overlapBlendRemaining - baseDeltaSeconds / 1.8f);
                // The secondary clip is dropped in the same tick its blend-out reaches zero.
                if (this.overlapBlendRemaining == 0.0f) {
                    this.clearSecondaryClip();
                }
            }
            if (this.overlapBlendInRemaining > 0.0f) {
                this.overlapPrevBlendInRemaining = this.overlapBlendInRemaining;
                this.overlapBlendInRemaining = Math.max(0.0f, this.overlapBlendInRemaining - baseDeltaSeconds / 1.0f);
            }
        }
        // With nothing playing, only the main blend-out keeps decaying. smoothBlendOut snaps
        // residues below 1e-6 to exactly zero.
        if (!this.isPlaying || this.currentClip == null) {
            if (this.hasBlendOutRenderInterval()) {
                this.prevBlendRemaining = this.blendRemaining;
                this.blendRemaining = Math.max(0.0f, this.blendRemaining - baseDeltaSeconds / this.blendOutSlow);
                if (this.smoothBlendOut && this.blendRemaining < 1.0E-6f) {
                    this.blendRemaining = 0.0f;
                }
            }
            return;
        }
        if (this.hasBlendInRenderInterval()) {
            this.prevBlendInRemaining = this.blendInRemaining;
            float blendDelta = this.blendInRealTime ? baseDeltaSeconds : animDelta;
            this.blendInRemaining = Math.max(0.0f, this.blendInRemaining - blendDelta / 1.0f);
            if (this.blendInRemaining == 0.0f) {
                this.preBlendInActive = false;
            }
            // In real-time mode the blend-in source is kept for one more tick after reaching zero,
            // so the last render interval (prev > 0 to 0) still has samples to read. In
            // animation-time mode it is dropped as soon as the remaining time hits zero.
            if (this.blendInRemaining == 0.0f && (!this.blendInRealTime || this.prevBlendInRemaining == 0.0f)) {
                this.blendInFrom.clear();
                this.blendInFromActive = false;
                this.blendInDynamic = false;
                this.blendInClip = null;
                this.blendInTime = 0.0f;
                this.blendInPrevTime = 0.0f;
                this.blendInSpeedMultiplier = 1.0f;
            }
        }
        this.tickArmBlend(animDelta);
        if (!this.preBlendInActive && !handoffConsumedThisTick) {
            // Frozen pins both the main and expression clocks at zero for as long as it is set.
            if (this.frozen) {
                this.prevTime = 0.0f;
                this.currentTime = 0.0f;
                this.prevExpressionTime = 0.0f;
                this.expressionTime = 0.0f;
            } else {
                float timeDelta = this.paused ? 0.0f : animDelta;
                this.prevTime = this.currentTime;
                this.currentTime += timeDelta;
                this.prevExpressionTime = this.expressionTime;
                this.expressionTime += timeDelta;
            }
        }
        if (this.currentTime >= this.currentClip.getLength()) {
            // A looping clip of length zero or less never enters end handling, which avoids the
            // modulo by zero below. A non-looping zero-length clip finishes on its first tick.
            if (!loopingActive || !(this.currentClip.getLength() <= 0.0f)) {
                if (this.holdOnLastFrame) {
                    // Pins the clip on its final frame with prevTime equal to currentTime, so
                    // nothing moves between ticks. The early return also skips the rebase and
                    // hasLooped checks. A pending release lets exactly one pass fall through to
                    // finish or wrap.
                    if (!this.holdReleasePending) {
                        this.currentTime = this.currentClip.getLength();
                        this.prevTime = this.currentTime;
                        return;
                    }
                    this.holdOnLastFrame = false;
                    this.holdReleasePending = false;
                }
                if (!this.currentClip.isLoop() && !this.forceLoop || this.stopAfterCurrent) {
                    if (!this.holdFinalRenderInterval()) {
                        this.currentClipFinishedNaturally = true;
                        if (this.hideOffhandAfterNaturalFinishForCurrentClip) {
                            this.hideOffhandAfterNaturalFinishLatched = true;
                        }
                        this.beginBlendOut();
                        // When beginBlendOut() has left playback stopped, the blend-out already
                        // decays this tick instead of waiting a tick.
                        if (!this.isPlaying) {
                            this.stopAfterCurrent = false;
                            this.forceLoop = false;
                            this.prevBlendRemaining = this.blendRemaining;
                            this.blendRemaining = Math.max(0.0f, this.blendRemaining - baseDeltaSeconds / this.blendOutSlow);
                        }
                    }
                } else {
                    float unwrappedTime = this.currentTime;
                    // Wraps by whole clip lengths. For example, with length 1.0 and time 1.05, the
                    // time becomes 0.05 and wrappedSeconds is 1.0.
                    this.currentTime %= this.currentClip.getLength();
                    if (this.variationBlend != null && this.hasOverlayArmMask()) {
                        // Keep the variation crossfade aligned with the wrapped loop time.
                        float wrappedSeconds = unwrappedTime - this.currentTime;
                        this.variationBlend.shiftTimeline(wrappedSeconds, wrappedSeconds);
                        // These offsets are only valid on the wrap tick, because tick() resets
                        // them to zero at its start.
                        this.variationLoopPreviousTimeOffset = this.prevTime - wrappedSeconds;
                        this.variationLoopPreviousExpressionOffset = this.prevExpressionTime - wrappedSeconds;
                    }
                    // Interpolation restarts from 0 rather than from the pre-wrap time, so one
                    // frame does not sweep backwards across the whole clip.
                    this.prevTime = 0.0f;
                    this.expressionTime = this.currentTime;
                    this.prevExpressionTime = 0.0f;
                    this.hasLooped = true;
                }
            }
        }
        if (this.rebaseActive && this.rebaseReturnToOrigin && this.currentClip != null) {
            float progress = this.resolveRebaseReturnProgress(this.currentClip, this.expressionTime);
            if (progress >= 1.0f) {
                this.rebaseFrom.clear();
                this.rebaseOrigin.clear();
                this.rebaseActive = false;
                this.rebaseReturnToOrigin = false;
                this.rebaseStartTime = 0.0f;
            }
        }
        // The loop marker is cleared only while an active arm is set. Otherwise it stays true
        // across ticks.
        if (this.hasLooped && this.currentClip != null && this.activeArm != null) {
            this.hasLooped = false;
        }
    }

    /**
     * Without a clip, only the latch set on a natural finish can hide the offhand.
     */
    public boolean isOffhandHiddenIfEmptyActive() {
        if (this.currentClip == null) {
            return this.hideOffhandAfterNaturalFinishLatched && this.isRealOffhandEmpty();
        }
        return this.isOffhandHiddenIfEmptyActiveAtTime(this.currentTime);
    }

    public boolean isOffhandHiddenIfEmptyActive(float partialTicks) {
        if (this.currentClip == null) {
            return this.hideOffhandAfterNaturalFinishLatched && this.isRealOffhandEmpty();
        }
        float renderTime = class_3532.method_16439(partialTicks, this.prevTime, this.currentTime);
        // Before the pre-blend-in ends the clip has not started, so effects are read at time 0.
        if (this.preBlendInActive) {
            renderTime = 0.0f;
        }
        return this.isOffhandHiddenIfEmptyActiveAtTime(renderTime);
    }

    /**
     * A non-empty offhand is never hidden. Otherwise the latch wins, and then the most recent hide
     * or show effect at or before the time decides. NaN means no such effect, and a tie counts as
     * shown.
     */
    private boolean isOffhandHiddenIfEmptyActiveAtTime(float time) {
        if (!this.isRealOffhandEmpty()) {
            return false;
        }
        if (this.hideOffhandAfterNaturalFinishLatched) {
            return true;
        }
        if (this.currentClip == null) {
            return false;
        }
        float lastHide = this.currentClip.getLastEffectTime("hide_offhand_if_empty", time);
        float lastShow = this.currentClip.getLastEffectTime("show_offhand_if_empty", time);
        boolean hasHide = !Float.isNaN(lastHide);
        boolean hasShow = !Float.isNaN(lastShow);
        return hasHide && (!hasShow || lastHide > lastShow);
    }

    private class_1306 resolveTimelineForcedSkipArm(float time, class_1306 currentForcedArm) {
        if (!this.isOffhandHiddenIfEmptyActiveAtTime(time)) {
            return currentForcedArm;
        }
        class_1306 offhandArm = this.resolvePlayerOffhandArm();
        return offhandArm == null ? currentForcedArm : offhandArm;
    }

    /**
     * A missing client or player counts as an empty offhand.
     */
    private boolean isRealOffhandEmpty() {
        class_310 client = class_310.method_1551();
        return client == null || client.field_1724 == null || client.field_1724.method_6079().method_7960();
    }

    /**
     * Returns the class_1306 constant other than the one from method_6068(). Any value other than
     * field_6183 maps to field_6183.
     */
    private class_1306 resolvePlayerOffhandArm() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return null;
        }
        class_1306 mainArm = client.field_1724.method_6068();
        return mainArm == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183;
    }

    private boolean isPlayerOffhandArm(class_1306 arm) {
        return arm != null && arm == this.resolvePlayerOffhandArm();
    }

    /**
     * Unlike tick(), this does not apply timelineSpeedScale to a timeline speed.
     */
    private float computeAnimDelta(AnimationClip clip, float time, float baseDeltaSeconds, float animationSpeed, float clipSpeedMultiplier) {
        if (clip == null) {
            return 0.0f;
        }
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = clipSpeedMultiplier;
        if (this.isEquipClip(clip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (this.isConsumeClip(clip)) {
            effectiveSpeed = 1.0f;
        } else if (this.isFixedSpeedClip(clip)) {
            effectiveSpeed = 1.0f;
        }
        float timelineSpeed = this.resolveTimelineSpeed(clip, time);
        if (!Float.isNaN(timelineSpeed)) {
            effectiveSpeed = timelineSpeed;
            effectiveMultiplier = 1.0f;
        }
        return baseDeltaSeconds * effectiveSpeed * effectiveMultiplier;
    }

    /**
     * Recomputes the timeline case so the scale is applied, matching the main clip in tick().
     */
    private float computeCurrentClipAnimDelta(float baseDeltaSeconds, float animationSpeed) {
        float delta = this.computeAnimDelta(this.currentClip, this.currentTime, baseDeltaSeconds, animationSpeed, this.speedMultiplier);
        float timelineSpeed = this.resolveTimelineSpeed(this.currentClip, this.currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            delta = baseDeltaSeconds * timelineSpeed * this.timelineSpeedScale;
        }
        return delta;
    }

    /**
     * Looping clips wrap in both directions. For example, length 2, time 1.9 and delta -2.5 give
     * 1.4. Non-looping clips are clamped only at the top. A length of zero or less always yields
     * 0.
     */
    private float advanceClipTime(AnimationClip clip, float time, float delta) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 0.0f;
        }
        float next = time + delta;
        if (clip.isLoop()) {
            next %= length;
            if (next < 0.0f) {
                next += length;
            }
            return next;
        }
        return Math.min(next, length);
    }

    /**
     * Matches the exact names or the underscore-suffixed variants. A name like "hand_inner" does
     * not match.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return name != null && (name.equals("hand_in") || name.equals("hand_out") || name.startsWith("hand_in_") || name.startsWith("hand_out_"));
    }

    private boolean isWalkOnWaterClip(AnimationClip clip) {
        if (clip == null || clip.getName() == null) {
            return false;
        }
        // A substring match, so any name containing this text counts.
        return clip.getName().contains("walk_on_water");
    }

    private boolean isConsumeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return "use_eat".equals(name) || "use_drink".equals(name);
    }

    private boolean isIdleLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null) {
            return false;
        }
        return "idle".equals(name) || name.startsWith("idle_");
    }

    private boolean isFixedSpeedClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        return "falling_in_water".equals(clip.getName());
    }
}
