package punchy.client.animation;

import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import org.slf4j.Logger;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {
    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }

    public interface ExternalPoseSource {
        boolean isActive();

        ExternalPose sample(String boneName, float animTime);

        default boolean remainsActiveUnderActions() {
            return false;
        }
    }
    private final boolean automaticEmptyOffhandWithdrawal;
    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);
    private AnimationClip overlayArmMaskClip;
    private long overlayArmMaskPlaybackId;
    private PoseHandler overlayForeground;
    private boolean overlayLeftBlocked;
    private boolean overlayRightBlocked;
    private final OverlayArmWeight overlayLeftWeight = new OverlayArmWeight();
    private final OverlayArmWeight overlayRightWeight = new OverlayArmWeight();
    private float variationLoopPreviousTimeOffset;
    private float variationLoopPreviousExpressionOffset;
    private static final boolean DEBUG_COMPAT_IDLE = false;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicInteger NEXT_DEBUG_INSTANCE_ID = new AtomicInteger();
    private static final float BLEND_OUT_SECONDS = 0.28f;
    private static final float BLEND_IN_SECONDS = 0.2f;
    private static final float BLEND_OUT_SLOW = 1.8f;
    private static final float BLEND_IN_SLOW = 1.0f;
    private static final float ANIM_POS_X_OFFSET = 0.0f;
    private static final float ANIM_POS_Z_OFFSET = 0.0f;
    private static final String ANIM_SPEED_PREFIX = "anim_speed_";
    /**
     * The pattern is anchored only at the start, so it reads a leading number and ignores the
     * rest. A dot or a comma is accepted as the decimal mark, for example "1,5".
     */
    private static final Pattern ANIM_SPEED_VALUE_PATTERN = Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");
    private static final float MIN_TIMELINE_SPEED = 0.5f;
    private static final float MAX_TIMELINE_SPEED = 5.5f;
    private static final float DEFAULT_LOOP_SPEED_MAX = 2.0f;
    private static final float DEFAULT_LOOP_SPEED_RAMP = 0.6f;
    private static final float LOOP_SPEED_MAX_LIMIT = 1.0f;
    private static final float LOOP_SPEED_RAMP_LIMIT = 1.0f;
    private static final float ARM_TUNING_SUPPRESS_IN_SECONDS = 0.18f;
    private static final float ARM_TUNING_SUPPRESS_OUT_SECONDS = 0.48f;
    private static final float REBASE_RETURN_SPEED_MULTIPLIER = 1.7f;
    private static final String HIDE_OFFHAND_IF_EMPTY_EFFECT = "hide_offhand_if_empty";
    private static final String SHOW_OFFHAND_IF_EMPTY_EFFECT = "show_offhand_if_empty";
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";
    private AnimationClip currentClip;
    private final int debugInstanceId = NEXT_DEBUG_INSTANCE_ID.incrementAndGet();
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
    private long playGeneration;
    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;
    private final Map<String, Sample> blendFrom = new HashMap<>();
    private PoseHandler blendOutTargetHandler;
    private ExternalPoseSource blendOutTargetSource;
    private class_1306 blendOutTargetArm;
    private PoseHandler blendInSourceHandler;
    private ExternalPoseSource blendInSource;
    private class_1306 blendInSourceArm;
    private long lastRidingBlendInTraceGeneration = Long.MIN_VALUE;
    private long lastRidingBlendOutTraceGeneration = Long.MIN_VALUE;
    private long lastRidingComposeInTraceGeneration = Long.MIN_VALUE;
    private long lastRidingComposeOutTraceGeneration = Long.MIN_VALUE;
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private final Map<String, Sample> proceduralActionOrigins = new HashMap<>();
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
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
    /**
     * This starts equal to BLEND_OUT_SECONDS, and blendInDuration starts equal to
     * BLEND_IN_SECONDS.
     */
    private float blendOutDuration = 0.28f;
    private float blendInDuration = 0.2f;
    private boolean blendInRealTime;
    private boolean nextBlendInRealTime;
    private float blendOutSlow = 1.8f;
    private boolean smoothBlendOut;
    private class_1306 withdrawingArm;
    private float withdrawalDistance;
    private static final float HIDDEN_ARM_DISTANCE = 48.0f;
    private Float smoothBlendOutOnFinish;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;
    private boolean preBlendInActive;
    private boolean currentClipEquipTuning;
    private AnimationClip currentCompatIdle;
    private class_1306 currentCompatIdleArm;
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
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;
    private int tickCounter;
    private boolean frozen;
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    private float loopSpeedBoost = 1.0f;
    private float loopSpeedMax = 2.0f;
    private float loopSpeedRamp = 0.6f;
    private boolean ignoreDualHanded;
    private boolean suppressArmTracks;
    private boolean paused;
    private class_1306 pendingOverlapSourceArm;
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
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
    private final Map<class_1306, Float> blendOutArmTuningFrom = new EnumMap<>(class_1306.class);
    private final Map<class_1306, Float> blendOutGlobalTuningFrom = new EnumMap<>(class_1306.class);
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2f;
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private class_1306 latchedTriggerArm;
    private String lastCompatIdleSnapshot = "";
    private PunchyTuningConfig.CustomFlags currentCustomFlags;
    private long customFlagsPlaybackId = -1L;

    public PoseHandler() {
        this(false);
    }

    public PoseHandler(boolean automaticEmptyOffhandWithdrawal) {
        this.automaticEmptyOffhandWithdrawal = automaticEmptyOffhandWithdrawal;
    }

    /**
     * Sets the current custom flags for this handler, bound to the current playback.
     */
    public void setCurrentCustomFlags(PunchyTuningConfig.CustomFlags flags) {
        this.currentCustomFlags = flags;
        this.customFlagsPlaybackId = getPlaybackId();
    }

    /**
     * Returns the current custom flags for this handler, or {@code null} once a new playback has started.
     */
    public PunchyTuningConfig.CustomFlags getCurrentCustomFlags() {
        // Flags stay bound to the playback that was active when they were set. Any newer playback
        // id makes this return null, until the flags are set again.
        return customFlagsPlaybackId == getPlaybackId() ? currentCustomFlags : null;
    }

    /**
     * Returns the overlap pose's custom flags.
     */
    public PunchyTuningConfig.CustomFlags getOverlapCustomFlags() {
        return overlapCustomFlags;
    }

    public int getDebugInstanceId() {
        return debugInstanceId;
    }

    public void setSecondaryClipAtTimeWithFlags(AnimationClip clip, class_1306 arm, float speedMultiplier, float startTime, PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTime);
        overlapCustomFlags = flags;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(
            AnimationClip clip,
            class_1306 arm,
            float speedMultiplier,
            float startTime,
            boolean armPoseOnlyBlend,
            float blendInDuration,
            PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, armPoseOnlyBlend, blendInDuration);
        overlapCustomFlags = flags;
    }

    public void play(AnimationClip clip) {
        play(clip, 1.0f);
    }

    public void play(AnimationClip clip, float speedMultiplier) {
        play(clip, speedMultiplier, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn) {
        play(clip, speedMultiplier, skipBlendIn, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
    }

    public void playWithAdvancingBlendIn(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        long previousPlayback = this.playbackId;
        play(clip, speedMultiplier, skipBlendIn, holdOnLastFrame);
        // The flag is cleared only when play actually started a new playback. A blocked or null
        // clip leaves the earlier state in place.
        if (this.playbackId != previousPlayback) {
            this.preBlendInActive = false;
        }
    }

    public void playAtTime(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, float startTime) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
        if (clip == null) {
            return;
        }
        // Clip time is wrapped for loops and bounded to 0..length otherwise, while expression time
        // keeps the raw start. For example, with length 2.0 and looping, start 5.0 gives time 1.0
        // and start -0.5 gives 1.5. A non-looping clip at 5.0 gives 2.0.
        float rawStart = startTime;
        float length = clip.getLength();
        float time = startTime;
        if (length > 0.0f) {
            if (clip.isLoop()) {
                time %= length;
                if (time < 0.0f) {
                    time += length;
                }
            } else {
                time = class_3532.method_15363(time, 0.0f, length);
            }
        } else {
            // With a zero or negative length, time is always 0.
            time = 0.0f;
        }
        this.currentTime = time;
        this.prevTime = time;
        // All three clocks are set to the start, so the first interpolated frame does not sweep in
        // from 0.
        this.playbackEntryTime = time;
        this.expressionTime = rawStart;
        this.prevExpressionTime = rawStart;
        this.preBlendInActive = false;
    }

    public boolean handoffToLoopAtCurrentTick(
            AnimationClip loopClip,
            float loopSpeedMultiplier,
            float baseDeltaSeconds,
            float animationSpeed) {
        return handoffToLoopAtCurrentTick(loopClip, loopSpeedMultiplier, baseDeltaSeconds, animationSpeed, 0.0f);
    }

    /**
     * Switches to a loop clip on the tick where the current clip reaches its end, carrying the overflow
     * past the end into the loop's start time.
     * A positive {@code blendSeconds} blends into the loop from the outgoing pose; otherwise the loop replaces it directly.
     *
     * @return {@code false} when the current clip does not reach its end on this tick or the handoff is not possible
     */
    public boolean handoffToLoopAtCurrentTick(
            AnimationClip loopClip,
            float loopSpeedMultiplier,
            float baseDeltaSeconds,
            float animationSpeed,
            float blendSeconds) {
        if (loopClip == null || currentClip == null || !isPlaying || paused || frozen) {
            return false;
        }
        float currentLength = currentClip.getLength();
        if (currentLength <= 0.0f) {
            return false;
        }
        float currentDelta = computeCurrentClipAnimDelta(baseDeltaSeconds, animationSpeed);
        // The overflow past the clip's end becomes the loop's start time. For example, currentTime
        // 0.95, delta 0.1 and length 1.0 give 0.05. A result just below zero, down to -0.0001,
        // still counts as reaching the end, so float rounding cannot skip the handoff.
        float loopStart = currentTime + currentDelta - currentLength;
        if (loopStart < -0.0001f) {
            return false;
        }
        if (blendSeconds > 0.0f) {
            // Convert the overflow into real seconds, then into time on the loop clip.
            float overflow = Math.max(0.0f, loopStart);
            // This converts clip time back to real seconds using this tick's ratio. For example,
            // an overflow of 0.05, baseDeltaSeconds 0.05 and currentDelta 0.1 give 0.025 s. The
            // max() keeps a zero delta from dividing by zero.
            float realDelta = overflow * baseDeltaSeconds / Math.max(1.0e-6f, currentDelta);
            // The real seconds are turned into time on the loop clip at the loop's own speed,
            // because the two clips can run at different rates.
            loopStart = computeAnimDelta(loopClip, 0.0f, realDelta, animationSpeed, loopSpeedMultiplier);
            // The next* setters are staged before playVariationAtTime, so that call starts with
            // these blend settings.
            setBlendInDurationNext(blendSeconds);
            setBlendInEasingNext(BlendInEasing.SMOOTH);
            setBlendInRealTimeNext();
            playVariationAtTime(loopClip, loopSpeedMultiplier, false, 0.0f, 0.0f, false);
            setLooping(true);
        } else {
            playInternal(loopClip, loopSpeedMultiplier, true, false, false);
        }
        float loopLength = loopClip.getLength();
        float loopDelta = loopStart;
        if (loopLength > 0.0f) {
            loopDelta %= loopLength;
            if (loopDelta < 0.0f) {
                loopDelta += loopLength;
            }
        } else {
            loopDelta = 0.0f;
        }
        currentTime = loopDelta;
        // The previous times are set to the loop's start rather than to currentTime, so the
        // in-tick interpolation runs from the start of the loop to the overflow point.
        prevTime = 0.0f;
        expressionTime = loopDelta;
        prevExpressionTime = 0.0f;
        preBlendInActive = false;
        // currentTime already holds this tick's advance past the old clip's end, and this flag
        // records that.
        exactLoopHandoffConsumesTick = true;
        return true;
    }

    public void playAtTimeWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playWithBlendFromCurrentDynamic(clip, speedMultiplier, holdOnLastFrame);
        if (clip == null) {
            return;
        }
        float rawStart = startTime;
        float length = clip.getLength();
        float time = startTime;
        if (length > 0.0f) {
            if (clip.isLoop()) {
                time %= length;
                if (time < 0.0f) {
                    time += length;
                }
            } else {
                time = class_3532.method_15363(time, 0.0f, length);
            }
        } else {
            time = 0.0f;
        }
        this.currentTime = time;
        this.prevTime = time;
        this.playbackEntryTime = time;
        this.expressionTime = rawStart;
        this.prevExpressionTime = rawStart;
        this.preBlendInActive = false;
    }

    public void playVariationAtTime(
            AnimationClip clip,
            float speedMultiplier,
            boolean holdOnLastFrame,
            float startTime,
            float startExpressionTime,
            boolean continuingAction) {
        playVariationAtTime(clip, speedMultiplier, holdOnLastFrame, startTime, startExpressionTime, continuingAction, null);
    }

    public void playVariationAtTime(
            AnimationClip clip,
            float speedMultiplier,
            boolean holdOnLastFrame,
            float startTime,
            float startExpressionTime,
            boolean continuingAction,
            class_1306 enteringArm) {
        playVariationAtTime(clip, speedMultiplier, holdOnLastFrame, startTime, startExpressionTime, continuingAction, enteringArm, false);
    }

    /** Like {@code playVariationAtTime}, but the entering arm blends in from its incoming pose moved down out of view. */
    public void playVariationAtTimeWithArmEntrance(
            AnimationClip clip,
            float speedMultiplier,
            boolean holdOnLastFrame,
            float startTime,
            float startExpressionTime,
            boolean continuingAction,
            class_1306 enteringArm) {
        playVariationAtTime(clip, speedMultiplier, holdOnLastFrame, startTime, startExpressionTime, continuingAction, enteringArm, true);
    }

    private void playVariationAtTime(
            AnimationClip clip,
            float speedMultiplier,
            boolean holdOnLastFrame,
            float startTime,
            float startExpressionTime,
            boolean continuingAction,
            class_1306 enteringArm,
            boolean enterFromBelow) {
        // A null clip or a blocked clip leaves all playback and crossfade state unchanged.
        if (clip == null || PunchyAnimationManager.shouldBlockClip(clip, this.activeArm)) {
            return;
        }
        TimelineCrossfade<Sample> previous = this.variationBlend;
        // The outgoing clip's state is captured first, because playAtTimeWithBlendFromCurrent
        // below overwrites currentClip, the times and playbackId.
        AnimationClip cutClip = currentClip;
        float cutTime = currentTime;
        float cutExpressionTime = expressionTime;
        boolean cutPlaying = isPlaying && cutClip != null;
        VariationLoopPolicy cutLoopPolicy = variationLoopPolicy;
        long cutPlaybackId = playbackId;

        playAtTimeWithBlendFromCurrent(clip, speedMultiplier, holdOnLastFrame, startTime);
        if (continuingAction && cutPlaying) {
            // A continuing action keeps its playback id, so flags bound through
            // setCurrentCustomFlags stay readable across the variation.
            playbackId = cutPlaybackId;
        }
        expressionTime = startExpressionTime;
        prevExpressionTime = startExpressionTime;
        if (previous != null) {
            // Re-express the running crossfade's timeline relative to the new clip's clock.
            previous.shiftTimeline(cutTime - currentTime, cutExpressionTime - expressionTime);
        }

        if (previous == null) {
            // This is a snapshot. The sampler runs later, after blendInFrom may have changed.
            // Map.copyOf rejects null keys and values.
            Map<String, Sample> retainedPose = Map.copyOf(blendInFrom);
            TimelineCrossfade.Pose<Sample> previousPose;
            if (cutPlaying) {
                TimelineCrossfade.Pose<Sample> cutPose = variationPose(cutClip, cutTime - currentTime, cutExpressionTime - expressionTime, cutLoopPolicy);
                Set<String> tracks = new HashSet<>(cutPose.tracks());
                tracks.addAll(retainedPose.keySet());
                // Tracks of the cut clip win. Bones known only to the retained blend-in pose fall
                // back to that fixed sample.
                previousPose = new TimelineCrossfade.Pose<>(tracks, (bone, time, expression) ->
                        cutPose.tracks().contains(bone) ? cutPose.sampler().sample(bone, time, expression) : retainedPose.get(bone));
            } else {
                previousPose = new TimelineCrossfade.Pose<>(retainedPose.keySet(), (bone, time, expression) -> retainedPose.get(bone));
            }
            previous = new TimelineCrossfade<>(previousPose, Sample::identity, this::blendBetweenSamples);
        }
        TimelineCrossfade.Pose<Sample> next = variationPose(clip, 0.0f, 0.0f, variationLoopPolicy);
        // For a new action, the entering arm's tracks are taken out of the crossfade by making the
        // "previous" side sample the new clip too. With enterFromBelow, that previous side is
        // moved down, so the arm rises into place rather than morphing from its old pose.
        if (!continuingAction && enteringArm != null) {
            if (enterFromBelow) {
                OverlayArmWeight armWeight = enteringArm == class_1306.field_6182 ? overlayLeftWeight : overlayRightWeight;
                // Resetting to 1 drops any easing left on this arm's overlay weight. field_6182
                // picks the left weight and every other arm the right.
                armWeight.reset(1.0f);
            }
            Set<String> armTracks = new HashSet<>();
            // Bones from both poses are checked, so an arm track present in only one clip is still
            // caught.
            Set<String> trackNames = new HashSet<>(previous.tracks());
            trackNames.addAll(next.tracks());
            for (String bone : trackNames) {
                if (resolveBoneArm(bone) == enteringArm) {
                    armTracks.add(bone);
                }
            }
            previous.replaceTracks(new TimelineCrossfade.Pose<>(
                    armTracks,
                    (bone, time, expression) -> {
                        // A bone missing from the new clip enters from identity.
                        Sample sample = next.tracks().contains(bone) ? next.sampler().sample(bone, time, expression) : Sample.identity();
                        // Item grip and held-item bones are not lowered, so only the arm itself is
                        // moved by HIDDEN_ARM_DISTANCE.
                        return enterFromBelow && !isItemGripOrHeldItemBone(bone) ? translateSampleDown(sample, HIDDEN_ARM_DISTANCE) : sample;
                    }));
        }
        // This uses whatever blendInDuration is set on the handler after the play call above.
        previous.retarget(next, blendInDuration);

        this.variationBlend = previous;
        // Blending is now driven by variationBlend, so the dynamic blend-in clip is cleared.
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.preBlendInActive = false;
    }

    private TimelineCrossfade.Pose<Sample> variationPose(
            AnimationClip source,
            float timeOffset,
            float expressionOffset,
            VariationLoopPolicy loopPolicy) {
        // loopPolicy is captured by reference. A later change to its looping field alters how this
        // pose samples, while replacing the field variationLoopPolicy does not.
        return new TimelineCrossfade.Pose<>(source.getTracks().keySet(), (bone, time, expression) -> {
            BoneTrack track = source.getTracks().get(bone);
            // Negative shifted times clamp to the first frame. Looping wraps only once time passes
            // the length, and otherwise time holds at the last frame. For example, with length
            // 1.0, time 0.3 and offset 0.9 give 0.2 when looping and 1.0 when not.
            float sampleTime = Math.max(0.0f, time + timeOffset);
            float sampleExpressionTime = expression + expressionOffset;
            float length = source.getLength();
            if (length > 0.0f) {
                if (loopPolicy.looping && sampleTime >= length) {
                    sampleTime %= length;
                    // Expression time is wrapped only in the looping case. A negative value clamps
                    // to 0 before the wrap.
                    sampleExpressionTime = Math.max(0.0f, sampleExpressionTime) % length;
                } else {
                    sampleTime = Math.min(sampleTime, length);
                }
            } else {
                // A zero-length clip always samples its first frame.
                sampleTime = 0.0f;
            }
            return sampleTrack(track, sampleTime, sampleExpressionTime, source);
        });
    }

    /**
     * Starts the clip at {@code startTime}, rebased so that it eases from the currently displayed pose.
     */
    public void playAtTimeRebasedFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, false);
    }

    /**
     * Like {@link #playAtTimeRebasedFromCurrent}, but returns to the original pose afterwards.
     */
    public void playAtTimeRebasedFromCurrentReturnToOrigin(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, true);
    }

    private static final class VariationLoopPolicy {
        boolean looping;

        VariationLoopPolicy(boolean looping) {
            this.looping = looping;
        }
    }

    /** Smoothly eased weight of one overlay arm, interpolated between ticks. */
    private static final class OverlayArmWeight {
        float previous = 1.0f;
        float current = 1.0f;
        float from = 1.0f;
        float target = 1.0f;
        float elapsed;
        float duration;

        void reset(float value) {
            // With duration 0, the next tick computes an eased value of 1 and keeps the weight at
            // this value.
            target = from = current = previous = value;
            duration = elapsed = 0.0f;
        }

        /**
         * Asking for the current target again does not restart the ease. A zero or negative
         * duration jumps straight to the target.
         */
        void target(float value, float seconds) {
            if (value == target) return;
            from = current;
            target = value;
            elapsed = 0.0f;
            duration = Math.max(0.0f, seconds);
            if (duration == 0.0f) current = target;
        }

        void tick(float seconds) {
            previous = current;
            // Negative steps are ignored, and elapsed never passes duration, so the eased value
            // settles exactly on target.
            elapsed = Math.min(duration, elapsed + Math.max(0.0f, seconds));
            float eased = duration > 0.0f ? Easing.smoothStep(elapsed / duration) : 1.0f;
            current = from + (target - from) * eased;
        }

        float sample(float partial) {
            // This blends between the last two tick values by the partial tick.
            return class_3532.method_16439(partial, previous, current);
        }
    }

}
