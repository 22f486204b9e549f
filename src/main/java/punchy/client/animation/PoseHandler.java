/*
 * Drives keyframed animation clips onto named model parts. A primary clip plays with eased
 * blend-in and blend-out, rebasing from the pose shown before it, and variation crossfades. A
 * secondary "overlap" clip can own one arm, and overlay weights can mask each arm. tick advances
 * every clock and countdown once per game tick and keeps each previous value. applyTransformations
 * runs per frame, takes partialTicks as the blend position between those previous and current
 * values, samples tracks and writes each part's pose fields or explicit matrix. Renderers also
 * query tuning and pendulum factors. One-shot next* setters must be called before the play or stop
 * call that consumes them.
 */
package punchy.client.animation;

import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_630;
import net.minecraft.class_746;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.CustomAnimationResolver;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Instances read each other's private fields directly, for example when rebasing from another
 * handler or sampling a blend-in source, so a field meant as private state here can still be read
 * from another instance.
 */
public class PoseHandler {
    /**
     * Easing type for blend-in transitions.
     */
    public enum BlendInEasing {
        /**
         * applyBlendInEasing maps BACK to Easing.easeInBack, SMOOTH to Easing.smoothStep and
         * STRONG_OUT_BACK to Easing.easeOutBackStrong; SMOOTH is also the default whenever no
         * easing was queued for the next play.
         */
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }

    /**
     * Source of part poses from outside the built-in keyframe path.
     */
    public interface ExternalPoseSource {
        /**
         * The sampling helpers return null for every bone while this is false, so the caller falls
         * back to its own pose.
         */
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
    /**
     * Read only by resolveDisappearingEmptyOffhand; when false, a blend-out never turns into the
     * automatic slide of an empty off-hand arm out of view.
     */
    private final boolean automaticEmptyOffhandWithdrawal;
    /**
     * A new policy object is created on each playInternal, so crossfade poses built for an earlier
     * clip keep reading that clip's flag. setLooping and requestStopAfterCurrent change the
     * current object in place, which also reaches poses already built from it, because the sampler
     * reads the flag each time it samples.
     */
    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);
    /**
     * The mask counts only while this clip and overlayArmMaskPlaybackId still match the current
     * clip and playback (hasOverlayArmMask), so any new play drops the mask without an explicit
     * clear.
     */
    private AnimationClip overlayArmMaskClip;
    private long overlayArmMaskPlaybackId;
    /**
     * Set to null when the caller passes this handler itself. If that other handler's PRIMARY
     * layer owns an arm, the arm is treated as blocked here.
     */
    private PoseHandler overlayForeground;
    private boolean overlayLeftBlocked;
    private boolean overlayRightBlocked;
    /**
     * These weights are eased only in tick, and only while the mask holds; render code reads them
     * through sample(partialTicks).
     */
    private final OverlayArmWeight overlayLeftWeight = new OverlayArmWeight();
    private final OverlayArmWeight overlayRightWeight = new OverlayArmWeight();
    /**
     * Set when a loop wraps while a variation crossfade and overlay mask are active, so the frame
     * rendered just after the wrap keeps the pre-wrap timeline; applyTransformations fades the
     * offset out by (1 - partialTicks), and tick zeroes it again first thing.
     */
    private float variationLoopPreviousTimeOffset;
    private float variationLoopPreviousExpressionOffset;
    private static final boolean DEBUG_COMPAT_IDLE = false;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicInteger NEXT_DEBUG_INSTANCE_ID = new AtomicInteger();
    /**
     * Default blend-out length in "blend seconds"; tick subtracts baseDelta / blendOutSlow each
     * tick, so with BLEND_OUT_SLOW 1.8 a 0.28 blend-out lasts 0.28 * 1.8 = 0.504 real seconds.
     */
    private static final float BLEND_OUT_SECONDS = 0.28f;
    private static final float BLEND_IN_SECONDS = 0.2f;
    /**
     * Divisor for blend-out countdowns; 1.0 makes a countdown run in real seconds, larger values
     * stretch it.
     */
    private static final float BLEND_OUT_SLOW = 1.8f;
    /**
     * Blend-in countdowns are divided by this value, which leaves them unchanged at 1.0.
     */
    private static final float BLEND_IN_SLOW = 1.0f;
    private static final float ANIM_POS_X_OFFSET = 0.0f;
    private static final float ANIM_POS_Z_OFFSET = 0.0f;
    /**
     * Timeline effects named like "anim_speed_1.5" or "anim_speed_2,5x" set the clip's playback
     * speed; the text after the prefix is parsed by the pattern below.
     */
    private static final String ANIM_SPEED_PREFIX = "anim_speed_";
    /**
     * Matches only the leading signed number, with "." or "," as decimal mark, so any suffix such
     * as "x" is ignored.
     */
    private static final Pattern ANIM_SPEED_VALUE_PATTERN = Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");
    /**
     * Parsed anim_speed values are bounded to this range before the global config scaling is
     * applied.
     */
    private static final float MIN_TIMELINE_SPEED = 0.5f;
    private static final float MAX_TIMELINE_SPEED = 5.5f;
    /**
     * Defaults restored by resetLoopSpeedParams; setLoopSpeedParams keeps the maximum at 1 or more
     * and the ramp within 0..1.
     */
    private static final float DEFAULT_LOOP_SPEED_MAX = 2.0f;
    private static final float DEFAULT_LOOP_SPEED_RAMP = 0.6f;
    private static final float LOOP_SPEED_MAX_LIMIT = 1.0f;
    private static final float LOOP_SPEED_RAMP_LIMIT = 1.0f;
    /**
     * armTuningSuppressAlpha moves toward 1 with a step of deltaSeconds / 0.18 per tick and back
     * toward 0 with deltaSeconds / 0.48, so suppression comes in faster than it goes.
     */
    private static final float ARM_TUNING_SUPPRESS_IN_SECONDS = 0.18f;
    private static final float ARM_TUNING_SUPPRESS_OUT_SECONDS = 0.48f;
    /**
     * Starting value for the rebase return multiplier; a rebased play replaces it with the queued
     * override or DEFAULT_REBASE_RETURN_SPEED_MULTIPLIER.
     */
    private static final float REBASE_RETURN_SPEED_MULTIPLIER = 1.7f;
    /**
     * The hide and show markers decide by whichever came last whether an empty off-hand arm is
     * hidden; the start and stop markers open and close dual-handed windows while the off-hand
     * holds an item.
     */
    private static final String HIDE_OFFHAND_IF_EMPTY_EFFECT = "hide_offhand_if_empty";
    private static final String SHOW_OFFHAND_IF_EMPTY_EFFECT = "show_offhand_if_empty";
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";
    /**
     * Stays set while a finished clip blends out; applyTransformations sets it to null once
     * neither playback nor blend-out remains.
     */
    private AnimationClip currentClip;
    private final int debugInstanceId = NEXT_DEBUG_INSTANCE_ID.incrementAndGet();
    /**
     * currentTime is the clip time used for keyframe lookup; expressionTime advances by the same
     * delta but is not wrapped by playAtTime, can be set separately for variations, and drives
     * keyframe expressions and rebase return progress.
     */
    private float currentTime;
    private float prevTime;
    /**
     * Incremented on every successful playInternal; custom flags and the overlay mask are bound to
     * it, so they expire when a new playback starts.
     */
    private long playbackId;
    private float playbackEntryTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private boolean currentClipFinishedNaturally;
    /**
     * Queued by hideOffhandIfEmptyAfterNaturalFinish and consumed by the next playInternal: if
     * that play starts the same clip, ForCurrentClip is set, and a natural finish of it sets the
     * latch, which keeps an empty off-hand hidden after the clip is gone.
     */
    private AnimationClip hideOffhandAfterNaturalFinishTarget;
    private boolean hideOffhandAfterNaturalFinishForCurrentClip;
    private boolean hideOffhandAfterNaturalFinishLatched;
    private long playGeneration;
    /**
     * Blend countdowns in seconds; the prev copies hold last tick's value so render code can read
     * the value part-way between ticks.
     */
    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;
    /**
     * Pose per bone captured when the blend-out starts; bones return from these samples toward
     * identity, or slide down for a withdrawing arm.
     */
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
    /**
     * Per-bone start pose for blend-in; used only while blendInFromActive is true.
     */
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private final Map<String, Sample> proceduralActionOrigins = new HashMap<>();
    /**
     * rebaseFrom holds the visible pose at the switch and rebaseOrigin the new clip's pose at its
     * start time; each frame the new clip's motion since its origin is added to rebaseFrom.
     */
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
    /**
     * One-shot values read and cleared by the next rebased play.
     */
    private Float nextRebaseReturnSpeedMultiplier;
    private class_1306 nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    /**
     * When true, blendInClip keeps advancing in tick at its own speed and is sampled live as the
     * blend-in source, instead of a frozen snapshot.
     */
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;
    /**
     * Non-null while a variation crossfade runs; it then supplies the track set and the samples,
     * and the plain blend-in factor is ignored.
     */
    private TimelineCrossfade<Sample> variationBlend;
    /**
     * activeArm is the arm last requested; clipArm is latched at play time; blendArm is latched at
     * blend-out, with its filter off when the clip was dual-handed at that moment.
     */
    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private class_1306 blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = BLEND_OUT_SECONDS;
    private float blendInDuration = BLEND_IN_SECONDS;
    private boolean blendInRealTime;
    private boolean nextBlendInRealTime;
    private float blendOutSlow = BLEND_OUT_SLOW;
    private boolean smoothBlendOut;
    /**
     * While set, sampleReturn moves this arm's bones down by withdrawalDistance times blend-out
     * progress instead of blending them to identity.
     */
    private class_1306 withdrawingArm;
    private float withdrawalDistance;
    private static final float HIDDEN_ARM_DISTANCE = 48.0f;
    /**
     * Applied by beginBlendOut only when the clip finished naturally; then it replaces the
     * blend-out duration and the slow factor becomes 1.
     */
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
    /**
     * While true, tick leaves clip time where it is and render paths sample time 0, so the first
     * pose blends in before the clip moves; it clears when the blend-in countdown reaches zero.
     */
    private boolean preBlendInActive;
    private boolean currentClipEquipTuning;
    private AnimationClip currentCompatIdle;
    private class_1306 currentCompatIdleArm;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    /**
     * Set by handoffToLoopAtCurrentTick so the next tick uses a zero animation delta, because the
     * overflow past the end was already placed into the loop's start time.
     */
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;
    /**
     * Set by stopWithoutClear so the next clearing pass in applyTransformations leaves the parts'
     * last transforms in place.
     */
    private boolean skipClearOnStop;
    /**
     * Clear and skip requests hold only for the tick in which they were made; applyTransformations
     * drops them once tickCounter has moved on.
     */
    private class_1306 pendingClearArm;
    private int pendingClearArmTick = -1;
    private class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;
    /**
     * Skips one arm for a whole playback; it is taken from nextForcedSkipArm at play time, and
     * nextForcedSkipArmSet lets a queued null count as a real value.
     */
    private class_1306 forcedSkipArm;
    private class_1306 nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    /**
     * Per-arm blend-in countdowns started by requestBlendInArm; they count down by animation delta
     * and are read against BLEND_IN_SECONDS.
     */
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;
    private int tickCounter;
    /**
     * While frozen, tick pins all clip and expression times to 0 each tick.
     */
    private boolean frozen;
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    /**
     * Reset to 1 at the start of every tick, so the animation delta is multiplied by 1.
     */
    private float loopSpeedBoost = 1.0f;
    private float loopSpeedMax = DEFAULT_LOOP_SPEED_MAX;
    private float loopSpeedRamp = DEFAULT_LOOP_SPEED_RAMP;
    private boolean ignoreDualHanded;
    private boolean suppressArmTracks;
    private boolean paused;
    /**
     * Arm that was driving the outgoing clip when the active arm changed; the next playInternal
     * uses it to keep that clip alive as the secondary layer.
     */
    private class_1306 pendingOverlapSourceArm;
    /**
     * Secondary layer state: a clip with its own time, speed, pause flag and blend countdowns,
     * bound to one arm unless its dual-handed window is active and not suppressed.
     */
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private class_1306 overlapArm;
    private boolean overlapPaused;
    /**
     * Marks the secondary as the arm's compatibility idle; with this set it may drive bones even
     * without a primary clip, and it takes part in rebase and blend-in sources.
     */
    private boolean overlapCompatIdle;
    private boolean overlapDualHandedSuppressed;
    /**
     * When pinned, primary stops and interrupts leave the secondary in place, and playInternal
     * does not move the outgoing clip into it.
     */
    private boolean secondaryClipPinned;
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    /**
     * Tuning factors captured when a secondary blend-in or a primary blend-out starts;
     * blendSecondaryIdleTuning fades from them, with 1 as default for a missing arm.
     */
    private final Map<class_1306, Float> overlapArmTuningFrom = new EnumMap<>(class_1306.class);
    private final Map<class_1306, Float> overlapGlobalTuningFrom = new EnumMap<>(class_1306.class);
    private final Map<class_1306, Float> blendOutArmTuningFrom = new EnumMap<>(class_1306.class);
    private final Map<class_1306, Float> blendOutGlobalTuningFrom = new EnumMap<>(class_1306.class);
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
    /**
     * 0 means runtime arm tuning is fully applied, 1 means fully suppressed; eased in
     * tickArmTuningSuppression.
     */
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    /**
     * Captured at play time so that a change of the held tool partway through the clip does not
     * change which arm keeps its tuning.
     */
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private class_1306 latchedTriggerArm;
    private String lastCompatIdleSnapshot = "";
    private PunchyTuningConfig.CustomFlags currentCustomFlags;
    /**
     * Starts at -1 so no flags are reported before the first setCurrentCustomFlags.
     */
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
        // The flags stay visible only until playbackId changes, which every successful play does
        // except a variation continuing the same action.
        this.currentCustomFlags = flags;
        this.customFlagsPlaybackId = getPlaybackId();
    }

    /**
     * Returns the current custom flags for this handler, or {@code null} once a new playback has started.
     */
    public PunchyTuningConfig.CustomFlags getCurrentCustomFlags() {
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

    /**
     * The flags are set after the call because setSecondaryClipAtTime resets overlapCustomFlags to
     * null.
     */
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
        // Set after the call for the same reason: the delegated setup clears the flags.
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

    /**
     * playbackId is left unchanged when the clip is blocked, so the change tells that a play
     * really started; clearing preBlendInActive then lets the clip's time advance during its
     * blend-in instead of holding at 0.
     */
    public void playWithAdvancingBlendIn(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        long previousPlayback = this.playbackId;
        play(clip, speedMultiplier, skipBlendIn, holdOnLastFrame);
        if (this.playbackId != previousPlayback) {
            this.preBlendInActive = false;
        }
    }

    /**
     * Starts normally, then moves to startTime. Looping clips wrap it (length 2, start -0.5 gives
     * 1.5; start 5 gives 1); other clips keep it within 0..length through method_15363.
     * expressionTime keeps the unwrapped startTime.
     */
    public void playAtTime(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, float startTime) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
        if (clip == null) {
            return;
        }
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
        this.expressionTime = startTime;
        this.prevExpressionTime = startTime;
        // Clip time is already placed, so waiting at time 0 for the blend-in is dropped.
        this.preBlendInActive = false;
    }

    public boolean handoffToLoopAtCurrentTick(
            AnimationClip loopClip,
            float loopSpeedMultiplier,
            float baseDeltaSeconds,
            float animationSpeed) {
        // A blend of 0 seconds makes the loop replace the current clip directly.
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
        // Frozen or paused clips never reach their end on their own, so no handoff is attempted.
        if (loopClip == null || currentClip == null || !isPlaying || paused || frozen) {
            return false;
        }
        float currentLength = currentClip.getLength();
        if (currentLength <= 0.0f) {
            return false;
        }
        // Uses the same speed rules as tick, so the predicted crossing matches the one tick would
        // compute.
        float currentDelta = computeCurrentClipAnimDelta(baseDeltaSeconds, animationSpeed);
        // Overflow past the end on this tick: currentTime 0.95, delta 0.1 and length 1.0 give
        // loopStart 0.05. A negative value means the end is not reached yet; the small tolerance
        // still accepts a crossing that lands exactly on the end despite float rounding.
        float loopStart = currentTime + currentDelta - currentLength;
        if (loopStart < -0.0001f) {
            return false;
        }
        if (blendSeconds > 0.0f) {
            // Convert the overflow into real seconds, then into time on the loop clip.
            float overflow = Math.max(0.0f, loopStart);
            // Turns clip overflow back into real seconds and replays them at the loop's speed:
            // overflow 0.05 with base 0.05 s and delta 0.1 is 0.025 s, which computeAnimDelta
            // converts to loop-clip time.
            float realDelta = overflow * baseDeltaSeconds / Math.max(1.0e-6f, currentDelta);
            loopStart = computeAnimDelta(loopClip, 0.0f, realDelta, animationSpeed, loopSpeedMultiplier);
            // The queued settings are consumed by playVariationAtTime, so the crossfade uses
            // real-time SMOOTH easing over blendSeconds.
            setBlendInDurationNext(blendSeconds);
            setBlendInEasingNext(BlendInEasing.SMOOTH);
            setBlendInRealTimeNext();
            playVariationAtTime(loopClip, loopSpeedMultiplier, false, 0.0f, 0.0f, false);
            // Forces looping even when the loop clip is not marked as a loop.
            setLooping(true);
        } else {
            // Skipping blend-in lets the loop take over on this very tick.
            playInternal(loopClip, loopSpeedMultiplier, true, false, false);
        }
        float loopLength = loopClip.getLength();
        float loopDelta = Math.max(0.0f, loopStart);
        if (loopLength > 0.0f) {
            // Wraps an overflow longer than the loop itself; a zero-length loop starts at 0.
            loopDelta %= loopLength;
            if (loopDelta < 0.0f) {
                loopDelta += loopLength;
            }
        } else {
            loopDelta = 0.0f;
        }
        currentTime = loopDelta;
        // prevTime 0 makes this tick's render interval run from the loop's start up to the carried
        // overflow.
        prevTime = 0.0f;
        expressionTime = loopDelta;
        prevExpressionTime = 0.0f;
        preBlendInActive = false;
        // The next tick will use a zero delta so the overflow is not added twice.
        exactLoopHandoffConsumesTick = true;
        return true;
    }

    /**
     * Same start-time placement as playAtTime, but entered through the dynamic blend from the
     * currently visible clip.
     */
    public void playAtTimeWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playWithBlendFromCurrentDynamic(clip, speedMultiplier, holdOnLastFrame);
        if (clip == null) {
            return;
        }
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
        this.expressionTime = startTime;
        this.prevExpressionTime = startTime;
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

    /**
     * Starts a variation whose pose crossfades from the outgoing pose along a shared timeline. If
     * a crossfade is already running, it is retimed and retargeted instead of being replaced, so
     * quick successive variations chain without a pop.
     */
    private void playVariationAtTime(
            AnimationClip clip,
            float speedMultiplier,
            boolean holdOnLastFrame,
            float startTime,
            float startExpressionTime,
            boolean continuingAction,
            class_1306 enteringArm,
            boolean enterFromBelow) {
        if (clip == null || PunchyAnimationManager.shouldBlockClip(clip, this.activeArm)) {
            return;
        }
        // The outgoing state is captured first, because the play call below overwrites clip,
        // times, playbackId and loop policy.
        TimelineCrossfade<Sample> previous = this.variationBlend;
        AnimationClip cutClip = currentClip;
        float cutTime = currentTime;
        float cutExpressionTime = expressionTime;
        boolean cutPlaying = isPlaying && cutClip != null;
        VariationLoopPolicy cutLoopPolicy = variationLoopPolicy;
        long cutPlaybackId = playbackId;

        playAtTimeWithBlendFromCurrent(clip, speedMultiplier, holdOnLastFrame, startTime);
        // A continuing action keeps the old playbackId, so anything keyed to getPlaybackId, such
        // as custom flags, treats it as the same playback.
        if (continuingAction && cutPlaying) {
            playbackId = cutPlaybackId;
        }
        expressionTime = startExpressionTime;
        prevExpressionTime = startExpressionTime;
        if (previous != null) {
            // Re-express the running crossfade's timeline relative to the new clip's clock.
            previous.shiftTimeline(cutTime - currentTime, cutExpressionTime - expressionTime);
        }

        if (previous == null) {
            // A copy is needed because tick clears blendInFrom when the blend-in ends, while the
            // crossfade may still sample this pose.
            Map<String, Sample> retainedPose = Map.copyOf(blendInFrom);
            TimelineCrossfade.Pose<Sample> previousPose;
            if (cutPlaying) {
                // The cut clip is sampled at new time plus (cutTime - currentTime): cut at 0.8 and
                // new start 0.0 means new time 0.1 samples the old clip at 0.9, so it keeps moving
                // during the fade.
                TimelineCrossfade.Pose<Sample> cutPose = variationPose(cutClip, cutTime - currentTime, cutExpressionTime - expressionTime, cutLoopPolicy);
                Set<String> tracks = new HashSet<>(cutPose.tracks());
                tracks.addAll(retainedPose.keySet());
                // Bones the cut clip does not key fall back to the retained blend-in snapshot, so
                // bones that were still blending in keep their pose.
                previousPose = new TimelineCrossfade.Pose<>(tracks, (bone, time, expression) ->
                        cutPose.tracks().contains(bone) ? cutPose.sampler().sample(bone, time, expression) : retainedPose.get(bone));
            } else {
                previousPose = new TimelineCrossfade.Pose<>(retainedPose.keySet(), (bone, time, expression) -> retainedPose.get(bone));
            }
            // Bones missing from either side crossfade against Sample.identity, and samples are
            // mixed with blendBetweenSamples.
            previous = new TimelineCrossfade<>(previousPose, Sample::identity, this::blendBetweenSamples);
        }
        TimelineCrossfade.Pose<Sample> next = variationPose(clip, 0.0f, 0.0f, variationLoopPolicy);
        // The entering arm's tracks on the outgoing side are replaced by the incoming clip's own
        // pose, so that arm does not crossfade from a pose it never showed; with enterFromBelow
        // that pose is moved down by HIDDEN_ARM_DISTANCE, item bones excepted, so the arm rises
        // into view.
        if (!continuingAction && enteringArm != null) {
            if (enterFromBelow) {
                OverlayArmWeight armWeight = enteringArm == class_1306.field_6182 ? overlayLeftWeight : overlayRightWeight;
                // The arm's overlay weight is snapped to full, so the mask cannot hide the
                // entrance.
                armWeight.reset(1.0f);
            }
            Set<String> armTracks = new HashSet<>();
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
                        Sample sample = next.tracks().contains(bone) ? next.sampler().sample(bone, time, expression) : Sample.identity();
                        return enterFromBelow && !isItemGripOrHeldItemBone(bone) ? translateSampleDown(sample, HIDDEN_ARM_DISTANCE) : sample;
                    }));
        }
        // blendInDuration was just set by playInternal, from any queued override or the default.
        previous.retarget(next, blendInDuration);

        // This is assigned after the play call, which cleared variationBlend; the ordinary and
        // dynamic blend-in are turned off because the crossfade replaces them.
        this.variationBlend = previous;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.preBlendInActive = false;
    }

    /**
     * Builds a sampler over the clip's tracks that shifts time by the given offsets. Negative
     * times sample 0, and times past the end wrap when the policy loops or else stay at the end:
     * length 1 and offset 0.8 put time 0.5 at 0.3 when looping and at 1.0 otherwise.
     */
    private TimelineCrossfade.Pose<Sample> variationPose(
            AnimationClip source,
            float timeOffset,
            float expressionOffset,
            VariationLoopPolicy loopPolicy) {
        return new TimelineCrossfade.Pose<>(source.getTracks().keySet(), (bone, time, expression) -> {
            BoneTrack track = source.getTracks().get(bone);
            float sampleTime = Math.max(0.0f, time + timeOffset);
            float sampleExpressionTime = expression + expressionOffset;
            float length = source.getLength();
            if (length > 0.0f) {
                // The policy is read on every call, so stopping a loop later stops wrapping in
                // poses that were already built.
                if (loopPolicy.looping && sampleTime >= length) {
                    sampleTime %= length;
                    sampleExpressionTime = Math.max(0.0f, sampleExpressionTime) % length;
                } else {
                    sampleTime = Math.min(sampleTime, length);
                }
            } else {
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

    /**
     * Loop behavior of a variation.
     */
    private static final class VariationLoopPolicy {
        /**
         * Mutable so that loop changes reach samplers that already captured this object.
         */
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
            // Requesting the same target again keeps the easing in progress instead of restarting
            // it.
            if (target == this.target) return;
            this.from = this.current;
            this.target = target;
            this.elapsed = 0f;
            this.duration = Math.max(0f, durationSec);
            // A zero duration jumps at once; tick then keeps current at the target.
            if (this.duration == 0f) this.current = this.target;
        }

        /**
         * Example: from 0 toward 1 over 0.2 s with 0.05 s ticks reaches elapsed 0.05, 0.10, 0.15,
         * 0.20, and each value is eased with smoothStep of elapsed/duration.
         */
        void tick(float deltaSec) {
            // previous is taken before the update so that sample(partialTicks) spans exactly this
            // tick's change.
            this.previous = this.current;
            this.elapsed = Math.min(this.duration, this.elapsed + Math.max(0f, deltaSec));
            float eased = this.duration > 0f ? Easing.smoothStep(this.elapsed / this.duration) : 1f;
            this.current = this.from + (this.target - this.from) * eased;
        }

        float sample(float partialTick) {
            return class_3532.method_16439(partialTick, this.previous, this.current);
        }
    }

    /**
     * Used after a rebased play consumes, or lacks, a queued return-speed override.
     */
    private static final float DEFAULT_REBASE_RETURN_SPEED_MULTIPLIER = 1.7f;

    /**
     * Rebases the new clip from what another handler is showing. The source handler's state is
     * copied first; each of this clip's bones then gets the source's visible pose as rebaseFrom
     * and this clip's pose at startTime as rebaseOrigin. The result always returns to the clip's
     * own motion when any bone was rebased, and falls back to this handler when the source is null
     * or itself.
     */
    public void playAtTimeRebasedFromHandlerReturnToOrigin(PoseHandler sourceHandler, AnimationClip clip, float speedMultiplier,
                                                           boolean holdOnLastFrame, float startTime) {
        if (sourceHandler == null || sourceHandler == this) {
            playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, holdOnLastFrame, startTime);
            return;
        }

        AnimationClip previousClip = sourceHandler.currentClip;
        Map<String, Sample> previousRebaseFrom = new HashMap<>(sourceHandler.rebaseFrom);
        Map<String, Sample> previousRebaseOrigin = new HashMap<>(sourceHandler.rebaseOrigin);
        boolean previousRebaseActive = sourceHandler.rebaseActive;
        boolean previousRebaseReturnToOrigin = sourceHandler.rebaseReturnToOrigin;
        float previousRebaseStartTime = sourceHandler.rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = sourceHandler.rebaseReturnSpeedMultiplier;
        // The source's arm limits which bones are rebased: bones of the other arm keep this clip's
        // own pose, and unsided bones are always rebased.
        class_1306 previousArm = sourceHandler.clipArmFilter ? sourceHandler.clipArm : sourceHandler.activeArm;
        float previousTime = sourceHandler.currentTime;
        float previousExpressionTime = sourceHandler.expressionTime;
        // The source counts only while its clip plays or is still blending out.
        boolean previousActive = previousClip != null
            && (sourceHandler.isPlaying || sourceHandler.hasBlendOutRenderInterval());

        // Blend-in is skipped because the rebase itself provides the continuity from the old pose.
        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        // The queued multiplier is used once and kept at 0.01 or more; the default applies
        // otherwise.
        rebaseReturnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
            ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
            : DEFAULT_REBASE_RETURN_SPEED_MULTIPLIER;
        nextRebaseReturnSpeedMultiplier = null;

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
            if (previousArm != null && boneArm != null && boneArm != previousArm) {
                continue;
            }

            // Sampling runs on the source handler so its own compat idle and blend-out state
            // decide what was visible.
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
            // The origin uses startTime for both clip time and expression time, the point from
            // which the clip's motion is measured.
            Sample origin = sampleTrack(targetTrack, startTime, startTime, clip);
            rebaseFrom.put(boneName, from);
            rebaseOrigin.put(boneName, origin);
        }
        rebaseActive = !rebaseFrom.isEmpty();
        rebaseReturnToOrigin = rebaseActive;
    }

    /**
     * Shared body of the self-rebased plays: captures what this handler displays, starts the new
     * clip at startTime without blend-in, and stores per-bone from/origin pairs so the clip plays
     * as offsets from the old pose.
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
        // A queued source arm overrides the arm guess; "use both arms" clears it, so bones of
        // every arm are rebased.
        class_1306 previousArm = nextRebaseSourceArm;
        boolean forceBothArms = nextRebaseUseBothArms;
        nextRebaseSourceArm = null;
        nextRebaseUseBothArms = false;
        if (forceBothArms) {
            previousArm = null;
        }
        if (previousArm == null) {
            // With a clip, the arm latched at play time is the source arm; with none, the active
            // arm is preferred.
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
        // A blend-out still counts as visible, so a rebase started mid blend-out begins from the
        // returning pose.
        boolean previousActive = previousClip != null && (isPlaying || hasBlendOutRenderInterval());
        // With no primary showing, a compat idle secondary is the visible source; its rebase state
        // is neutral because it has none.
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

        // Replaying the same clip skips the rebase, since the clip would be rebased from itself.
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
        // Unlike the other-handler variant, returning to the clip's own motion is optional here.
        rebaseReturnToOrigin = rebaseActive && returnToOrigin;
    }

    /**
     * Resolves the pose one bone showed before a switch. Priority: a compat idle secondary driving
     * that bone's arm (item bones excepted), then identity when there was no clip, then a smooth
     * blend-out still in progress on this clip, then the previous clip's track with its captured
     * rebase. Bones the previous clip did not key come back as identity.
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

        // During a smooth blend-out, the visible pose is the return pose at the current progress,
        // not the last sample of the clip.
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
     * Reproduces a previous clip's displayed pose from captured rebase state, because the live
     * fields are reset by the time this runs. Without a rebase the raw sample is returned; with
     * one, the rebased sample is blended back toward the raw sample by return progress.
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
     * Same curve as resolveRebaseReturnProgress but with captured inputs. Example: length 2, start
     * 0.5, multiplier 1.7 and evalTime 1.0 give (0.5 / 1.5) * 1.7 = 0.567, eased to 1 - 0.433³ ≈
     * 0.919; the return is complete at 0.5 + 1.5 / 1.7 ≈ 1.38.
     */
    private float resolveCapturedRebaseReturnProgress(AnimationClip clip, float evalTime, float startTime,
                                                      float returnSpeedMultiplier) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            // A zero-length clip counts as already returned.
            return 1.0f;
        }

        float start = Math.max(0.0f, Math.min(startTime, length));
        if (evalTime <= start) {
            return 0.0f;
        }

        float duration = Math.max(0.0001f, length - start);
        float progress = class_3532.method_15363(((evalTime - start) / duration)
            * Math.max(0.01f, returnSpeedMultiplier), 0.0f, 1.0f);
        return easeOutCubic(progress);
    }

    /**
     * Starts a clip that blends in from the outgoing clip while that clip keeps playing, so the
     * source pose is live rather than frozen. The visible arm pose is captured first as a fallback
     * for bones the outgoing clip does not key.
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
        // currentClip == clip is false when the play was blocked; a running variation crossfade is
        // not used as a live source.
        if (previousPlaying && currentClip == clip && !outgoingVariationBlend) {
            // These are set after playInternal, which resets them.
            blendInDynamic = true;
            blendInClip = previousClip;
            blendInTime = previousTime;
            blendInPrevTime = previousPrevTime;
            blendInSpeedMultiplier = previousSpeedMultiplier;
            // With no blend-in time, for example a zero queued duration, a live source is
            // pointless and is dropped.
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
     * Takes a frozen snapshot of the current clip's tracks at currentTime, without variation or
     * rebase, and forces a blend-in from it. When only a compat idle secondary is showing, the
     * visible-source capture is used instead.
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

    /**
     * Common start path for every play variant. Resets playback state, consumes the queued next*
     * values, may move the outgoing clip into the secondary layer, and chooses the blend-in
     * source. A blocked clip returns at once, having consumed only nextBlendInRealTime, so the
     * other queued values wait for the next successful play.
     */
    private void playInternal(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame,
                              boolean forceBlendIn) {
        // Any new play cancels a pending handoff tick-skip.
        exactLoopHandoffConsumesTick = false;
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) {
            nextBlendInRealTime = false;
            return;
        }
        // When only a compat idle secondary is visible, the blend-in starts from it even if the
        // caller did not ask for a blend.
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
        // Keeps the outgoing clip on the arm it leaves. A dual-handed clip giving way to a
        // single-handed one stays on the arm opposite the target arm, with dual-handedness
        // suppressed; a single-handed clip whose arm changes stays on its previous arm. A pinned
        // secondary is never replaced.
        if (!secondaryClipPinned && !preserveOverlap) {
            class_1306 previousArm = pendingOverlapSourceArm != null ? pendingOverlapSourceArm
                : (clipArmFilter ? clipArm : activeArm);
            class_1306 targetArm = activeArm;
            boolean previousDual = isPlaying && currentClip != null
                && isDualHandedActive(currentClip, currentTime);
            boolean incomingDual = clip != null && isDualHandedActive(clip, 0.0f);
            if (previousDual && !incomingDual && targetArm != null) {
                preserveOverlap = true;
                // field_6182 and field_6183 are the two arm values; this picks the one that is not
                // targetArm.
                preserveOverlapArm = targetArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
            }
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
        // Without a forced blend, a clip that replaces one still playing or blending out cuts in
        // at once; blend-in from identity happens only from rest.
        boolean effectiveSkip = skipBlendIn || (!forceBlendIn && (isPlaying || hasBlendOutRenderInterval()));

        hideOffhandAfterNaturalFinishLatched = false;
        // The queued hide target applies only if this play starts that same clip; it is consumed
        // either way.
        hideOffhandAfterNaturalFinishForCurrentClip = clip != null && clip == hideOffhandAfterNaturalFinishTarget;
        hideOffhandAfterNaturalFinishTarget = null;
        currentClip = clip;
        currentClipEquipTuning = false;
        // Resolved per play, since the idle clip depends on the arm and held items at this moment.
        captureCompatIdleReference();
        if (nextForcedSkipArmSet) {
            forcedSkipArm = nextForcedSkipArm;
            nextForcedSkipArm = null;
            nextForcedSkipArmSet = false;
        } else {
            forcedSkipArm = null;
        }
        // When the off-hand holds an item, a clip with dual-handed effects can start at its first
        // off-hand start marker instead of 0.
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
        // Queued values apply to this play only; otherwise the defaults come back.
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = BLEND_IN_SECONDS;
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
        // Only a forced blend keeps the source pose captured before this call.
        if (!forceBlendIn) {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        // For a dual-handed start, an empty off-hand's bones are seeded with the clip's own start
        // pose (only where nothing was captured), so that arm does not grow out of the identity
        // pose.
        if (!effectiveSkip && clip != null && isDualHandedActive(clip, initialTime)) {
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
        // Speeds are kept at 0.01 or more, so the clip always advances and no division meets zero.
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
        preBlendInActive = !effectiveSkip && blendInRemaining > 0.0f;
        this.holdOnLastFrame = holdOnLastFrame;
        // A clip held on its last frame never loops, even if marked as a loop.
        variationLoopPolicy = new VariationLoopPolicy(clip != null && clip.isLoop() && !holdOnLastFrame);
        holdReleasePending = false;
        paused = false;
        clipArm = activeArm;
        clipArmFilter = activeArm != null;
        // Runs after isPlaying and currentClip are set, since the latch requires both.
        latchCompatKeepTriggerArmState();
        clearArmBlend();
        // Only action clips notify the movement state machine; equip and idle clips do not.
        if (clip != null && activeArm != null && !isEquipClip(clip) && !isIdleLikeClip(clip)) {
            MovementStateMachine.get().triggerActionAnimation(activeArm);
        }
    }

    /**
     * A switch of arm during a single-handed clip records the old arm, so the next play keeps the
     * outgoing clip on it. While idle, the latched clip arm follows the active arm at once.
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
     * Same bookkeeping as setActiveArm but requested explicitly; dual-handed clips keep both arms,
     * so nothing is recorded for them.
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

    public void requestClearArm(class_1306 arm) {
        // Tagged with the current tick; applyTransformations honours it only until the next tick.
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

    /**
     * Applied by the next successful playInternal; passing null still replaces any earlier queued
     * arm.
     */
    public void setForcedSkipArmForNextPlay(class_1306 arm) {
        this.nextForcedSkipArm = arm;
        this.nextForcedSkipArmSet = true;
    }

    /**
     * Restarts that arm's blend-in over BLEND_IN_SECONDS; with no clip playing it does nothing.
     */
    public void requestBlendInArm(class_1306 arm) {
        if (arm == null || this.currentClip == null || !this.isPlaying) {
            return;
        }

        setArmBlendRemaining(arm, BLEND_IN_SECONDS);
        setArmBlendPrevRemaining(arm, BLEND_IN_SECONDS);
    }

    /**
     * Affects only the primary bone loop: bones with left/right names are skipped there.
     */
    public void setSuppressArmTracks(boolean suppressArmTracks) {
        this.suppressArmTracks = suppressArmTracks;
    }

    public void setSecondaryClip(AnimationClip clip, class_1306 arm, float speed) {
        setSecondaryClipAtTime(clip, arm, speed, 0.0F);
    }

    /**
     * Installs a secondary clip with all of its blends reset. A null clip or arm clears the
     * secondary instead. The start time is bounded by method_15363 to the clip's length.
     */
    public void setSecondaryClipAtTime(AnimationClip clip, class_1306 arm, float speed, float startTime) {
        if (clip == null || arm == null) {
            clearSecondaryClip();
            return;
        }
        this.overlapClip = clip;
        this.overlapArm = arm;
        float safeSpeed = Math.max(0.01F, speed);
        float safeStartTime = class_3532.method_15363(startTime, 0.0F, clip.getLength());
        // A secondary that starts dual-handed needs the off-hand visible, so the hide latch is
        // released.
        if (isDualHandedActive(clip, safeStartTime)) {
            this.hideOffhandAfterNaturalFinishLatched = false;
        }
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
        this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
        debugCompatIdle("setSecondary",
                "clip=" + clipName(clip) + " arm=" + arm + " start=" + safeStartTime
                        + " compat=" + this.overlapCompatIdle);
    }

    public void setSecondaryClipPinned(boolean pinned) {
        this.secondaryClipPinned = pinned;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, class_1306 arm, float speed, float startTime) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speed, startTime, false, DEFAULT_OVERLAP_BLEND_IN);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(
            AnimationClip clip,
            class_1306 arm,
            float speed,
            float startTime,
            boolean armPoseOnlyBlend) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speed, startTime, armPoseOnlyBlend, DEFAULT_OVERLAP_BLEND_IN);
    }

    /**
     * Starts a secondary that blends in from the currently visible pose. The four tuning values
     * are read before setSecondaryClipAtTime replaces the overlap state, because those tuning
     * queries consult the old secondary.
     */
    public void setSecondaryClipAtTimeWithBlendFromCurrent(
            AnimationClip clip,
            class_1306 arm,
            float speed,
            float startTime,
            boolean armPoseOnlyBlend,
            float blendDuration) {
        float leftArmTuningFrom = secondaryTuningSource(class_1306.field_6182, false);
        float rightArmTuningFrom = secondaryTuningSource(class_1306.field_6183, false);
        float leftGlobalTuningFrom = secondaryTuningSource(class_1306.field_6182, true);
        float rightGlobalTuningFrom = secondaryTuningSource(class_1306.field_6183, true);
        setSecondaryClipAtTime(clip, arm, speed, startTime);
        if (clip == null || arm == null) {
            return;
        }
        // If nothing was captured, the secondary appears at once without a blend-in.
        captureVisibleSamplesForTargetClip(overlapBlendFrom, arm, clip, armPoseOnlyBlend);
        if (!overlapBlendFrom.isEmpty()) {
            overlapArmTuningFrom.put(class_1306.field_6182, leftArmTuningFrom);
            overlapArmTuningFrom.put(class_1306.field_6183, rightArmTuningFrom);
            overlapGlobalTuningFrom.put(class_1306.field_6182, leftGlobalTuningFrom);
            overlapGlobalTuningFrom.put(class_1306.field_6183, rightGlobalTuningFrom);
            // Kept above zero so the progress division stays finite.
            float duration = Math.max(0.0001F, blendDuration);
            overlapBlendInDuration = duration;
            overlapBlendInRemaining = duration;
            overlapPrevBlendInRemaining = duration;
        } else {
            overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
        }
        debugCompatIdle("setSecondaryBlendFromCurrent",
                "clip=" + clipName(clip) + " arm=" + arm
                        + " armOnly=" + armPoseOnlyBlend
                        + " blendFromSize=" + overlapBlendFrom.size());
    }

    /**
     * The secondary is paused and any blend-in cancelled; tick counts the blend-out down at
     * BLEND_OUT_SLOW, taking 0.28 * 1.8 = 0.504 s, then clears it.
     */
    public void clearSecondaryClipWithBlendOut() {
        if (overlapClip == null || overlapArm == null) {
            clearSecondaryClip();
            return;
        }
        overlapPaused = true;
        overlapPrevTime = overlapTime;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0F;
        overlapPrevBlendInRemaining = 0.0F;
        overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
        overlapPrevBlendRemaining = BLEND_OUT_SECONDS;
        overlapBlendRemaining = BLEND_OUT_SECONDS;
        debugCompatIdle("clearSecondaryBlendOut",
                "clip=" + clipName(overlapClip)
                        + " arm=" + overlapArm
                        + " compat=" + overlapCompatIdle);
    }

    public void setSecondaryPaused(boolean paused) {
        this.overlapPaused = paused;
    }

    /**
     * Compat idle needs both a clip and an arm; when the primary is blending out, the secondary's
     * blend-in drops bones the primary blend-out already hands over.
     */
    public void setSecondaryCompatIdle(boolean compatIdle) {
        this.overlapCompatIdle = compatIdle
                && overlapClip != null
                && overlapArm != null;
        if (overlapCompatIdle
                && !isPlaying
                && currentClip != null
                && hasBlendOutRenderInterval()) {
            // Bones still blending out of the primary clip are left to that blend-out.
            overlapBlendFrom.keySet().removeIf(blendFrom::containsKey);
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
     * Weight of the compat idle secondary. It is 0 when the playing primary itself keys and shows
     * every bone the idle keys; during the primary's blend-out over shared bones it follows that
     * blend-out's progress; otherwise it follows its own eased blend-in and ends at 1.
     */
    public float getSecondaryCompatIdleBlendWeight(float partialTicks) {
        if (!isSecondaryCompatIdle()) return 0.0F;
        // The secondary owns compat idle alone only while the primary pose doesn't really show
        // that arm or bone.
        if (isPlaying && currentClip != null) {
            boolean primaryDualPose = isDualHandedActive(getInterpolatedPrimaryTime(partialTicks));
            boolean primaryPoseOwnsCompatIdle = overlapClip.getTracks().keySet().stream().allMatch(boneName ->
                    currentClip.getTracks().containsKey(boneName)
                            && (primaryDualPose || activeArm == null
                            || isBoneForArm(boneName, activeArm))
            );
            if (primaryPoseOwnsCompatIdle) return 0.0F;
        }
        if (!isPlaying && currentClip != null
                && hasBlendOutRenderInterval()
                && overlapClip.getTracks().keySet().stream().anyMatch(blendFrom::containsKey)) {
            return getBlendOutProgress(partialTicks);
        }
        if (overlapBlendInRemaining <= 0.0F) return 1.0F;
        float remaining = class_3532.method_16439(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
        float linearProgress = 1.0F - remaining / Math.max(0.0001F, overlapBlendInDuration);
        return class_3532.method_15363(applyBlendInEasing(linearProgress), 0.0F, 1.0F);
    }

    /**
     * Full reset of the secondary, including the pin and the latched trigger-arm tuning.
     */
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
        this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
        this.pendingOverlapSourceArm = null;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.overlapCustomFlags = null;
    }

    /**
     * Interrupts of the primary clear the secondary unless it is pinned.
     */
    private void clearSecondaryClipForPrimaryInterrupt() {
        if (!secondaryClipPinned) {
            clearSecondaryClip();
        }
    }

    /**
     * Times are pinned at 0 here and on every tick while frozen.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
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

    /**
     * Eased 0..1 progress of the primary blend-out, or 1 when none runs. Example: duration 0.28
     * with 0.14 remaining gives linear 0.5 before easing; easeOutBack may overshoot, which
     * method_15363 then bounds.
     */
    public float getBlendOutProgress(float partialTicks) {
        if (!hasBlendOutRenderInterval()) return 1.0F;
        float interpolatedBlendRemaining = class_3532.method_16439(partialTicks, prevBlendRemaining, blendRemaining);
        float linearProgress = 1.0F - interpolatedBlendRemaining / Math.max(0.0001F, blendOutDuration);
        return class_3532.method_15363(applyBlendOutEasing(linearProgress), 0.0F, 1.0F);
    }

    /**
     * Product of the eased blend-in progress while playing and (1 - blend-out progress) while
     * returning; 0 when nothing is shown.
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
     * A smooth blend-out stays active one more tick after reaching zero, while prevBlendRemaining
     * is still positive, so the last render interval can still blend down to the end.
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
     * A real-time blend-in likewise stays active one tick past zero.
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

    /**
     * Follows the expression clock, the same input tick uses to decide when the return is
     * complete.
     */
    public float getRebaseReturnToOriginProgress(float partialTicks) {
        if (!rebaseActive || !rebaseReturnToOrigin || currentClip == null) {
            return 0.0F;
        }

        float interpolated = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
        return resolveRebaseReturnProgress(currentClip, interpolated);
    }

    /**
     * stop keeps currentClip so the next frame clears that clip's bones; this drops the clip at
     * once, so the next applyTransformations clears all parts when clearUnused is set.
     */
    public void resetImmediate() {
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

    /**
     * Looping is off while the clip is held on its last frame or set to stop after this pass.
     */
    public void setLooping(boolean looping) {
        this.forceLoop = looping;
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
     * While no mask clip is recorded (initially or after stop cleared it), the weights snap to
     * their targets; later calls ease toward new targets over transitionSeconds. A blocked arm
     * always snaps to 0.
     */
    public void setOverlayArmTargets(boolean left, boolean right, boolean leftBlocked, boolean rightBlocked,
            float transitionSeconds, PoseHandler foreground) {
        if (overlayArmMaskClip == null) {
            overlayRightWeight.reset(right && !rightBlocked ? 1.0F : 0.0F);
            overlayLeftWeight.reset(left && !leftBlocked ? 1.0F : 0.0F);
        }
        overlayArmMaskClip = currentClip;
        overlayArmMaskPlaybackId = playbackId;
        overlayForeground = foreground == this ? null : foreground;
        overlayLeftBlocked = leftBlocked;
        overlayRightBlocked = rightBlocked;
        if (leftBlocked) overlayLeftWeight.reset(0.0F);
        if (rightBlocked) overlayRightWeight.reset(0.0F);
        overlayRightWeight.target(right && !rightBlocked ? 1.0F : 0.0F, transitionSeconds);
        overlayLeftWeight.target(left && !leftBlocked ? 1.0F : 0.0F, transitionSeconds);
    }

    public boolean hasOverlayArmMask() {
        // A new play changes playbackId, so the mask lapses even if the same clip restarts.
        return currentClip != null && currentClip == overlayArmMaskClip && playbackId == overlayArmMaskPlaybackId;
    }

    /**
     * With no mask, every arm has full influence.
     */
    public float getOverlayArmInfluence(class_1306 arm, float partialTicks) {
        if (!hasOverlayArmMask() || arm == null) return 1.0F;
        if (isOverlayArmBlocked(arm, partialTicks)) return 0.0F;
        return (arm == class_1306.field_6182 ? overlayLeftWeight : overlayRightWeight)
                .sample(class_3532.method_15363(partialTicks, 0.0F, 1.0F));
    }

    /**
     * Stops any easing in progress at its current value.
     */
    public void freezeOverlayArmTargets() {
        overlayLeftWeight.target(overlayLeftWeight.current, 0.0F);
        overlayRightWeight.target(overlayRightWeight.current, 0.0F);
    }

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
        overlayLeftWeight.reset(1.0F);
        overlayRightWeight.reset(1.0F);
    }

    public boolean isCurrentDualHandedActive() {
        if (!isPlaying || currentClip == null) {
            return false;
        }
        return isDualHandedActive(currentTime);
    }

    /**
     * With a mask, both arms must be owned; otherwise the primary clip's or the secondary's
     * dual-handed window decides.
     */
    public boolean isDualHandedPoseActive(float partialTicks) {
        if (hasOverlayArmMask()) {
            return isArmPoseActive(class_1306.field_6182, partialTicks)
                    && isArmPoseActive(class_1306.field_6183, partialTicks);
        }
        float time = class_3532.method_16439(partialTicks, prevTime, currentTime);
        if (currentClip != null && (isPlaying || hasBlendOutRenderInterval())
                && isDualHandedActive(currentClip, time)) {
            return true;
        }
        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        return overlapClip != null
                && overlapArm != null
                && isSecondaryDualHandedActive(overlapRenderTime);
    }

    public boolean isArmPoseActive(class_1306 arm, float partialTicks) {
        return resolveArmPoseOwnership(arm, partialTicks).ownsArm();
    }

    /**
     * Decides which layer shows an arm: the primary (through the mask, or by dual-handedness,
     * active arm, or blend-out arm), then the secondary (its arm or its dual window). A layer
     * counts only if it keys bones for that arm, unless dual-handed.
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

        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        if (overlapClip != null && overlapArm != null) {
            boolean dualHanded = isSecondaryDualHandedActive(overlapRenderTime);
            boolean secondaryOwnsArm = dualHanded || overlapArm == arm;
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

    /**
     * Which animation layer currently owns the arm.
     */
    public enum ArmPoseLayer { NONE, PRIMARY, SECONDARY }

    /**
     * Arm ownership held by an animation layer.
     */
    public record ArmPoseOwnership(ArmPoseLayer layer, boolean ownsArm, boolean dualHanded) {
        /**
         * Shared result for arms no layer owns.
         */
        private static final ArmPoseOwnership NONE = new ArmPoseOwnership(ArmPoseLayer.NONE, false, false);
    }

    /**
     * True for any clip currently playing as c, whether it loops or not.
     */
    public boolean isLooping(AnimationClip c) {
        return isPlaying && currentClip == c;
    }

    public boolean isForceLooping() {
        return forceLoop;
    }

    public boolean hasLooped() {
        return hasLooped;
    }

    /**
     * Set loop-speed tuning; null values fall back to the defaults.
     */
    public void setLoopSpeedParams(Float maxSpeed, Float rampPercent) {
        float max = maxSpeed == null ? DEFAULT_LOOP_SPEED_MAX : maxSpeed;
        float ramp = rampPercent == null ? DEFAULT_LOOP_SPEED_RAMP : rampPercent;
        loopSpeedMax = Math.max(1F, max);
        loopSpeedRamp = class_3532.method_15363(ramp, 0F, 1F);
    }

    /**
     * Consumed by the next playInternal or stop.
     */
    public void setBlendInDurationNext(float seconds) {
        nextBlendInDuration = Math.max(0f, seconds);
    }

    /**
     * The next blend-in counts down in real seconds instead of animation time, so pausing or speed
     * changes do not stretch it.
     */
    public void setBlendInRealTimeNext() {
        nextBlendInRealTime = true;
    }

    public void setBlendInEasingNext(BlendInEasing easing) {
        nextBlendInEasing = easing == null ? BlendInEasing.SMOOTH : easing;
    }

    /**
     * Consumed by the next beginBlendOut.
     */
    public void setBlendOutDurationNext(float seconds) {
        nextBlendOutDuration = Math.max(0f, seconds);
    }

    public void setBlendOutSlowNext(float slow) {
        nextBlendOutSlow = Math.max(0.01f, slow);
    }

    /**
     * Used only if the clip finishes naturally; any play clears it.
     */
    public void setSmoothBlendOutOnFinish(float seconds) {
        smoothBlendOutOnFinish = Math.max(0f, seconds);
    }

    /**
     * Consumed by the next rebased play.
     */
    public void setRebaseReturnSpeedNext(float multiplier) {
        nextRebaseReturnSpeedMultiplier = Math.max(0.01f, multiplier);
    }

    /** Reset loop-speed tuning to defaults. */
    public void resetLoopSpeedParams() {
        setLoopSpeedParams(null, null);
    }

    /** Stop looping after the current iteration. */
    public void requestStopAfterCurrent() {
        // The policy object is changed in place, so crossfade samplers built from it stop wrapping
        // too.
        stopAfterCurrent = true;
        forceLoop = false;
        variationLoopPolicy.looping = false;
    }

    public boolean isPlaying() { return isPlaying; }

    public boolean didCurrentClipFinishNaturally() { return currentClipFinishedNaturally; }

    /** Return the currently playing clip. */
    public AnimationClip getCurrentClip() { return currentClip; }

    /**
     * A null arm accepts any owner; a clip latched to no arm is owned by an arm only while
     * dual-handed.
     */
    public boolean isCurrentClipOwnedBy(AnimationClip clip, class_1306 arm) {
        if (clip == null || currentClip != clip) return false;
        if (arm == null) return true;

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

    /**
     * Overall tuning factor for an arm, 0 or 1. The secondary decides when it drives the arm and
     * the primary does not visibly do so; otherwise the primary at its render time returns 0 under
     * use_keyframes_v2 or an active disable_tuning, except that disable_tuning leaves the
     * non-active arm alone outside dual-handed windows.
     */
    public float getTuningFactor(float partialTicks, class_1306 arm) {
        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        boolean overlapAffectsArm = clipAffectsArm(overlapClip, overlapArm, overlapRenderTime, arm);

        if (overlapAffectsArm && !primaryVisiblyAffectsArm(arm, overlapAffectsArm)) {
            boolean v2 = overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime);
            if (v2) return 0f;
            boolean noTune = overlapClip.hasEffectAny("disable_tuning") && overlapClip.isEffectActive("disable_tuning", overlapRenderTime);
            return noTune ? 0f : 1f;
        }

        if (currentClip == null) return 1f;
        float currentRenderTime = getInterpolatedPrimaryTime(partialTicks);
        if (preBlendInActive) {
            currentRenderTime = 0f;
        }

        boolean v2 = currentClip.isEffectActive("use_keyframes_v2", currentRenderTime);
        if (v2) return 0f;

        boolean noTune = currentClip.hasEffectAny("disable_tuning") && isPlaying && currentClip.isEffectActive("disable_tuning", currentRenderTime);
        if (noTune) {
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
            // Walk-on-water clips never disable arm tuning.
            if (isWalkOnWaterClip(overlapClip)) {
                overlapDisableArmTuning = false;
            }
            if (overlapDisableArmTuning) {
                // A compat idle fades from the tuning captured when it began rather than jumping.
                return overlapCompatIdle ? blendSecondaryIdleTuning(partialTicks, arm, 0.0f, false) : 0f;
            }

            if (overlapCompatIdle && overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime)
                    && !isSecondaryArmTuningKeepActive(overlapRenderTime, arm)) {
                return blendSecondaryIdleTuning(partialTicks, arm, 0.0f, false);
            }

            return overlapCompatIdle ? blendSecondaryIdleTuning(partialTicks, arm, 1.0f, false) : 1f;
        }

        if (currentClip == null && armTuningSuppressAlpha <= 0.0001f && prevArmTuningSuppressAlpha <= 0.0001f) {
            return 1f;
        }
        if (currentClip == null) return 1f;

        float keyframeAuthoredRenderTime = getInterpolatedPrimaryTime(partialTicks);
        // Equip clips without an authored compat idle keep full tuning unless they disable it
        // themselves.
        if (usesEquipTuning() && !hasAuthoredCompatIdle(arm)
                && (isPlaying || hasBlendOutRenderInterval())
                && !currentClip.isEffectActive("disable_arm_tuning", keyframeAuthoredRenderTime)) {
            return 1f;
        }

        // Equip clips over an authored v2 idle defer to the global factor, which fades tuning by
        // the v2 pose weight.
        if (usesEquipTuning() && hasAuthoredCompatIdle(arm)
                && currentClip.isEffectActive("use_keyframes_v2", keyframeAuthoredRenderTime)
                && !isArmTuningKeepActive(keyframeAuthoredRenderTime)
                && !isCompatKeepTriggerArmTuningActive(keyframeAuthoredRenderTime, arm)) {
            return getGlobalArmTuningFactor(partialTicks, arm);
        }

        float currentRenderTime = getInterpolatedPrimaryTime(partialTicks);
        if (preBlendInActive) {
            currentRenderTime = 0f;
        }

        boolean keepAT = isArmTuningKeepActive(currentRenderTime);
        boolean v2 = currentClip.isEffectActive("use_keyframes_v2", currentRenderTime);
        boolean keepTriggerAT = isCompatKeepTriggerArmTuningActive(currentRenderTime, arm);
        // After the clip ends, the trigger arm latched at play time keeps its tuning for the whole
        // blend-out.
        boolean keepTriggerATDuringBlend = latchedKeepTriggerArmTuning
                && latchedTriggerArm != null
                && arm != null
                && arm == latchedTriggerArm
                && (hasBlendOutRenderInterval() || prevBlendRemaining > 0f);

        boolean disable = currentClip != null && currentClip.hasEffectAny("disable_arm_tuning") && isPlaying
                && currentClip.isEffectActive("disable_arm_tuning", currentRenderTime);
        if (isWalkOnWaterClip(currentClip)) {
            disable = false;
        }
        if (keepAT && !disable) {
            disable = false;
        }

        // A single-handed clip disables tuning only on its own arm.
        if (disable) {
            if (activeArm != null && arm != null && arm != activeArm) {
                boolean dualHandedActive = isDualHandedActive(currentRenderTime);
                if (!dualHandedActive) {
                    disable = false;
                }
            }
        }

        // Under use_keyframes_v2 without keep_arm_tuning, disabling stands only for equip clips.
        if (v2 && !keepAT) {
            if (!disable || !usesEquipTuning()) {
                disable = false;
            }
        }

        float suppression = class_3532.method_16439(partialTicks, prevArmTuningSuppressAlpha, armTuningSuppressAlpha);
        suppression = class_3532.method_15363(suppression, 0f, 1f);

        boolean dualHandedActive = isDualHandedActive(currentRenderTime);
        // The other arm of a single-handed clip is never suppressed.
        if (!dualHandedActive && activeArm != null && arm != null && arm != activeArm) {
            suppression = 0f;
        }

        if (keepTriggerAT) {
            disable = false;
            suppression = 0f;
        }

        if (keepTriggerATDuringBlend) {
            disable = false;
            suppression = 0f;
        }

        // While playing, suppression rises along easeOutBack; after stop the curve is mirrored, so
        // it falls the same way it rose.
        if (isPlaying && currentClip != null) {
            suppression = class_3532.method_15363(Easing.easeOutBack(suppression), 0f, 1f);
        } else {
            suppression = 1f - class_3532.method_15363(Easing.easeOutBack(1f - suppression), 0f, 1f);
        }

        if (disable) return 0f;
        return 1f - suppression;
    }

    /**
     * Global arm tuning factor for the given arm.
     */
    public float getGlobalArmTuningFactor(float partialTicks, class_1306 arm) {
        String boneName = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        boolean overlapAffectsArm = clipAffectsArm(overlapClip, overlapArm, overlapRenderTime, arm);
        if (overlapAffectsArm && !primaryVisiblyAffectsArm(arm, overlapAffectsArm)) {
            if (overlapCompatIdle && overlapClip.getTracks().containsKey(boneName)
                    && overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime)
                    && (overlapClip.isEffectActive("disable_arm_tuning", overlapRenderTime)
                    || !isSecondaryArmTuningKeepActive(overlapRenderTime, arm))) {
                return blendSecondaryIdleTuning(partialTicks, arm, 0f, true);
            }
            return overlapCompatIdle ? blendSecondaryIdleTuning(partialTicks, arm, 1f, true) : 1f;
        }
        // The || short-circuits on a null currentClip, since primaryVisiblyAffectsArm returns
        // false for it.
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
        if (variationBlend != null) {
            float variationExpressionTime = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
            // During a crossfade the v2 weight comes from the blended sample, so it moves from 0
            // to 1 as a legacy pose fades into a v2 one.
            useKeyframesV2 = v2PoseWeight(variationBlend.sample(boneName, time, variationExpressionTime, partialTicks));
        }
        boolean disableArmTuning = currentClip.isEffectActive("disable_arm_tuning", time);
        if (useKeyframesV2 <= 0f || (!disableArmTuning && (isArmTuningKeepActive(time) || isCompatKeepTriggerArmTuningActive(time, arm)))) {
            return 1f;
        }
        // With a crossfade, only the blend-out lowers visibility, because the crossfade replaces
        // the blend-in.
        float blend = variationBlend != null
                ? (hasBlendOutRenderInterval() ? 1f - getBlendOutProgress(partialTicks) : 1f)
                : getCurrentClipBlendWeight(partialTicks);
        return 1f - useKeyframesV2 * class_3532.method_15363(blend, 0f, 1f);
    }

    /** Marks the active clip as an equip clip. */
    public void markCurrentClipAsEquip() {
        this.currentClipEquipTuning = currentClip != null;
    }

    private boolean usesEquipTuning() {
        return currentClip != null && (currentClipEquipTuning || isEquipClip(currentClip));
    }

    /**
     * The arm falls back to the player's method_6068 value when no arm is active; with no client
     * or field_1724 there is no idle reference.
     */
    private void captureCompatIdleReference() {
        class_310 client = class_310.method_1551();
        currentCompatIdleArm = activeArm != null
                ? activeArm
                : (client != null && client.field_1724 != null ? client.field_1724.method_6068() : null);
        currentCompatIdle = client != null && client.field_1724 != null
                ? CustomAnimationResolver.resolveIdleClip(client, PunchyAnimationManager.getHandForArm(client, currentCompatIdleArm))
                : null;
    }

    /**
     * True when the idle reference is a v2 clip that keys this arm's bone and belongs to this arm
     * or is dual-handed. An idle with keep_arm_tuning and without disable_arm_tuning does not
     * count; the && binds tighter than the ||s, so that pair is tested together.
     */
    private boolean hasAuthoredCompatIdle(class_1306 arm) {
        if (currentCompatIdle == null
                || !currentCompatIdle.isEffectActive("use_keyframes_v2", 0f)
                || currentCompatIdle.isEffectActive("keep_arm_tuning", 0f)
                && !currentCompatIdle.isEffectActive("disable_arm_tuning", 0f)) {
            return false;
        }
        String boneName = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        return currentCompatIdle.getTracks().containsKey(boneName)
                && (arm == currentCompatIdleArm || isDualHandedActive(currentCompatIdle, 0f));
    }

    /**
     * Moves tuning from a captured start value (1 when missing) toward activeValue. During a
     * primary blend-out over this arm it uses the blend-out snapshot and progress; otherwise the
     * secondary's start snapshot and its compat idle weight.
     */
    private float blendSecondaryIdleTuning(float partialTicks, class_1306 arm, float activeValue, boolean global) {
        String boneName = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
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
        if (!isPlaying && currentClip != null && hasBlendOutRenderInterval() && blendFrom.containsKey(boneName)) {
            return (global ? blendOutGlobalTuningFrom : blendOutArmTuningFrom).getOrDefault(arm, 1f);
        }
        // A partialTicks of 1 reads the values as of this tick.
        return global ? getGlobalArmTuningFactor(1f, arm) : getArmTuningFactor(1f, arm);
    }

    /**
     * Snapshot the resolved primary tuning for both arms at the start of the blend-out interval.
     */
    private void captureBlendOutTuning() {
        float leftArm = getArmTuningFactor(1f, class_1306.field_6182);
        float rightArm = getArmTuningFactor(1f, class_1306.field_6183);
        float leftGlobal = getGlobalArmTuningFactor(1f, class_1306.field_6182);
        float rightGlobal = getGlobalArmTuningFactor(1f, class_1306.field_6183);
        blendOutArmTuningFrom.put(class_1306.field_6182, leftArm);
        blendOutArmTuningFrom.put(class_1306.field_6183, rightArm);
        blendOutGlobalTuningFrom.put(class_1306.field_6182, leftGlobal);
        blendOutGlobalTuningFrom.put(class_1306.field_6183, rightGlobal);
    }

    /**
     * Recurses through nested blends: a v2 sample blended 0.3 of the way toward a legacy one
     * weighs 0.7 when method_16439 mixes the two weights by t.
     */
    private float v2PoseWeight(Sample sample) {
        if (sample == null) {
            return 0f;
        }
        SampleBlend blend = sample.renderedBlend;
        if (blend != null) {
            return class_3532.method_16439(blend.weight(), v2PoseWeight(blend.from()), v2PoseWeight(blend.to()));
        }
        return sample.rotEulerV2 != null ? 1f : 0f;
    }

    /** Keep-arm-tuning check for the secondary clip: authored effect or client compatibility profiles. */
    private boolean isSecondaryArmTuningKeepActive(float time, class_1306 arm) {
        // Checked in order: the secondary's own keep effect, the compat profile of its arm, the
        // opposite arm's profile while it is dual-handed, then a trigger-arm profile, which counts
        // only on the secondary's own arm.
        if (overlapClip.isEffectActive("keep_arm_tuning", time)) {
            return true;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return false;
        }
        if (hasCompatKeepArmTuning(client.field_1724, overlapArm)) {
            return true;
        }
        if (isSecondaryDualHandedActive(time)) {
            class_1306 oppositeArm = overlapArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
            if (hasCompatKeepArmTuning(client.field_1724, oppositeArm)) {
                return true;
            }
        }
        ToolTuning.Profile profile = resolveCompatProfileForArm(client.field_1724, arm);
        return arm == overlapArm
                && profile != null
                && Boolean.TRUE.equals(profile.keepTriggerArmTuning);
    }

    /**
     * Only negative times of looping clips are wrapped into range, for example -0.1 in a 1 s loop
     * becomes 0.9; other times pass through.
     */
    private float getInterpolatedPrimaryTime(float partialTicks) {
        float time = class_3532.method_16439(partialTicks, prevTime, currentTime);
        if (time >= 0f || currentClip == null || !(currentClip.isLoop() || forceLoop)) {
            return time;
        }
        float len = currentClip.getLength();
        if (len <= 0f) {
            return time;
        }
        time = time % len;
        return time < 0f ? time + len : time;
    }

    /**
     * A clip bound to the other arm affects this one only in its dual-handed window; a null arm
     * always counts as affected.
     */
    private boolean clipAffectsArm(AnimationClip clip, class_1306 clipArm, float time, class_1306 arm) {
        if (clip == null) return false;
        if (arm == null) return true;
        if (clipArm != null && clipArm != arm) {
            return isDualHandedActive(clip, time);
        }
        return true;
    }

    /**
     * Return whether the primary clip is expected to drive the requested arm.
     */
    private boolean primaryVisiblyAffectsArm(class_1306 arm, boolean overlapAffectsArm) {
        // Arms queued for clearing or skipping are never reported as driven. During blend-out, a
        // compat idle secondary over the arm takes over, the latched blend arm decides, and equip
        // clips stop counting.
        if (currentClip == null) return false;
        if (arm != null && (pendingClearArm == arm || pendingSkipArm == arm || forcedSkipArm == arm)) {
            return false;
        }
        if (isPlaying) {
            return clipAffectsArm(currentClip, activeArm, currentTime, arm);
        }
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
        // Under use_keyframes_v2 pendulum motion is off for the clip's own arm, for both arms when
        // no arm is set, and for both in dual-handed windows; otherwise the disable_pendulum
        // effects decide.
        if (currentClip == null || !isPlaying) return false;
        float renderTime = class_3532.method_16439(partialTicks, prevTime, currentTime);
        if (preBlendInActive) {
            renderTime = 0f;
        }

        if (currentClip.isEffectActive("use_keyframes_v2", renderTime)) {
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
        // While a disable effect is active, influence is 1 - blend weight: a clip at 0.6
        // visibility leaves 0.4 pendulum influence. Otherwise influence stays 1.
        if (currentClip == null) return 1f;
        float blend = getCurrentClipBlendWeight(partialTicks);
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
        return disable ? (1f - blend) : 1f;
    }

    /**
     * Two samples and the blend weight between them.
     */
    private record SampleBlend(Sample from, Sample to, float weight) {
    }

    /**
     * Hard stop that resets nearly all playback state but keeps currentClip and its times. The
     * next applyTransformations then clears that clip's bones and drops the clip. A queued
     * blend-in duration is consumed here too.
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
        this.blendOutSlow = BLEND_OUT_SLOW;
        this.activeArm = null;
        this.clipArm = null;
        this.clipArmFilter = false;
        this.blendArm = null;
        this.blendArmFilter = false;
        this.blendOutDuration = BLEND_OUT_SECONDS;
        if (this.nextBlendInDuration != null) {
            this.blendInDuration = this.nextBlendInDuration;
            this.nextBlendInDuration = null;
        } else {
            this.blendInDuration = BLEND_IN_SECONDS;
        }
        this.stopAfterCurrent = false;
        this.forceLoop = false;
        this.speedMultiplier = 1.0f;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        // The expression clock is realigned with clip time for any later sampling of the stopped
        // clip.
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
        this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.clearArmTuningSuppression();
    }

    /**
     * A playing clip finishes its current pass and then blends out through tick; a clip already
     * done starts its blend-out now.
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
     * A slow factor of 1 makes the blend-out last exactly the given seconds. smoothBlendOut is set
     * after beginBlendOut because that call recomputes it.
     */
    public void stopImmediateWithSmoothBlendOut(float seconds) {
        this.setBlendOutDurationNext(seconds);
        this.setBlendOutSlowNext(SMOOTH_BLEND_OUT);
        this.stopImmediateWithBlendOut();
        this.smoothBlendOut = true;
    }

    /**
     * Withdrawal is configured after the blend-out starts, because beginBlendOut resets
     * withdrawingArm.
     */
    public void stopImmediateWithArmWithdrawal(float seconds, class_1306 arm) {
        this.stopImmediateWithSmoothBlendOut(seconds);
        this.configureArmWithdrawal(arm);
    }

    private void configureArmWithdrawal(class_1306 arm) {
        float influence = this.getOverlayArmInfluence(arm, 1.0f);
        if (arm == null || influence <= 0.0001f) {
            return;
        }
        this.withdrawingArm = arm;
        // Weaker overlay influence needs a longer slide to move the arm out of view.
        this.withdrawalDistance = HIDDEN_ARM_DISTANCE / influence;
    }

    /**
     * Starts a blend-out from the current frame with all pending state dropped. The secondary is
     * cleared afterwards, so the tuning snapshot taken by beginBlendOut still sees it.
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
        this.blendOutSlow = BLEND_OUT_SLOW;
        this.beginBlendOut();
        this.clearSecondaryClipForPrimaryInterrupt();
    }

    /**
     * Same reset as stop, except that skipClearOnStop stays true so parts keep their last
     * transforms, and the forced skip arm values are kept.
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
        this.blendOutSlow = BLEND_OUT_SLOW;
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
        this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.clearArmTuningSuppression();
    }

    /**
     * Advances one game tick. It eases overlay and suppression weights, then picks the primary
     * speed. It advances the crossfade, the live blend-in source and the secondary, runs blend
     * countdowns, moves clip time, then handles clip end, looping and rebase return completion.
     * The callers' order matters: render code reads prev/current pairs this method sets.
     */
    public void tick(float baseDeltaSeconds, float animationSpeed) {
        // Advancing the counter expires clear and skip requests made during the previous tick.
        this.tickCounter++;
        this.variationLoopPreviousExpressionOffset = 0.0f;
        this.variationLoopPreviousTimeOffset = 0.0f;
        if (this.hasOverlayArmMask()) {
            this.overlayLeftWeight.tick(baseDeltaSeconds);
            this.overlayRightWeight.tick(baseDeltaSeconds);
        }
        this.tickArmTuningSuppression(baseDeltaSeconds);
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = this.speedMultiplier;
        // Equip clips ignore both global speed and multiplier; consume and fixed-speed clips
        // ignore only the global speed.
        if (this.isEquipClip(this.currentClip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (this.isConsumeClip(this.currentClip)) {
            effectiveSpeed = 1.0f;
        } else if (this.isFixedSpeedClip(this.currentClip)) {
            effectiveSpeed = 1.0f;
        }
        float timelineSpeed = this.resolveTimelineSpeed(this.currentClip, this.currentTime);
        // An anim_speed effect replaces both the global speed and the multiplier: with
        // "anim_speed_2" and a scale of 1 the clip runs at the speed resolveTimelineSpeed returns
        // for 2.
        if (!Float.isNaN(timelineSpeed)) {
            effectiveSpeed = timelineSpeed * this.timelineSpeedScale;
            effectiveMultiplier = 1.0f;
        }
        boolean loopingActive = this.isPlaying && this.currentClip != null && (this.currentClip.isLoop() || this.forceLoop) && !this.stopAfterCurrent;
        this.loopSpeedBoost = 1.0f;
        float animDelta = baseDeltaSeconds * effectiveSpeed * effectiveMultiplier * this.loopSpeedBoost;
        boolean handoffConsumedThisTick = this.exactLoopHandoffConsumesTick;
        this.exactLoopHandoffConsumesTick = false;
        if (handoffConsumedThisTick) {
            animDelta = 0.0f;
        }
        if (this.variationBlend != null) {
            // Crossfades run in real seconds, independent of clip speed or pause.
            this.variationBlend.tick(baseDeltaSeconds / BLEND_IN_SLOW);
            if (!this.variationBlend.isTransitioning()) {
                this.variationBlend = null;
            }
        }
        if (this.blendInDynamic && this.blendInClip != null) {
            // The live source keeps its own speed rules but, unlike the primary, gets no timeline
            // speed scale.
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
            // Only a looping clip of zero length is exempt, since wrapping it would divide by
            // zero.
            if (this.overlapTime >= this.overlapClip.getLength() && (!this.overlapClip.isLoop() || !(this.overlapClip.getLength() <= 0.0f))) {
                if (this.overlapClip.isLoop() && this.overlapClip.getLength() > 0.0f) {
                    this.overlapTime %= this.overlapClip.getLength();
                    // prevTime is moved to the wrapped time so the render interval does not sweep
                    // backwards through the clip.
                    this.overlapPrevTime = this.overlapTime;
                } else {
                    this.overlapTime = this.overlapClip.getLength();
                    // A non-looping secondary holds its last frame and starts its blend-out once.
                    if (this.overlapBlendRemaining <= 0.0f) {
                        this.overlapBlendRemaining = BLEND_OUT_SECONDS;
                        this.overlapPrevBlendRemaining = this.overlapBlendRemaining;
                    }
                }
            }
            if (this.overlapBlendRemaining > 0.0f) {
                this.overlapPrevBlendRemaining = this.overlapBlendRemaining;
                this.overlapBlendRemaining = Math.max(0.0f, this.overlapBlendRemaining - baseDeltaSeconds / BLEND_OUT_SLOW);
                if (this.overlapBlendRemaining == 0.0f) {
                    this.clearSecondaryClip();
                }
            }
            if (this.overlapBlendInRemaining > 0.0f) {
                this.overlapPrevBlendInRemaining = this.overlapBlendInRemaining;
                this.overlapBlendInRemaining = Math.max(0.0f, this.overlapBlendInRemaining - baseDeltaSeconds / BLEND_IN_SLOW);
            }
        }
        // With nothing playing, only the blend-out countdown runs; a smooth blend-out snaps tiny
        // remainders to 0 so its extra tick can end.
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
            // Real-time blend-ins ignore speed and pause; others follow the animation delta.
            float blendDelta = this.blendInRealTime ? baseDeltaSeconds : animDelta;
            this.blendInRemaining = Math.max(0.0f, this.blendInRemaining - blendDelta / BLEND_IN_SLOW);
            if (this.blendInRemaining == 0.0f) {
                this.preBlendInActive = false;
            }
            // In real-time mode the sources are kept one extra tick, so the final render interval
            // still has something to blend from.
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
        // Time stays still during the pre-blend-in wait and on a handoff tick, whose overflow was
        // already applied.
        if (!this.preBlendInActive && !handoffConsumedThisTick) {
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
            // Passes for every case except a looping clip of zero length.
            if (!loopingActive || !(this.currentClip.getLength() <= 0.0f)) {
                if (this.holdOnLastFrame) {
                    // A held clip is pinned to its last frame each tick until releaseHold; after
                    // release it falls through and finishes normally.
                    if (!this.holdReleasePending) {
                        this.currentTime = this.currentClip.getLength();
                        this.prevTime = this.currentTime;
                        return;
                    }
                    this.holdOnLastFrame = false;
                    this.holdReleasePending = false;
                }
                if (!this.currentClip.isLoop() && !this.forceLoop || this.stopAfterCurrent) {
                    // The first tick that crosses the end is clamped to the exact last frame; the
                    // clip finishes only on the next tick, so the final pose is rendered.
                    if (!this.holdFinalRenderInterval()) {
                        this.currentClipFinishedNaturally = true;
                        if (this.hideOffhandAfterNaturalFinishForCurrentClip) {
                            this.hideOffhandAfterNaturalFinishLatched = true;
                        }
                        this.beginBlendOut();
                        // beginBlendOut cleared isPlaying, and the first blend-out step is taken
                        // in this same tick.
                        if (!this.isPlaying) {
                            this.stopAfterCurrent = false;
                            this.forceLoop = false;
                            this.prevBlendRemaining = this.blendRemaining;
                            this.blendRemaining = Math.max(0.0f, this.blendRemaining - baseDeltaSeconds / this.blendOutSlow);
                        }
                    }
                } else {
                    float unwrappedTime = this.currentTime;
                    // Wraps the overflow, for example 1.05 in a 1 s loop becomes 0.05; prevTime 0
                    // makes the next render interval start at the loop's beginning.
                    this.currentTime %= this.currentClip.getLength();
                    if (this.variationBlend != null && this.hasOverlayArmMask()) {
                        // Keep the variation crossfade aligned with the wrapped loop time.
                        float wrappedSeconds = unwrappedTime - this.currentTime;
                        this.variationBlend.shiftTimeline(wrappedSeconds, wrappedSeconds);
                        this.variationLoopPreviousTimeOffset = this.prevTime - wrappedSeconds;
                        this.variationLoopPreviousExpressionOffset = this.prevExpressionTime - wrappedSeconds;
                    }
                    this.prevTime = 0.0f;
                    this.expressionTime = this.currentTime;
                    this.prevExpressionTime = 0.0f;
                    this.hasLooped = true;
                }
            }
        }
        // The rebase is dropped once its return is complete, since samples then equal the clip's
        // own pose.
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
        // For a clip bound to an arm the loop flag is cleared in the same tick it was set, so
        // hasLooped() reads true between ticks only for clips without an active arm.
        if (this.hasLooped && this.currentClip != null && this.activeArm != null) {
            this.hasLooped = false;
        }
    }

    /**
     * After the clip is gone, only a latched natural finish can still hide the empty off-hand.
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
        // During the pre-blend-in wait, markers are read at time 0, like the pose.
        if (this.preBlendInActive) {
            renderTime = 0.0f;
        }
        return this.isOffhandHiddenIfEmptyActiveAtTime(renderTime);
    }

    /**
     * An occupied off-hand is never hidden. Otherwise the latest hide and show markers at or
     * before the time decide, and a later hide wins: hide at 0.2 and show at 0.5 mean hidden at
     * 0.4 and shown at 0.6. Equal times leave the arm shown.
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
        float lastHide = this.currentClip.getLastEffectTime(HIDE_OFFHAND_IF_EMPTY_EFFECT, time);
        float lastShow = this.currentClip.getLastEffectTime(SHOW_OFFHAND_IF_EMPTY_EFFECT, time);
        boolean hasHide = !Float.isNaN(lastHide);
        boolean hasShow = !Float.isNaN(lastShow);
        return hasHide && (!hasShow || lastHide > lastShow);
    }

    /**
     * An active hide marker turns into a forced skip of the player's off-hand arm for this frame.
     */
    private class_1306 resolveTimelineForcedSkipArm(float time, class_1306 currentForcedArm) {
        if (!this.isOffhandHiddenIfEmptyActiveAtTime(time)) {
            return currentForcedArm;
        }
        class_1306 offhandArm = this.resolvePlayerOffhandArm();
        return offhandArm == null ? currentForcedArm : offhandArm;
    }

    /**
     * With no client or player, the off-hand counts as empty.
     */
    private boolean isRealOffhandEmpty() {
        class_310 client = class_310.method_1551();
        return client == null || client.field_1724 == null || client.field_1724.method_6079().method_7960();
    }

    /**
     * The off-hand arm is taken as the arm other than method_6068's value; null without a player.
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
     * Delta for any clip under the same speed rules as tick, except that timeline speed is not
     * multiplied by timelineSpeedScale here.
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
     * Adds back the timeline speed scale so the result equals the delta tick will actually use for
     * the current clip.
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
     * Looping clips wrap in both directions; other clips stop at their length. A zero-length clip
     * always yields 0.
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

    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        // Matches names "hand_in" and "hand_out" and any name starting with either one followed by
        // "_".
        return name != null && (name.equals("hand_in") || name.equals("hand_out") || name.startsWith("hand_in_") || name.startsWith("hand_out_"));
    }

    private boolean isWalkOnWaterClip(AnimationClip clip) {
        if (clip == null || clip.getName() == null) {
            return false;
        }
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

    /**
     * Externally supplied pose sample. When {@link #legacyTransform} is set, the pose carries a full matrix.
     */
    public record ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale, Matrix4f legacyTransform) {
        /**
         * Vectors are copied, so later changes to the caller's vectors do not alter the pose; a
         * missing scale becomes (1, 1, 1).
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

    /**
     * Scans effects up to the given time for "anim_speed_" entries; each parsed value overwrites
     * the previous one, so the last one in iteration order wins. "Anim_Speed_1,5x" gives value
     * "1,5x", match "1,5", parsed 1.5. Unparseable or non-finite values are skipped, and NaN means
     * no speed effect.
     */
    private float resolveUnscaledTimelineSpeed(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float resolved = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            for (String effect : entry.getValue()) {
                if (effect == null || effect.isBlank()) continue;
                String normalized = effect.toLowerCase(Locale.ROOT).trim();
                if (!normalized.startsWith(ANIM_SPEED_PREFIX)) continue;
                String value = normalized.substring(ANIM_SPEED_PREFIX.length());
                if (value.isEmpty()) continue;
                try {
                    Matcher matcher = ANIM_SPEED_VALUE_PATTERN.matcher(value);
                    if (!matcher.find()) continue;
                    String numericToken = matcher.group().replace(',', '.');
                    float parsed = Float.parseFloat(numericToken);
                    if (!Float.isFinite(parsed)) continue;
                    resolved = class_3532.method_15363(parsed, MIN_TIMELINE_SPEED, MAX_TIMELINE_SPEED);
                } catch (NumberFormatException e) {
                    // Malformed speed values are ignored
                }
            }
        }
        return resolved;
    }

    /**
     * If the clip already sits at its end, the hold is dropped so the next tick's end check
     * finishes it; otherwise the hold is marked for release at the end.
     */
    public void releaseHold() {
        if (holdOnLastFrame && currentClip != null) {
            if (currentTime >= currentClip.getLength()) {
                holdOnLastFrame = false; // Don't allow holding past the end
                return;
            }
            holdReleasePending = true;
        }
    }

    public void applyTransformations(Map<String, class_630> partsMap, float partialTicks) {
        applyTransformations(partsMap, partialTicks, true);
    }

    /**
     * Samples one bone outside playback, wrapping the time into the clip (length 2 and time -0.5
     * give 1.5). v2 samples return Euler degrees; legacy ones return the full matrix, with
     * rotation left at zero.
     */
    public ExternalPose sampleClipPose(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        float sampleTime = 0f;
        // Wrap the requested time into the clip length
        if (length > 0f) {
            sampleTime = time % length;
            if (sampleTime < 0f) {
                sampleTime += length;
            }
        }
        Sample sample = sampleTrack(track, sampleTime, sampleTime, clip);
        if (sample == null) {
            return null;
        }
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, matrixFromSample(sample, false));
    }

    /**
     * Like sampleClipPose, but times outside the clip stay at its start or end instead of
     * wrapping.
     */
    public ExternalPose sampleClipPoseClamped(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        float sampleTime = length > 0f ? class_3532.method_15363(time, 0f, length) : 0f;
        Sample sample = sampleTrack(track, sampleTime, sampleTime, clip);
        if (sample == null) {
            return null;
        }
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, matrixFromSample(sample, false));
    }

    /**
     * Writes the current frame's pose onto the parts. In order, passes apply primary bones, fade
     * the outgoing live source's extra bones, add secondary bones the primary does not cover, fade
     * blend-arm bones the new clip lacks, and finally clear untouched parts when clearUnused is
     * set. partialTicks picks the point between last tick and this one for every clock.
     */
    public void applyTransformations(Map<String, class_630> partsMap, float partialTicks, boolean clearUnused) {
        // Requests made in an earlier tick have lapsed.
        if (pendingClearArm != null && pendingClearArmTick != tickCounter) {
            pendingClearArm = null;
            pendingClearArmTick = -1;
        }

        if (pendingSkipArm != null && pendingSkipArmTick != tickCounter) {
            pendingSkipArm = null;
            pendingSkipArmTick = -1;
        }
        class_1306 pendingClear = pendingClearArm;
        class_1306 pendingSkip = pendingSkipArm;
        class_1306 forcedSkip = forcedSkipArm;

        // Nothing to show: no primary clip and no compat idle secondary.
        if (currentClip == null && (!overlapCompatIdle || overlapClip == null)) {
            if (clearUnused) {
                clearTransforms(partsMap);
            }
            return;
        }

        // Allow arm-specific blend-out to keep rendering after stop
        if (currentClip != null && !isPlaying && !hasBlendOutRenderInterval()) {
            boolean hasOverlapClip = overlapCompatIdle && overlapClip != null && overlapArm != null;
            // Finished with no blend-out left: parts are cleared once, unless stopWithoutClear
            // asked to keep them or a compat idle secondary still drives bones, and the clip is
            // then forgotten.
            if (!skipClearOnStop && !hasOverlapClip) {
                if (clearUnused) clearTransforms(partsMap);
                else clearTransformsForClipArm(partsMap);
            }
            skipClearOnStop = false;
            currentClip = null;
            activeArm = null;
            clipArm = null;
            clipArmFilter = false;
            blendArm = null;
            blendArmFilter = false;
            if (!overlapCompatIdle || overlapClip == null) {
                return;
            }
        }
        
        if (pendingClear != null) {
            clearTransformsForArm(partsMap, pendingClear);
        }
        
        float renderTime = class_3532.method_16439(partialTicks, prevTime, currentTime);
        float renderEvalTime = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
        
        if (preBlendInActive) {
            renderTime = 0f;
        }
        
        // A hide marker active at this render time adds the off-hand arm to the skipped arms.
        forcedSkip = resolveTimelineForcedSkipArm(renderTime, forcedSkip);

        if (forcedSkip != null && forcedSkip != pendingClear) {
            clearTransformsForArm(partsMap, forcedSkip);
        }

        float blendT = 0f;
        if (hasBlendOutRenderInterval()) {
            float blendRem = class_3532.method_16439(partialTicks, prevBlendRemaining, blendRemaining);
            blendT = 1f - (blendRem / Math.max(0.0001f, blendOutDuration));
            blendT = applyBlendOutEasing(blendT);
        }

        float blendInT = 1f;
        if (isPlaying && hasBlendInRenderInterval()) {
            float blendInRem = class_3532.method_16439(partialTicks, prevBlendInRemaining, blendInRemaining);
            blendInT = 1f - (blendInRem / Math.max(0.0001f, blendInDuration));
            blendInT = applyBlendInEasing(blendInT);
        }
        float blendInRenderTime = class_3532.method_16439(partialTicks, blendInPrevTime, blendInTime);

        boolean dualHandedActive = isDualHandedActive(renderTime);

        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        boolean overlapDualHandedActive = isSecondaryDualHandedActive(overlapRenderTime);

        // Overlap blend-out interpolation
        float overlapBlendT = 0f;
        if (overlapBlendRemaining > 0f) {
            float overlapRem = class_3532.method_16439(partialTicks, overlapPrevBlendRemaining, overlapBlendRemaining);
            overlapBlendT = 1f - (overlapRem / Math.max(0.0001f, BLEND_OUT_SECONDS));
            overlapBlendT = Easing.easeOutBack(overlapBlendT);
        }

        // Overlap blend-in interpolation
        float overlapBlendInT = 1f;
        if (overlapBlendInRemaining > 0f) {
            float overlapBlendInRem = class_3532.method_16439(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
            overlapBlendInT = 1f - (overlapBlendInRem / Math.max(0.0001f, overlapBlendInDuration));
            overlapBlendInT = applyBlendInEasing(overlapBlendInT);
        }

        // Base poses are captured before any part is written, so every pass applies its sample
        // over the unanimated pose even when a bone is touched twice.
        Map<String, PartPoseSnapshot> baseSnapshots = capturePartSnapshots(partsMap);
        
        if (currentClip != null) {
            // Bones come from the crossfade when one runs, from the blend-out snapshot while
            // returning, and from the clip otherwise.
            Set<String> tracks = variationBlend != null
                ? variationBlend.tracks()
                : (!isPlaying && hasBlendOutRenderInterval() ? blendFrom.keySet() : currentClip.getTracks().keySet());
            for (String boneName : tracks) {
                BoneTrack track = currentClip.getTracks().get(boneName);
                if (isArmTrackSuppressed(boneName)) continue;
                if (pendingClear != null && isBoneForArm(boneName, pendingClear)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                // During a blend-out, bones the compat idle secondary keys are left to its handoff
                // in the overlap pass.
                if (!isPlaying && hasBlendOutRenderInterval() && overlapCompatIdle && overlapClip != null
                    && overlapClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                // While a new clip plays for one arm, the other arm's bones can still finish the
                // old blend-out.
                boolean allowBlendArm = hasBlendOutRenderInterval() && blendArmFilter && isBoneForArm(boneName, blendArm)
                    && (activeArm == null || !isBoneForArm(boneName, activeArm));
                // A bone is drawn here when the clip shows it: dual-handed, idle-arm, unbound or
                // blend-arm bones while playing; while returning, only the latched blend arm's
                // bones unless dual-handed.
                if ((dualHandedActive || !isPlaying || activeArm == null || isBoneForArm(boneName, activeArm) || allowBlendArm)
                    && (dualHandedActive || !hasBlendOutRenderInterval() || isPlaying || !blendArmFilter || isBoneForArm(boneName, blendArm))) {
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                
                Sample sample;
                if (hasBlendOutRenderInterval() && (!isPlaying || allowBlendArm)) {
                    Sample from = blendFrom.get(boneName);
                    if (from == null) continue;
                    // Bones not captured at blend-out are skipped rather than snapped.
                    sample = sampleReturn(boneName, from, blendT);
                } else {
                    sample = variationBlend != null
                        ? variationBlend.sample(boneName, renderTime + (variationLoopPreviousTimeOffset * (1f - partialTicks)),
                            renderEvalTime + (variationLoopPreviousExpressionOffset * (1f - partialTicks)), partialTicks)
                        : sampleTrack(track, renderTime, renderEvalTime, currentClip);
                    if (rebaseActive) {
                        Sample from = rebaseFrom.get(boneName);
                        Sample origin = rebaseOrigin.get(boneName);
                        if (from != null && origin != null) {
                            sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, renderEvalTime);
                        }
                    }
                    float combinedBlendInT = variationBlend != null ? 1f : blendInT;
                    
                    // Apply per-arm blend-in progress for this specific bone
                    if (isPlaying) {
                        class_1306 boneArm = resolveBoneArm(boneName);
                        if (boneArm != null) {
                            float armBlendT = resolveArmBlendInT(boneArm, partialTicks);
                            combinedBlendInT *= armBlendT;
                        }
                    }
                    
                    // Blend-in source priority: the live outgoing clip, then the captured
                    // snapshot, then identity.
                    if (combinedBlendInT < 1f) {
                        if (blendInDynamic && blendInClip != null) {
                            BoneTrack fromTrack = blendInClip.getTracks().get(boneName);
                            Sample from = fromTrack != null ? sampleTrack(fromTrack, blendInRenderTime, blendInRenderTime, blendInClip) : null;
                            if (from != null) {
                                sample = blendBetweenSamples(from, sample, combinedBlendInT);
                            } else {
                                Sample capturedFrom = blendInFrom.get(boneName);
                                if (capturedFrom != null) {
                                    sample = blendBetweenSamples(capturedFrom, sample, combinedBlendInT);
                                } else {
                                    sample = blendFromIdentity(sample, combinedBlendInT);
                                }
                            }
                        } else {
                            Sample from = blendInFromActive ? blendInFrom.get(boneName) : null;
                            if (from != null) {
                                sample = blendBetweenSamples(from, sample, combinedBlendInT);
                            } else {
                                sample = blendFromIdentity(sample, combinedBlendInT);
                            }
                        }
                    }
                }
                class_1306 overlayArm = resolveBoneArm(boneName);
                if (hasOverlayArmMask() && overlayArm != null) {
                    if (isOverlayArmBlocked(overlayArm, partialTicks)) {
                        continue;
                    }
                    float influence = getOverlayArmInfluence(overlayArm, partialTicks);
                    if (influence <= 0.0001f) {
                        continue;
                    }
                    // Mask influence scales the pose toward identity, so 0.5 shows half the
                    // motion.
                    sample = blendFromIdentity(sample, influence);
                }
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
            }
        }

        // Fade out bones of the outgoing clip that the current clip doesn't key
        if (isPlaying && blendInDynamic && blendInClip != null && hasBlendInRenderInterval()) {
            // Bones only the outgoing live clip keys fade to identity along the blend-in progress.
            for (Map.Entry<String, BoneTrack> entry : blendInClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                Sample fromSample = sampleTrack(entry.getValue(), blendInRenderTime, blendInRenderTime, blendInClip);
                Sample sample = blendToIdentity(fromSample, blendInT);
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }

        // Overlap clip, only for bones not controlled by the primary clip.
        if (overlapClip != null && overlapArm != null) {
            for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!overlapDualHandedActive && !isBoneForArm(boneName, overlapArm)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                // The primary covers a shared bone while it plays for that arm, during its
                // blend-out unless a compat idle or equip clip hands over, and otherwise unless it
                // is an equip clip.
                if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                    boolean primaryCoversBone = false;
                    if (isPlaying) {
                        primaryCoversBone = dualHandedActive || activeArm == null || isBoneForArm(boneName, activeArm);
                    } else if (hasBlendOutRenderInterval()) {
                        primaryCoversBone = !overlapCompatIdle && !isEquipClip(currentClip)
                            && (!blendArmFilter || blendArm == null || isBoneForArm(boneName, blendArm));
                    } else {
                        primaryCoversBone = !isEquipClip(currentClip);
                    }
                    if (primaryCoversBone) continue;
                }
                Sample sample = sampleTrack(entry.getValue(), overlapRenderTime, overlapRenderTime, overlapClip);

                // While the primary clip blends out, hand its last pose over to the overlap clip
                boolean compatIdleHandoff = !isPlaying && hasBlendOutRenderInterval() && overlapCompatIdle && currentClip != null;
                Sample primaryEnd = compatIdleHandoff ? blendFrom.get(boneName) : null;
                if (primaryEnd != null) {
                    sample = blendBetweenSamples(primaryEnd, sample, class_3532.method_15363(blendT, 0f, 1f));
                } else {
                    Sample overlapFrom = overlapBlendFrom.get(boneName);
                    if (overlapFrom != null && overlapBlendInT < 1f) {
                        sample = blendBetweenSamples(overlapFrom, sample, overlapBlendInT);
                    }
                }

                class_1306 boneArm = resolveBoneArm(boneName);
                // Unsided bones use the secondary's arm for the per-arm blend-in.
                float overlapArmBlendT = resolveArmBlendInT(boneArm != null ? boneArm : overlapArm, partialTicks);
                if (overlapArmBlendT < 1f) {
                    sample = blendFromIdentity(sample, overlapArmBlendT);
                }

                if (overlapBlendRemaining > 0f) {
                    sample = blendToIdentity(sample, overlapBlendT);
                }

                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }
        
        // Fade out only the armed target tracks that the current/new clip no longer keys.
        if (isPlaying && hasBlendOutRenderInterval() && blendArmFilter && blendArm != null) {
            for (Map.Entry<String, Sample> entry : blendFrom.entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, blendArm)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                if (currentClip.getTracks().containsKey(boneName)) continue;
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                Sample sample = blendToIdentity(entry.getValue(), blendT);
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }

        // Parts not drawn this frame are reset, except those owned by the secondary, queued arms
        // or a blend arm still fading; other-arm bones of a single-handed clip and bones no source
        // keys are cleared.
        if (isPlaying) {
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (overlapClip != null && overlapArm != null
                    && (overlapDualHandedActive || isBoneForArm(boneName, overlapArm))) continue;
                if (pendingClear != null && isBoneForArm(boneName, pendingClear)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                if (hasBlendOutRenderInterval() && blendArmFilter && isBoneForArm(boneName, blendArm)) continue;
                if (!dualHandedActive && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!currentClip.getTracks().containsKey(boneName) && (variationBlend == null || !variationBlend.tracks().contains(boneName))) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (hasBlendOutRenderInterval()) {
            // Clear bones that take no part in the blend-out
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (overlapClip != null && overlapArm != null
                    && (overlapDualHandedActive || isBoneForArm(boneName, overlapArm))) continue;
                if (pendingClear != null && isBoneForArm(boneName, pendingClear)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                if (!dualHandedActive && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                // Preserve tracks currently blending out, clear tracks that had no interpolation plan
                if (!blendFrom.containsKey(boneName)) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (overlapCompatIdle && overlapClip != null && overlapArm != null) {
            // Only the overlap clip is left: clear every bone it doesn't drive
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (pendingClear != null && isBoneForArm(boneName, pendingClear)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                if ((overlapDualHandedActive || isBoneForArm(boneName, overlapArm))
                    && overlapClip.getTracks().containsKey(boneName)) continue;
                clearPartTransform(entry.getValue());
            }
        }
    }

    /**
     * Clamps the first tick past the end to the exact last frame and pulls expressionTime back by
     * the same overshoot, returning true. Example: length 1.0, prev 0.95, current 1.05 gives 1.0
     * and an expression time 0.05 lower; on the next tick prevTime is already at 1.0, so it
     * returns false and the clip finishes.
     */
    private boolean holdFinalRenderInterval() {
        if (currentClip.isLoop() || forceLoop) {
            return false;
        }
        float len = currentClip.getLength();
        if (len <= 0f || prevTime >= len || currentTime < len) {
            return false;
        }
        expressionTime -= (currentTime - len);
        currentTime = len;
        return true;
    }

    private static final float DEFAULT_BLEND_OUT = 0.28f;
    private static final float DEFAULT_BLEND_OUT_SLOW = 1.8f;
    private static final float SMOOTH_BLEND_OUT = 1.0f;
    private static final float DEFAULT_REBASE_RETURN_SPEED = 1.7f;
    private static final float POSITION_SNAP_EPSILON = 0.0001f;
    /**
     * Return length for the automatic withdrawal of an empty off-hand when no blend-out length was
     * queued.
     */
    private static final float DEFAULT_AUTO_OFFHAND_RETURN_DURATION = 0.25f;
    private static final float DEFAULT_OVERLAP_BLEND_IN = 0.2f;

    /**
     * Turns the current frame into a return pose. It captures tuning, picks duration and slow
     * factor, snapshots each visible bone with its crossfade and rebase applied, then sets smooth
     * and withdrawal modes. The caller keeps currentClip; isPlaying becomes false.
     */
    private void beginBlendOut() {
        captureBlendOutTuning();
        this.withdrawingArm = null;
        // Smooth blend-out only when the clip finished naturally and a finish duration is set.
        this.smoothBlendOut = this.currentClipFinishedNaturally && this.smoothBlendOutOnFinish != null;
        if (this.currentClip == null) return;
        class_1306 disappearingArm = this.resolveDisappearingEmptyOffhand();
        // Only an explicit length, queued or set for the finish, overrides the withdrawal default.
        boolean hasConfiguredReturnDuration = this.nextBlendOutDuration != null || this.smoothBlendOutOnFinish != null;

        this.isPlaying = false;
        this.blendInRemaining = 0.0f;
        this.prevBlendInRemaining = 0.0f;
        if (this.nextBlendOutDuration != null) {
            this.blendOutDuration = this.nextBlendOutDuration;
            this.nextBlendOutDuration = null;
        } else {
            this.blendOutDuration = DEFAULT_BLEND_OUT;
        }
        if (this.nextBlendOutSlow != null) {
            this.blendOutSlow = this.nextBlendOutSlow;
            this.nextBlendOutSlow = null;
        } else {
            this.blendOutSlow = DEFAULT_BLEND_OUT_SLOW;
        }
        // A natural finish with a finish duration returns in exactly that many seconds.
        if (this.smoothBlendOut) {
            this.blendOutDuration = this.smoothBlendOutOnFinish;
            this.blendOutSlow = SMOOTH_BLEND_OUT;
        }
        this.smoothBlendOutOnFinish = null;
        this.prevBlendRemaining = this.blendOutDuration;
        this.blendRemaining = this.blendOutDuration;

        // Capture as blendFrom
        this.blendFrom.clear();
        // Without an active arm, the latched clip arm limits the snapshot; dual-handed clips
        // capture both arms.
        class_1306 arm = this.activeArm != null ? this.activeArm : (this.clipArmFilter ? this.clipArm : null);
        boolean dualHandedActive = this.isDualHandedActive(this.currentTime);
        this.blendArm = arm;
        this.blendArmFilter = arm != null && !dualHandedActive;

        Set<String> tracks = this.variationBlend != null ? this.variationBlend.tracks() : this.currentClip.getTracks().keySet();
        for (String boneName : tracks) {
            if (this.blendArmFilter && !this.isBoneForArm(boneName, this.blendArm)) continue;
            Sample sample = this.variationBlend != null ? this.variationBlend.sample(boneName, this.currentTime, this.expressionTime, 1.0f) : this.sampleTrack(this.currentClip.getTracks().get(boneName), this.currentTime, this.expressionTime, this.currentClip);
            if (this.rebaseActive) {
                Sample from = this.rebaseFrom.get(boneName);
                Sample origin = this.rebaseOrigin.get(boneName);
                if (from != null && origin != null) {
                    sample = this.rebaseSampleForCurrentClip(boneName, from, origin, sample, this.expressionTime);
                }
            }
            this.blendFrom.put(boneName, sample);
        }
        this.variationBlend = null;
        // A natural finish over bones of the compat idle uses a smooth return so the idle's
        // handoff has no overshoot.
        if (this.currentClipFinishedNaturally && this.isSecondaryCompatIdle() && this.overlapClip.getTracks().keySet().stream().anyMatch(this.blendFrom::containsKey)) {
            this.smoothBlendOut = true;
        }
        // An empty off-hand slides out of view over a smooth return instead of blending to
        // identity.
        if (disappearingArm != null && this.blendOutDuration > 0.0f) {
            this.smoothBlendOut = true;
            if (!hasConfiguredReturnDuration) {
                this.blendOutDuration = DEFAULT_AUTO_OFFHAND_RETURN_DURATION;
            }
            this.blendOutSlow = SMOOTH_BLEND_OUT;
            this.prevBlendRemaining = this.blendRemaining = this.blendOutDuration;
            this.configureArmWithdrawal(disappearingArm);
        }
        // Speed settings go back to default, since the finished clip no longer needs them.
        this.speedMultiplier = 1.0f;
        this.timelineSpeedScale = 1.0f;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        this.clearArmBlend();
        this.debugCompatIdle("beginPrimaryBlendOut", "time=" + this.currentTime + " activeArm=" + this.activeArm + " dual=" + dualHandedActive);
    }

    /**
     * Returns the arm from method_6068().method_5928() when the finishing clip leaves an empty
     * off-hand arm to slide away. Every condition must hold: the feature is on, the player's
     * method_6079 stack is empty, method_31549().field_7479, method_6128 and method_5765 are all
     * false, and no equip is running. The arm must not already be hidden or skipped, must be shown
     * by this clip under the mask, and must not be driven by the secondary or by a playing swim
     * clip.
     */
    private class_1306 resolveDisappearingEmptyOffhand() {
        if (!this.automaticEmptyOffhandWithdrawal) return null;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return null;
        if (!client.field_1724.method_6079().method_7960() || client.field_1724.method_31549().field_7479 || client.field_1724.method_6128() || client.field_1724.method_5765() || HandEquipStateMachine.isEquipInProgress()) return null;
        class_1306 arm = client.field_1724.method_6068().method_5928();
        if (this.isOffhandHiddenIfEmptyActiveAtTime(this.currentTime) || arm == this.forcedSkipArm || arm == this.pendingSkipArm || !this.clipHasTracksForArm(this.currentClip, arm)) return null;
        if (!(this.isDualHandedActive(this.currentTime) || this.activeArm == arm) || this.getOverlayArmInfluence(arm, 1.0f) <= 0.0001f) return null;
        if (this.overlapClip != null && (this.overlapArm == arm || this.isSecondaryDualHandedActive(this.overlapTime))) return null;
        PoseHandler swim = PunchyAnimationManager.SWIM_HANDLER;
        if (swim != this && swim.isPlaying() && this.clipHasTracksForArm(swim.getCurrentClip(), arm)) return null;
        return arm;
    }

    /**
     * Starts a blend-out for one arm's bones only, with the default length, while other bones
     * continue; dual-handed clips capture every bone.
     */
    private void beginOverlapBlendOut(class_1306 arm) {
        captureBlendOutTuning();
        this.smoothBlendOut = false;
        if (this.currentClip == null || arm == null) return;
        this.blendOutDuration = DEFAULT_BLEND_OUT;
        this.prevBlendRemaining = this.blendOutDuration;
        this.blendRemaining = this.blendOutDuration;

        this.blendFrom.clear();
        boolean dualHandedActive = this.isDualHandedActive(this.currentTime);
        this.blendArm = arm;
        this.blendArmFilter = arm != null && !dualHandedActive;
        for (Map.Entry<String, BoneTrack> entry : this.currentClip.getTracks().entrySet()) {
                if (this.blendArmFilter && !this.isBoneForArm(entry.getKey(), this.blendArm)) continue;
            Sample sample = this.sampleTrack(entry.getValue(), this.currentTime, this.expressionTime, this.currentClip);
            if (this.rebaseActive) {
                Sample from = this.rebaseFrom.get(entry.getKey());
                Sample origin = this.rebaseOrigin.get(entry.getKey());
                if (from != null && origin != null) {
                    sample = this.rebaseSampleForCurrentClip(entry.getKey(), from, origin, sample, this.expressionTime);
                }
            }
            this.blendFrom.put(entry.getKey(), sample);
        }
    }

    /**
     * Moves the outgoing primary clip into the secondary layer at the same time and speed, so the
     * arm it drove keeps moving without a restart.
     */
    private void preserveOverlapClip(class_1306 arm, boolean suppressDualHanded) {
        if (this.currentClip == null || arm == null) return;
        this.overlapClip = this.currentClip;
        this.overlapTime = this.currentTime;
        this.overlapPrevTime = this.prevTime;
        this.overlapSpeedMultiplier = this.speedMultiplier;
        this.overlapBlendRemaining = 0.0f;
        this.overlapPrevBlendRemaining = 0.0f;
        this.overlapArm = arm;
        this.overlapPaused = false;
        this.overlapCompatIdle = false;
        this.overlapDualHandedSuppressed = suppressDualHanded;
        this.overlapCustomFlags = null;
        this.overlapBlendFrom.clear();
        this.overlapBlendInRemaining = 0.0f;
        this.overlapPrevBlendInRemaining = 0.0f;
        this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
    }

    /**
     * Captures one arm's current bones into target. It uses the primary clip, or a compat idle
     * secondary for that arm when no primary exists. During a smooth blend-out it takes the
     * returning pose, and otherwise includes the crossfade and rebase.
     */
    private void captureCurrentArmSamplesInto(Map<String, Sample> target, class_1306 arm) {
        if (target == null) return;
        if (arm == null) return;
        AnimationClip sourceClip = this.currentClip;
        float sourceTime = this.currentTime;
        float sourceEvalTime = this.expressionTime;
        boolean sourceIsOverlap = false;
        if (sourceClip == null && this.overlapCompatIdle && this.overlapClip != null && this.overlapArm == arm) {
            sourceClip = this.overlapClip;
            sourceTime = this.overlapTime;
            sourceEvalTime = this.overlapTime;
            sourceIsOverlap = true;
        }
        if (sourceClip == null) return;
        if (!sourceIsOverlap && !this.isPlaying && this.smoothBlendOut && this.hasBlendOutRenderInterval()) {
            for (Map.Entry<String, Sample> entry : this.blendFrom.entrySet()) {
                if (this.isBoneForArm(entry.getKey(), arm)) {
                    target.put(entry.getKey(), this.sampleReturn(entry.getKey(), entry.getValue(), this.getBlendOutProgress(1.0f)));
                }
            }
            return;
        }
        for (Map.Entry<String, BoneTrack> entry : sourceClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!this.isBoneForArm(boneName, arm)) continue;
            Sample sample = !sourceIsOverlap && this.variationBlend != null
                ? this.variationBlend.sample(boneName, sourceTime, sourceEvalTime, 1.0f)
                : this.sampleTrack(entry.getValue(), sourceTime, sourceEvalTime, sourceClip);
            if (!sourceIsOverlap && this.rebaseActive) {
                Sample from = this.rebaseFrom.get(boneName);
                Sample origin = this.rebaseOrigin.get(boneName);
                if (from != null && origin != null) {
                    sample = this.rebaseSampleForCurrentClip(boneName, from, origin, sample, this.expressionTime);
                }
            }
            target.put(boneName, sample);
        }
    }

    /**
     * Replaces blendInFrom with the visible pose of one arm, or of both arms for a dual-handed
     * incoming clip. With no arm known and a dual-handed clip, the arm opposite the off-hand is
     * used, or field_6183 without a player.
     */
    private void captureVisibleArmSamplesForBlendIn(class_1306 arm, AnimationClip incomingClip) {
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        boolean incomingDual = incomingClip != null && this.isDualHandedActive(incomingClip, 0.0f);
        if (arm == null && incomingDual) {
            class_1306 offArm = this.resolvePlayerOffhandArm();
            arm = offArm == null ? class_1306.field_6183 : (offArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182);
        }
        if (arm == null) return;
        this.captureVisibleArmSamplesInto(this.blendInFrom, arm, false);
        if (incomingDual) {
            class_1306 otherArm = arm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
            this.captureVisibleArmSamplesInto(this.blendInFrom, otherArm, false);
            this.seedHiddenEmptyOffhandFromIncomingClip(this.blendInFrom, incomingClip);
        }
        this.blendInFromActive = !this.blendInFrom.isEmpty();
    }

    private void captureVisibleArmSamplesInto(Map<String, Sample> target, class_1306 arm) {
        this.captureVisibleArmSamplesInto(target, arm, true);
    }

    /**
     * A compat idle secondary driving the arm takes precedence; if it adds no bones, the primary
     * supplies them.
     */
    private void captureVisibleArmSamplesInto(Map<String, Sample> target, class_1306 arm, boolean clearTarget) {
        if (target == null) return;
        if (clearTarget) target.clear();
        if (arm == null) return;
        boolean overlapOwnsArm = this.overlapCompatIdle && this.overlapClip != null && this.overlapArm != null && (this.overlapArm == arm || this.isSecondaryDualHandedActive(this.overlapTime));
        if (overlapOwnsArm) {
            int initialSize = target.size();
            for (Map.Entry<String, BoneTrack> entry : this.overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!this.isBoneForArm(boneName, arm)) continue;
                target.put(boneName, this.sampleTrack(entry.getValue(), this.overlapTime, this.overlapTime, this.overlapClip));
            }
            if (target.size() > initialSize) return;
        }
        this.captureCurrentArmSamplesInto(target, arm);
    }

    /**
     * Only empty off-hands are seeded, and putIfAbsent keeps any pose already captured.
     */
    private void seedHiddenEmptyOffhandFromIncomingClip(Map<String, Sample> target, AnimationClip incomingClip) {
        if (target == null || incomingClip == null || !this.isRealOffhandEmpty()) return;
        class_1306 offArm = this.resolvePlayerOffhandArm();
        if (offArm == null) return;
        float startTime = this.resolveConditionalDualStartTime(incomingClip);
        for (Map.Entry<String, BoneTrack> entry : incomingClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!this.isBoneForArm(boneName, offArm)) continue;
            target.putIfAbsent(boneName, this.sampleTrack(entry.getValue(), startTime, startTime, incomingClip));
        }
    }

    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, class_1306 arm, AnimationClip targetClip) {
        this.captureVisibleSamplesForTargetClip(target, arm, targetClip, false);
    }

    /**
     * Fills target with the visible pose for each bone the target clip keys. Item bones are left
     * out when only the arm pose should blend, and other-arm bones are skipped unless the target
     * starts dual-handed. Each sample goes through the rebase-aware source resolver.
     */
    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, class_1306 arm, AnimationClip targetClip, boolean armPoseOnlyBlend) {
        if (target == null) return;
        target.clear();
        if (arm == null || targetClip == null) return;

        AnimationClip previousClip = this.currentClip;
        float previousTime = this.currentTime;
        float previousExpressionTime = this.expressionTime;
        Map<String, Sample> previousRebaseFrom = this.rebaseFrom;
        Map<String, Sample> previousRebaseOrigin = this.rebaseOrigin;
        boolean previousRebaseActive = this.rebaseActive;
        boolean previousRebaseReturnToOrigin = this.rebaseReturnToOrigin;
        float previousRebaseStartTime = this.rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = this.rebaseReturnSpeedMultiplier;
        if (previousClip == null && this.overlapCompatIdle && this.overlapClip != null && this.overlapArm == arm) {
            previousClip = this.overlapClip;
            previousTime = this.overlapTime;
            previousExpressionTime = this.overlapTime;
            previousRebaseFrom = Map.of();
            previousRebaseOrigin = Map.of();
            previousRebaseActive = false;
                previousRebaseReturnToOrigin = false;
                previousRebaseStartTime = 0.0f;
                previousRebaseReturnSpeedMultiplier = DEFAULT_REBASE_RETURN_SPEED;
            }

            boolean targetDual = this.isDualHandedActive(targetClip, 0.0f);
            for (Map.Entry<String, BoneTrack> entry : targetClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (armPoseOnlyBlend && this.isItemGripOrHeldItemBone(boneName)) continue;
                class_1306 boneArm = this.resolveBoneArm(boneName);
                if (boneArm != null && boneArm != arm && !targetDual) continue;
                Sample sample = this.sampleVisibleSourceForRebase(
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
                target.put(boneName, sample);
            }
            if (targetDual) this.seedHiddenEmptyOffhandFromIncomingClip(target, targetClip);
        }

    private boolean isItemGripOrHeldItemBone(String boneName) {
        if (boneName == null) return false;
        String normalized = boneName.trim().toLowerCase(Locale.ROOT);
        // Matches names such as "item_sword", "right_item", "itemgrip_left" and "left_itemgrip";
        // any name containing "itemgrip" matches.
        return normalized.startsWith("item_")
            || normalized.endsWith("_item")
            || normalized.startsWith("itemgrip_")
            || normalized.endsWith("_itemgrip")
            || normalized.contains("itemgrip");
    }

    /**
     * True only when the compat idle secondary is the sole thing on screen.
     */
    private boolean shouldForceBlendInFromVisibleSource() {
        return !this.isPlaying && !this.hasBlendOutRenderInterval() && this.overlapCompatIdle && this.overlapClip != null && this.overlapArm != null;
    }

    // Debug hook; does nothing.
    private void debugCompatIdle(String phase, String extra) {}

        private boolean isDualIdleTraceRelevant() {
                return this.currentClip != null && this.isDualHandedActive(this.currentClip, this.currentTime)
                        || this.isSecondaryDualHandedActive(this.overlapTime);
        }

        private String clipName(AnimationClip clip) {
                return clip == null ? "null" : clip.getName();
        }

    /**
     * Preference order: active arm, latched clip arm, compat idle arm.
     */
    private class_1306 resolveVisibleSourceArm() {
        if (this.activeArm != null) return this.activeArm;
        if (this.clipArmFilter && this.clipArm != null) return this.clipArm;
        if (this.overlapCompatIdle && this.overlapArm != null) return this.overlapArm;
        return null;
    }

    /** Compute the matrix for a single bone at the given time. */
    private Matrix4f calculateMatrix(BoneTrack track, float time) {
        Sample sample = this.sampleTrack(track, time, time, this.currentClip);
        return this.matrixFromSample(sample, this.currentClip != null && this.currentClip.isEffectActive("use_keyframes_v2", time));
    }

    private Matrix4f matrixFromKeyframe(Keyframe kf) {
        // Expressions are evaluated at this handler's expressionTime whatever the keyframe's own
        // time.
        Vector3f pos = kf.sampledPosition(this.expressionTime);
        Vector3f euler = kf.sampledRotationEuler(this.expressionTime);
        Vector3f scl = kf.sampledScale(this.expressionTime);
        Quaternionf rot = this.quatFromEuler(euler, this.currentClip, this.currentTime);
        return new Matrix4f().translate(pos).rotate(rot).scale(scl);
    }

    private Sample sampleTrack(BoneTrack track, float time, AnimationClip clip) {
        return this.sampleTrack(track, time, time, clip);
    }

        /**
         * Samples position, rotation and scale separately, each between the nearest keyframes that
         * carry that channel, so a rotation-only key does not cut a position curve. Spline
         * neighbours are found just beyond those keys. Missing channels give zero position,
         * identity rotation and unit scale; under v2 the Euler rotation is also kept, defaulting
         * to zero.
         */
        private Sample sampleTrack(BoneTrack track, float time, float evalTime, AnimationClip clip) {
                TreeMap<Float, Keyframe> index = track.getTimeIndex();
                boolean useKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);

                Keyframe prevPos = this.findPrevWithPosition(index, time);
                Keyframe nextPos = this.findNextWithPosition(index, time);
                Vector3f pos = this.sampleVectorChannel(
                        prevPos,
                        nextPos,
                        prevPos == null ? null : this.findPrevWithPosition(index, prevPos.timeStamp() - POSITION_SNAP_EPSILON),
                        nextPos == null ? null : this.findNextWithPosition(index, nextPos.timeStamp() + POSITION_SNAP_EPSILON),
                        time,
                        evalTime,
                        new Vector3f(0.0f, 0.0f, 0.0f),
                        useKeyframesV2 ? ((kf, t) -> kf.sampledPositionV2(t)) : (kf, t) -> kf.sampledPosition(t)
                );

                Keyframe prevRot = this.findPrevWithRotation(index, time);
                Keyframe nextRot = this.findNextWithRotation(index, time);
                Quaternionf rot = this.sampleRotationChannel(index, prevRot, nextRot, time, evalTime, clip);
                Vector3f rotEulerV2 = useKeyframesV2
                        ? this.sampleRotationEulerChannelV2(index, prevRot, nextRot, time, evalTime)
                        : null;
                if (useKeyframesV2 && rotEulerV2 == null) rotEulerV2 = new Vector3f();

                Keyframe prevScale = this.findPrevWithScale(index, time);
                Keyframe nextScale = this.findNextWithScale(index, time);
                Vector3f scl = this.sampleVectorChannel(
                        prevScale,
                        nextScale,
                        prevScale == null ? null : this.findPrevWithScale(index, prevScale.timeStamp() - POSITION_SNAP_EPSILON),
                        nextScale == null ? null : this.findNextWithScale(index, nextScale.timeStamp() + POSITION_SNAP_EPSILON),
                        time,
                        evalTime,
                        new Vector3f(1.0f, 1.0f, 1.0f),
                        (kf, t) -> kf.sampledScale(t)
                );

                return new Sample(pos, rot, scl, rotEulerV2);
        }

    private static String fmt(Vector3f v) {
        if (v == null) return "null";
        return String.format(Locale.ROOT, "[%.3f, %.3f, %.3f]", v.x, v.y, v.z);
    }

    private static String fmt(Quaternionf q) {
        if (q == null) return "null";
        return String.format(Locale.ROOT, "[%.5f, %.5f, %.5f, %.5f]", q.x, q.y, q.z, q.w);
    }

    private static String fmt(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private Keyframe findPrevWithPosition(TreeMap<Float, Keyframe> index, float time) {
        // floorKey includes a key exactly at the time, so such a key is both the previous and the
        // next one.
        for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) return kf;
        }
        return null;
    }

    private Keyframe findNextWithPosition(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) return kf;
        }
        return null;
    }

    private Keyframe findPrevWithRotation(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) return kf;
        }
        return null;
    }

    private Keyframe findNextWithRotation(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) return kf;
        }
        return null;
    }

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
     * Blends two keys of one channel at the time. Missing keys or values fall back to the other
     * side or the fallback, equal values short-circuit, and Catmull-Rom uses the outer neighbours
     * or repeats the end keys. Example: keys at 1.0 and 2.0 sampled at 1.25 give alpha 0.25; keys
     * with equal times give alpha 0.
     */
    private Vector3f samplePlainVectorChannel(Keyframe prev, Keyframe next, Keyframe beforePrev, Keyframe afterNext, float time, float evalTime, Vector3f fallback, BiFunction<Keyframe, Float, Vector3f> getter) {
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
        float alpha = delta == 0.0f ? 0.0f : (time - t1) / delta;
        alpha = class_3532.method_15363(alpha, 0.0f, 1.0f);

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
     * Legacy rotation: per-axis Euler angles are blended along the shorter way round, or on a
     * spline, then turned into a quaternion by the clip's convention. Under v2 the whole job goes
     * to the v2 sampler.
     */
    private Quaternionf samplePlainRotationChannel(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime, AnimationClip clip) {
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
            Keyframe before = findPrevWithRotation(index, prev.timeStamp() - POSITION_SNAP_EPSILON);
            Keyframe after = findNextWithRotation(index, next.timeStamp() + POSITION_SNAP_EPSILON);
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
     * A v2 segment runs from prev's post value to next's pre value, so a key can jump; coincident
     * keys return the pre value. Spherical modes blend as quaternions and convert back to XYZ
     * degrees, catmullrom uses a spline, and other modes blend the Euler vectors linearly.
     */
    private Vector3f samplePlainRotationEulerChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime) {
        if (prev == null && next == null) return null;
        if (prev == null) return next.sampledRotationPreEulerV2(evalTime);
        if (next == null) return prev.sampledRotationPostEulerV2(evalTime);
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

        return new Vector3f(from).lerp(to, alpha);
    }

    private Quaternionf sampleRotationCatmullRomV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Vector3f euler = sampleRotationCatmullRomEulerV2(index, prev, next, evalTime, alpha);
        return euler == null ? new Quaternionf() : quatFromEulerV2(euler);
    }

    /**
     * The outer neighbour before prev uses its post value; the other three points use pre values.
     */
    private Vector3f sampleRotationCatmullRomEulerV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Keyframe before = findPrevWithRotation(index, prev.timeStamp() - POSITION_SNAP_EPSILON);
        Keyframe after = findNextWithRotation(index, next.timeStamp() + POSITION_SNAP_EPSILON);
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

    /**
     * Converts the four spline points into XYZ quaternions and runs a squad blend between the
     * middle two.
     */
    private Quaternionf sampleRotationSphericalSquadV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Keyframe before = findPrevWithRotation(index, prev.timeStamp() - POSITION_SNAP_EPSILON);
        Keyframe after = findNextWithRotation(index, next.timeStamp() + POSITION_SNAP_EPSILON);
        Quaternionf q0 = quatFromEulerV2(getRotationValueForSpline(before != null ? before : prev, true, evalTime));
        Quaternionf q1 = quatFromEulerV2(getRotationValueForSpline(prev, false, evalTime));
        Quaternionf q2 = quatFromEulerV2(getRotationValueForSpline(next, false, evalTime));
        Quaternionf q3 = quatFromEulerV2(getRotationValueForSpline(after != null ? after : next, false, evalTime));
        return squad(q0, q1, q2, q3, alpha);
    }

    /**
     * A null keyframe or value becomes a zero vector, so the spline math never sees null.
     * usePost selects the post value.
     */
    private Vector3f getRotationValueForSpline(Keyframe keyframe, boolean usePost, float evalTime) {
        if (keyframe == null) return new Vector3f();
        Vector3f value = usePost ? keyframe.sampledRotationPostEulerV2(evalTime) : keyframe.sampledRotationPreEulerV2(evalTime);
        return value == null ? new Vector3f() : value;
    }
    private static String normalizePlainInterpolation(String interpolation) {
        // Blank or null modes count as "linear".
        if (interpolation == null || interpolation.isBlank()) return "linear";
        return interpolation.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Either key asking for catmullrom switches the segment to a spline.
     */
    private static boolean usesCatmullRom(Keyframe prev, Keyframe next) {
        return "catmullrom".equals(normalizeInterpolation(prev.interpolation()))
                || "catmullrom".equals(normalizeInterpolation(next.interpolation()));
    }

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
        // Tangents are half the difference of the neighbours; alpha 0 returns y1 and alpha 1
        // returns y2 because h10 is 1 and the other weights are 0 there.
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
     * Turns the long way round into the short one: 170 to -170 gives delta -340, adjusted to 20,
     * so alpha 0.5 yields 180. Deltas of 359.9999 or more are kept as full turns.
     */
    private static float lerpAngleDegrees(float from, float to, float alpha) {
        float delta = to - from;
        float absDelta = Math.abs(delta);
        if (absDelta > 180.0f && absDelta < 359.9999f) {
            delta -= Math.signum(delta) * 360.0f;
        }
        return from + delta * alpha;
    }

    /**
     * True only with an external blend-in source that is active and stays active under actions,
     * while the current clip can be composed over it.
     */
    private boolean hasProceduralActionBase() {
        return blendInSource != null && blendInSource.isActive()
                && blendInSource.remainsActiveUnderActions()
                && isRidingComposableAction(currentClip);
    }

    /**
     * Equip clips, "interact" and clips without tracks are not layered on a procedural base.
     */
    private boolean isRidingComposableAction(AnimationClip clip) {
        if (clip == null || isEquipClip(clip)) return false;
        String clipName = clip.getName();
        if ("interact".equals(clipName)) return false;
        return !clip.getTracks().isEmpty();
    }

    /**
     * Records each track's pose at initialTime as its origin; with no procedural base it leaves
     * the origins empty.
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
     * Adds the action's weighted change since its origin onto the base: position base 10, action
     * 2, origin 1 and weight 0.5 give 10.5. Rotation uses the slerped relative quaternion and
     * scale the weighted ratio; Euler angles add their weighted difference.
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
        Vector3f baseEuler = base.rotEulerV2 != null ? new Vector3f(base.rotEulerV2) : new Vector3f();
        Vector3f actionOriginEuler = actionOrigin.rotEulerV2 != null ? actionOrigin.rotEulerV2 : new Vector3f();
        Vector3f actionEuler = action.rotEulerV2 != null ? action.rotEulerV2 : new Vector3f();
        Vector3f rotationEulerV2 = baseEuler.add(new Vector3f(actionEuler).sub(actionOriginEuler).mul(weight));
        return new Sample(pos, rotation, scale, rotationEulerV2);
    }

    /**
     * Builds base pose, then the riding sample as a direct v2 matrix, then the weighted action
     * delta, multiplied in that order.
     */
    private Matrix4f composeProceduralLegacyMatrix(PartPoseSnapshot base, Sample riding, Sample actionOrigin,
                                                   Sample action, float actionWeight) {
        PartPoseSnapshot resolvedBase = base != null ? base : PartPoseSnapshot.identity();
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

    /**
     * Blends between an action-over-base matrix and a riding-around-base matrix; ridingToAction
     * chooses which end weight 0 means.
     */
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
        Matrix4f ridingMatrix = matrixForProceduralRiding(resolvedBase, riding).mul(ourArmBase);
        return ridingToAction
                ? interpolateLocalMatrices(ridingMatrix, actionMatrix, weight)
                : interpolateLocalMatrices(actionMatrix, ridingMatrix, weight);
    }

    /**
     * Rotates the riding pose about the part's base pivot: it moves to base plus offset, rotates
     * ZYX and scales, then moves back by the base.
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
     * Blends by decomposing each matrix into translation, rotation and scale; anything those three
     * parts cannot express is not kept.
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
     * Missing values become zero position, zero rotation and unit scale; rotation is applied Z,
     * then Y, then X.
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
     * Weighted change from origin to action: position difference, relative rotation slerped from
     * identity, and scale ratio blended from 1.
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
     * A near-zero origin scale gives ratio 1, which avoids dividing by zero.
     */
    private static float safeScaleRatio(float action, float origin) {
        return Math.abs(origin) < 0.0001f ? 1.0f : action / origin;
    }

    /**
     * Samples what the blend-out is heading toward. An external source is preferred and is limited
     * to its arm; otherwise another handler's current clip for the target arm is sampled at its
     * render time with its rebase. Null means there is no target for this bone.
     */
    private Sample sampleBlendOutTarget(String boneName, float partialTicks) {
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
        if (targetHandler == null || blendOutTargetArm == null) return null;
        if (targetHandler.currentClip == null || !targetHandler.isPlaying) return null;
        if (!isBoneForArm(boneName, blendOutTargetArm)) return null;

        BoneTrack targetTrack = targetHandler.currentClip.getTracks().get(boneName);
        if (targetTrack == null) return null;

        float targetTime = class_3532.method_16439(partialTicks, targetHandler.prevTime, targetHandler.currentTime);
        float targetEvalTime = class_3532.method_16439(partialTicks, targetHandler.prevExpressionTime, targetHandler.expressionTime);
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

    /**
     * Samples the live blend-in source the same way: an external pose first, else another playing
     * handler's current visible pose with its rebase.
     */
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
            return translateSampleDown(from, withdrawalDistance * progress);
        }
        return blendToIdentity(from, progress);
    }

    /**
     * Recurses into nested blends so both sides move by the same amount; a leaf keeps its pose and
     * only gains vertical model offset.
     */
    private Sample translateSampleDown(Sample from, float amount) {
        SampleBlend blend = from.renderedBlend;
        if (blend != null) {
            return blendBetweenSamples(
                    translateSampleDown(blend.from(), amount),
                    translateSampleDown(blend.to(), amount),
                    blend.weight()
            );
        }
        return new Sample(from.pos, from.rot, from.scl, from.rotEulerV2, null, from.modelOffsetY + amount);
    }

    /**
     * Linear return toward the identity pose: t 0.25 moves position (4, 0, 0) to (3, 0, 0), and
     * model offset shrinks by 1 - t. Blended samples go through blendBetweenSamples so the matrix
     * blend is kept.
     */
    private Sample blendToIdentity(Sample from, float t) {
        if (from.renderedBlend != null) {
            return blendBetweenSamples(from, Sample.identity(), t);
        }
        Vector3f pos = new Vector3f(from.pos).lerp(new Vector3f(0, 0, 0), t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(new Quaternionf(), t);
        Vector3f scl = new Vector3f(from.scl).lerp(new Vector3f(1, 1, 1), t);
        Vector3f rotEulerV2 = from.rotEulerV2 == null ? null : new Vector3f(from.rotEulerV2).lerp(new Vector3f(), t);
        return new Sample(pos, rot, scl, rotEulerV2, null, from.modelOffsetY * (1.0F - t));
    }

    /**
     * Legacy Euler degrees to a quaternion. javaBlock clips use their own mapping and ignore clip
     * effects; otherwise effects can force a convention, and name matching picks XYZ only for a
     * few clip names.
     */
    private Quaternionf plainQuatFromEuler(Vector3f eulerDeg, AnimationClip clip, float sampleTime) {
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);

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

    /**
     * Spherical cubic blend: at t 0 and 1 the result is exactly q1 and q2; mid-segment it bends
     * toward the intermediate controls with weight 2t(1 - t), which peaks at 0.5.
     */
    private static Quaternionf squad(Quaternionf q0, Quaternionf q1, Quaternionf q2, Quaternionf q3, float t) {
        Quaternionf a = intermediate(q0, q1, q2);
        Quaternionf b = intermediate(q1, q2, q3);
        Quaternionf s1 = new Quaternionf(q1).slerp(q2, t);
        Quaternionf s2 = new Quaternionf(a).slerp(b, t);
        return s1.slerp(s2, 2.0f * t * (1.0f - t));
    }

    /**
     * Control point for squad: neighbours are flipped into q1's hemisphere, then q1 *
     * exp((log(q0⁻¹q1) - log(q1⁻¹q2)) / 4) is returned, which is the usual q1 * exp(-(log(q1⁻¹q2)
     * + log(q1⁻¹q0)) / 4).
     */
    private static Quaternionf intermediate(Quaternionf q0, Quaternionf q1, Quaternionf q2) {
        Quaternionf q0Aligned = new Quaternionf(q0);
        Quaternionf q2Aligned = new Quaternionf(q2);
        if (q1.dot(q0Aligned) < 0.0f) q0Aligned.mul(-1.0f);
        if (q1.dot(q2Aligned) < 0.0f) q2Aligned.mul(-1.0f);

        Quaternionf q0Inv = new Quaternionf(q0Aligned).conjugate();
        Quaternionf q1Inv = new Quaternionf(q1).conjugate();

        Quaternionf m0 = q0Inv.mul(new Quaternionf(q1));
        Quaternionf m1 = q1Inv.mul(new Quaternionf(q2Aligned));
        Quaternionf l0 = quaternionLog(m0);
        Quaternionf l1 = quaternionLog(m1);
        Quaternionf sum = new Quaternionf(l0).sub(l1).mul(0.25f);
        Quaternionf expSum = quaternionExp(sum);
        return new Quaternionf(q1).mul(expSum);
    }

    /**
     * Log of a unit quaternion: the vector part scaled by angle / |v|, with w set to 0; a
     * near-zero vector part is left unscaled.
     */
    private static Quaternionf quaternionLog(Quaternionf q) {
        double imagLength = Math.sqrt((q.x * q.x) + (q.y * q.y) + (q.z * q.z));
        double angle = Math.atan2(imagLength, q.w);
        Quaternionf result = new Quaternionf(q);
        if (imagLength > 5.0E-4) {
            result.mul((float) (angle / imagLength));
        }
        result.w = 0.0f;
        return result;
    }

    /**
     * Exponential of a pure quaternion: w is cos of the length and the vector is scaled by sin(a)
     * / a, a scaling skipped for very small angles, where it is close to 1.
     */
    private static Quaternionf quaternionExp(Quaternionf q) {
        double angle = Math.sqrt((q.x * q.x) + (q.y * q.y) + (q.z * q.z));
        double w = Math.cos(angle);
        Quaternionf result = new Quaternionf(q);
        if (w < 0.9995 && angle > 1.0E-7) {
            result.mul((float) (Math.sin(angle) / angle));
        }
        result.w = (float) w;
        return result;
    }

    /**
     * Grows from the identity pose: position and scale blend linearly, and v2 Euler angles scale
     * by t, so t 0.5 halves them.
     */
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

    /**
     * t of 0 or 1 returns the same instance. Samples mixing v2 and legacy rotation, or already
     * blended ones, also keep a renderedBlend, so applySampleToPart blends full matrices instead
     * of mixing conventions. Their model offset is then 0, because each side's matrix carries its
     * own.
     */
    private Sample blendBetweenSamples(Sample from, Sample to, float t) {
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

    /**
     * Shortest-way angle blend: 350 toward 10 gives delta -340 % 360 = -340, adjusted to 20, so t
     * 0.5 yields 360, the same angle as 0.
     */
    private static float blendAngleDegrees(float from, float to, float t) {
        float delta = (to - from) % 360.0F;
        if (delta > 180.0F) {
            delta -= 360.0F;
        } else if (delta < -180.0F) {
            delta += 360.0F;
        }
        return from + delta * class_3532.method_15363(t, 0.0F, 1.0F);
    }

    /**
     * Example: from (1, 0, 0), origin (0, 0, 0) and target (0, 2, 0) give (1, 2, 0).
     */
    private Sample rebaseSample(Sample from, Sample origin, Sample target) {
        // posDelta = target.pos - origin.pos
        Vector3f posDelta = new Vector3f(target.pos).sub(origin.pos);
        Vector3f pos = new Vector3f(from.pos).add(posDelta);

        // rotDelta = inverse(origin.rot) * target.rot
        Quaternionf invOrigin = new Quaternionf(origin.rot).invert();
        Quaternionf rotDelta = invOrigin.mul(new Quaternionf(target.rot), new Quaternionf());
        Quaternionf rot = new Quaternionf(from.rot).mul(rotDelta).normalize();

        // Rebase only converts position/rotation deltas; scale stays the target's absolute value.
        Vector3f scl = new Vector3f(target.scl);

        // Preserve the target's Euler convention through rebase.
        return new Sample(pos, rot, scl, target.rotEulerV2);
    }

    /**
     * Rebases a live sample and, in return mode, blends it back toward the clip's own pose by the
     * eased return progress.
     */
    private Sample rebaseSampleForCurrentClip(String boneName, Sample from, Sample origin, Sample target, float evalTime) {
        if (shouldBypassRebaseForBone(boneName)) {
            return target;
        }
        var rebased = rebaseSample(from, origin, target);
        if (!rebaseReturnToOrigin || currentClip == null) {
            return rebased;
        }

        float progress = resolveRebaseReturnProgress(currentClip, evalTime);
        if (progress <= 0.0F) {
            return rebased;
        }
        if (progress >= 1.0F) {
            return target;
        }
        return blendBetweenSamples(rebased, target, progress);
    }

    /**
     * Matches names such as "left_eye", "eyelid_top", "pupil_l" and "tail_fin"; such bones always
     * use the clip's own pose.
     */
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

    /**
     * Eased return progress 0..1 from rebaseStartTime to the clip's end, sped up by
     * rebaseReturnSpeedMultiplier, with the same arithmetic as the captured version.
     */
    private float resolveRebaseReturnProgress(AnimationClip clip, float evalTime) {
        if (clip == null) {
            return 0.0F;
        }
        float length = clip.getLength();
        if (length <= 0.0F) {
            return 1.0F;
        }
        float start = Math.max(0.0F, Math.min(this.rebaseStartTime, length));
        if (evalTime <= start) {
            return 0.0F;
        }
        float window = Math.max(0.0001F, length - start);
        float raw = class_3532.method_15363((evalTime - start) / window * this.rebaseReturnSpeedMultiplier, 0.0F, 1.0F);
        return easeOutCubic(raw);
    }

    /**
     * 0.5 gives 1 - 0.5³ = 0.875.
     */
    private float easeOutCubic(float value) {
        float clamped = class_3532.method_15363(value, 0.0F, 1.0F);
        float inv = 1.0F - clamped;
        return 1.0F - inv * inv * inv;
    }

    /**
     * Builds a part-local matrix: legacy translations may be remapped for javaBlock or swapped
     * Y/Z; v2 Euler degrees are applied XYZ, else the quaternion. Legacy mirrorX conjugates by an
     * X flip, mirroring the whole transform across the YZ plane.
     */
    private Matrix4f matrixFromSample(Sample sample, boolean useKeyframesV2) {
        Vector3f pos = new Vector3f(sample.pos);
        if (!useKeyframesV2 && this.javaBlock) {
            // Java block clips: source (x, y, z) maps to (-x, -z, -y).
            pos.set(-pos.x, -pos.z, -pos.y);
        } else if (!useKeyframesV2 && this.swapTranslationYZ) {
            pos.set(pos.x, pos.z, pos.y);
        }
        pos.x += ANIM_POS_X_OFFSET;
        pos.z += ANIM_POS_Z_OFFSET;
        Matrix4f transform = new Matrix4f().translate(pos);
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
        if (!useKeyframesV2 && this.mirrorX) {
            Matrix4f mirrorX = new Matrix4f().scale(-1, 1, 1);
            transform = new Matrix4f(mirrorX).mul(transform).mul(mirrorX);
        }
        return transform;
    }

    /**
     * With no clip every part is cleared; otherwise only the clip's bones, skipping the other
     * arm's bones while a single-handed clip plays.
     */
    private void clearTransforms(Map<String, class_630> partsMap) {
        if (partsMap == null || partsMap.isEmpty()) return;
        if (this.currentClip == null) {
            for (class_630 part : partsMap.values()) {
                clearPartTransform(part);
            }
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    /**
     * Limited to bones of the arm the clip was latched to, so the other arm's pose survives.
     */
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

    /**
     * Entries with null keys or parts are skipped, so a later lookup for them returns null.
     */
    private Map<String, PartPoseSnapshot> capturePartSnapshots(Map<String, class_630> partsMap) {
        Map<String, PartPoseSnapshot> snapshots = new HashMap<>();
        if (partsMap == null || partsMap.isEmpty()) {
            return snapshots;
        }
        for (var entry : partsMap.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            snapshots.put(entry.getKey(), PartPoseSnapshot.of(entry.getValue()));
        }
        return snapshots;
    }

    /**
     * Three routes: a blended sample becomes an explicit matrix (plus a grip matrix for
     * "itemgrip_" bones); a v2 sample is written to the pose fields, or to a camera matrix; a
     * legacy sample becomes an explicit matrix over the base. Parts that are not TransformablePart
     * receive only the v2 pose-field route.
     */
    private void applySampleToPart(class_630 part, PartPoseSnapshot base, Sample sample, String boneName) {
        PartPoseSnapshot resolvedBase = base == null ? PartPoseSnapshot.of(part) : base;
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
                transformable.punchy$clearDirectPoseBase();
                transformable.punchy$setExplicitTransform(localMatrixForSample(resolvedBase, sample));
            }
        }
    }

    /**
     * Recurses into blends and mixes the two sides' matrices; v2 samples use the direct
     * composition and legacy ones base times sample. Each adds its vertical model offset last, in
     * local space.
     */
    private Matrix4f localMatrixForSample(PartPoseSnapshot base, Sample sample) {
        SampleBlend blend = sample.renderedBlend;
        if (blend != null) {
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

    private void clearArmBlend() {
        leftArmBlendRemaining = 0.0f;
        leftArmBlendPrevRemaining = 0.0f;
        rightArmBlendRemaining = 0.0f;
        rightArmBlendPrevRemaining = 0.0f;
    }

    private void tickArmBlend(float animDelta) {
        // Arm blends pause while nothing plays and count down in animation time.
        if (!isPlaying || currentClip == null) return;
        if (leftArmBlendRemaining > 0.0f) {
            leftArmBlendPrevRemaining = leftArmBlendRemaining;
            leftArmBlendRemaining = Math.max(0.0f, leftArmBlendRemaining - animDelta / BLEND_IN_SLOW);
        }
        if (rightArmBlendRemaining > 0.0f) {
            rightArmBlendPrevRemaining = rightArmBlendRemaining;
            rightArmBlendRemaining = Math.max(0.0f, rightArmBlendRemaining - animDelta / BLEND_IN_SLOW);
        }
    }

    /**
     * Eased progress of an arm's own blend-in: 0.1 remaining of 0.2 gives 0.5 before easing; 1
     * when no blend runs.
     */
    private float resolveArmBlendInT(class_1306 arm, float partialTicks) {
        float rem = getArmBlendRemaining(arm);
        if (rem <= 0.0f) return 1.0f;
        float prevRem = getArmBlendPrevRemaining(arm);
        float blendRem = class_3532.method_16439(partialTicks, prevRem, rem);
        float t = 1.0f - (blendRem / Math.max(0.0001f, BLEND_IN_SECONDS));
        return applyBlendInEasing(t);
    }

    private float applyBlendInEasing(float t) {
        return switch (blendInEasing) {
            case SMOOTH -> Easing.smoothStep(t);
            case BACK -> Easing.easeInBack(t);
            case STRONG_OUT_BACK -> Easing.easeOutBackStrong(t);
        };
    }

    // ================= ARM/BONE GATING HELPERS =================

    private void tickArmTuningSuppression(float deltaSeconds) {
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
        if (keepArmTuning && !disableArmTuning) {
            clearArmTuningSuppression();
            return;
        }

        // Default behavior: suppress runtime tuning for non-equip animations.
        boolean shouldSuppress = (isPlaying && currentClip != null && (!equipClip || disableArmTuning))
                || overlapDisableArmTuning;
        float target = shouldSuppress ? 1.0f : 0.0f;
        float duration = shouldSuppress ? ARM_TUNING_SUPPRESS_IN_SECONDS : ARM_TUNING_SUPPRESS_OUT_SECONDS;
        float step = duration <= 0.0f ? 1.0f : (deltaSeconds / duration);
        step = class_3532.method_15363(step, 0.0f, 1.0f);
        armTuningSuppressAlpha = class_3532.method_16439(step, armTuningSuppressAlpha, target);
    }

    private void clearArmTuningSuppression() {
        armTuningSuppressAlpha = 0.0f;
        prevArmTuningSuppressAlpha = 0.0f;
    }

    /**
     * When nothing plays, only the compat idle secondary's keep effect counts; otherwise the
     * clip's effect, then the idle's, then compatibility profiles.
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

    /**
     * With no active arm either arm's profile counts; otherwise the active arm's, plus the other
     * arm's during dual-handed windows.
     */
    private boolean isCompatKeepArmTuningActive(float time) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return false;
        }
        class_746 player = mc.field_1724;
        if (activeArm == null) {
            return hasCompatKeepArmTuning(player, class_1306.field_6182)
                    || hasCompatKeepArmTuning(player, class_1306.field_6183);
        }
        if (hasCompatKeepArmTuning(player, activeArm)) {
            return true;
        }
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
        return profile != null && Boolean.TRUE.equals(profile.keepArmTuning);
    }

    /**
     * A latched trigger arm decides; otherwise the live profile must ask for it and the arm must
     * be the trigger arm, taken from the active arm or PunchyAnimationManager.getSourceArm.
     */
    private boolean isCompatKeepTriggerArmTuningActive(float time, class_1306 arm) {
        if (!isPlaying || currentClip == null || arm == null) {
            return false;
        }
        if (latchedKeepTriggerArmTuning && latchedTriggerArm != null) {
            return arm == latchedTriggerArm;
        }
        class_310 mc = class_310.method_1551();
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
     * Called from playInternal after isPlaying and currentClip are set.
     */
    private void latchCompatKeepTriggerArmState() {
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        if (!isPlaying || currentClip == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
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

    /**
     * Picks the stack for the arm by comparing it with method_6068's main arm, lets
     * PunchyAnimationManager adjust it for rendering, then resolves the tool kind with INGREDIENT
     * or EMPTY_HAND as fallback.
     */
    private ToolTuning.Profile resolveCompatProfileForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) {
            return null;
        }
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        class_1799 baseStack = (arm == class_1306.field_6183)
                ? (mainRight ? player.method_6047() : player.method_6079())
                : (mainRight ? player.method_6079() : player.method_6047());
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        boolean left = arm == class_1306.field_6182;
        VanillaFirstPersonItemLayer.ToolKind fallbackKind = (stack != null && !stack.method_7960())
                ? VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
                : VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, fallbackKind);
        return ToolTuning.resolveProfile(stack, kind, left);
    }

    private float getArmBlendRemaining(class_1306 arm) {
        // Any arm other than field_6182, null included, reads the other arm's fields.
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
     * Bones without a side, and null names, belong to both arms: "head" counts for either,
     * "left_arm" only for field_6182.
     */
    private boolean isBoneForArm(String boneName, class_1306 arm) {
        if (boneName == null) return true;
        boolean isLeft = isLeftBone(boneName);
        boolean isRight = isRightBone(boneName);
        if (!isLeft && !isRight) return true;
        return (arm == class_1306.field_6182) ? isLeft : isRight;
    }

    private boolean isArmTrackSuppressed(String boneName) {
        return suppressArmTracks && (isLeftBone(boneName) || isRightBone(boneName));
    }

    /**
     * Null when the name has no side, or both.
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
     * "left_hand" becomes "right_hand" and "arm_right" becomes "arm_left"; unsided names come back
     * unchanged.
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

    private boolean isSecondaryDualHandedActive(float time) {
        // Dual-handedness inherited from a dual clip moved into the secondary is suppressed.
        return overlapClip != null
                && overlapArm != null
                && !overlapDualHandedSuppressed
                && isDualHandedActive(overlapClip, time);
    }

    private boolean isDualHandedActive(float time) {
        return isDualHandedActive(currentClip, time);
    }

    /**
     * The global dual-handed check must pass and the off-hand condition window must be open.
     */
    private boolean isDualHandedActive(AnimationClip clip, float time) {
        if (ignoreDualHanded || clip == null) return false;
        if (!PunchyAnimationManager.isDualHandedActive(clip, time)) return false;
        return isConditionalOffhandWindowActive(clip, time);
    }

    /**
     * An empty off-hand keeps dual windows open. With an item, the latest start and stop markers
     * decide: start 0.2 and stop 0.6 mean open at 0.4 and closed at 0.7. Equal times close it, and
     * a stop with no start closes it.
     */
    private boolean isConditionalOffhandWindowActive(AnimationClip clip, float time) {
        if (clip == null) return false;
        if (isRealOffhandEmpty()) return true;
        float lastStart = resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime(STOP_WITH_OFFHAND_EFFECT, time);
        boolean hasStart = !Float.isNaN(lastStart);
        boolean hasStop = !Float.isNaN(lastStop);
        if (!hasStart && !hasStop) return true;
        if (!hasStart) return !hasStop;
        return !hasStop || lastStart > lastStop;
    }

    /**
     * The canonical marker and its alias are merged by taking the later one.
     */
    private float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) return Float.NaN;
        float canonical = clip.getLastEffectTime(START_WITH_OFFHAND_EFFECT, time);
        float alias = clip.getLastEffectTime(START_WITH_OFFHAND_EFFECT_ALIAS, time);
        if (Float.isNaN(canonical)) return alias;
        if (Float.isNaN(alias)) return canonical;
        return Math.max(canonical, alias);
    }

    /**
     * Returns the time of the first start marker met in the effect map's iteration order, or NaN.
     */
    private float resolveFirstOffhandStartTime(AnimationClip clip) {
        if (clip == null) return Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                if (effect == null) {
                    continue;
                }
                String normalized = effect.trim().toLowerCase(Locale.ROOT);
                if (START_WITH_OFFHAND_EFFECT.equals(normalized)
                        || START_WITH_OFFHAND_EFFECT_ALIAS.equals(normalized)) {
                    return entry.getKey();
                }
            }
        }
        return Float.NaN;
    }

    /**
     * With an occupied off-hand, a clip with dual effects starts at its first start marker: 0.4
     * stays 0.4, and a non-looping clip of length 1 starting at 1.5 begins at 1.0.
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
        return clip.isLoop() ? (start % length) : Math.min(start, length);
    }

    // ================= TIMELINE SPEED =================

    private float resolveTimelineSpeed(AnimationClip clip, float time) {
        float base = resolveUnscaledTimelineSpeed(clip, time);
        if (Float.isNaN(base) || clip == null
                || isEquipClip(clip)
                || isConsumeClip(clip)
                || isFixedSpeedClip(clip)
                || PunchyAnimationManager.clipSpeedMultiplier(clip) != 1.0f) {
            return base;
        }
        return base * PunchyConfig.getAnimationSpeed() / 5.5f;
    }

    // Keyframe easing overrides: keys without a custom curve use the original
    // sampling; custom curves either retime the sample or, when they overshoot,
    // carry the value along points sampled across the segment.

    private static String normalizeInterpolation(String interpolation) {
        // KeyEasing strips easing data from the mode string before the usual normalisation.
        return normalizePlainInterpolation(KeyEasing.mode(interpolation));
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
        // A negative curve means the keys carry no custom easing.
        int curve = KeyEasing.curve(prev, next);
        if (curve < 0) {
            return samplePlainVectorChannel(prev, next, beforePrev, afterNext, time, evalTime, fallback, getter);
        }
        double eased = KeyEasing.ease(curve, KeyEasing.progress(prev, next, time));
        if (!KeyEasing.overshoots(eased)) {
            // No overshoot: sample once at the eased time.
            return samplePlainVectorChannel(prev, next, beforePrev, afterNext,
                    KeyEasing.timeAt(prev, next, eased), evalTime, fallback, getter);
        }
        Vector3f[] points = new Vector3f[KeyEasing.POINT_COUNT];
        for (int i = 0; i < points.length; i++) {
            points[i] = samplePlainVectorChannel(prev, next, beforePrev, afterNext,
                    KeyEasing.pointTime(prev, next, i), evalTime, fallback, getter);
        }
        // When sampled points do not move, extrapolating them would add nothing, so the plain
        // sample is used.
        if (KeyEasing.still(points)) {
            return samplePlainVectorChannel(prev, next, beforePrev, afterNext, time, evalTime, fallback, getter);
        }
        Vector3f carried = KeyEasing.carryOn(points, prev, next, eased);
        return carried != null
                ? carried
                : samplePlainVectorChannel(prev, next, beforePrev, afterNext, time, evalTime, fallback, getter);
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
        if (curve < 0 || (clip != null && clip.isEffectActive("use_keyframes_v2", time))) {
            return samplePlainRotationChannel(index, prev, next, time, evalTime, clip);
        }
        double eased = KeyEasing.ease(curve, KeyEasing.progress(prev, next, time));
        if (!KeyEasing.overshoots(eased)) {
            return samplePlainRotationChannel(index, prev, next,
                    KeyEasing.timeAt(prev, next, eased), evalTime, clip);
        }
        // Overshooting curves are carried in Euler space: the angles caught while
        // sampling each point are extrapolated, then turned back into a quaternion.
        Vector3f points[] = new Vector3f[KeyEasing.POINT_COUNT];
        for (int i = 0; i < points.length; i++) {
            KeyEasing.catchAngles();
            samplePlainRotationChannel(index, prev, next, KeyEasing.pointTime(prev, next, i), evalTime, clip);
            points[i] = KeyEasing.caught();
        }
        Vector3f angles = KeyEasing.still(points) ? null : KeyEasing.carryOn(points, prev, next, eased);
        return angles != null
                ? plainQuatFromEuler(angles, clip, time)
                : samplePlainRotationChannel(index, prev, next, time, evalTime, clip);
    }

    /**
     * Grip matrix for item bones: blends recurse, v2 samples combine base and sample scale for
     * KeyEasing-free v2 grip math, and legacy samples pass base and local matrices.
     */
    private Matrix4f gripMatrixForSample(PartPoseSnapshot base, Sample sample) {
        if (sample.renderedBlend != null) {
            return AnimationPoseMatrices.blend(
                    gripMatrixForSample(base, sample.renderedBlend.from()),
                    gripMatrixForSample(base, sample.renderedBlend.to()),
                    sample.renderedBlend.weight()
            );
        }
        if (sample.rotEulerV2 != null) {
            Vector3f baseScale = new Vector3f(base.xScale, base.yScale, base.zScale);
            Vector3f scale = baseScale.mul(sample.scl);
            return AnimationPoseMatrices.v2Grip(sample.pos, sample.rotEulerV2, scale);
        }
        return AnimationPoseMatrices.legacyGrip(baseMatrix(base), localMatrixForSample(base, sample));
    }

    /**
     * Base pose as a matrix, rotated Z, then Y, then X.
     */
    private static Matrix4f baseMatrix(PartPoseSnapshot base) {
        return new Matrix4f()
                .translate(base.x, base.y, base.z)
                .rotateZ(base.zRot)
                .rotateY(base.yRot)
                .rotateX(base.xRot)
                .scale(base.xScale, base.yScale, base.zScale);
    }

    /**
     * Writes v2 samples straight into the part's pose fields as additions to the base pose:
     * position offset plus vertical model offset, Euler degrees converted to radians, scale
     * multiplied. It then drops any explicit matrix and records the base pose.
     */
    private void applyV2ToPart(class_630 part, PartPoseSnapshot base, Sample sample) {
        if (part == null || sample == null) return;
        PartPoseSnapshot pose = (base != null) ? base : PartPoseSnapshot.of(part);

        Vector3f offset = (sample.pos != null) ? sample.pos : new Vector3f();
        Vector3f rot = (sample.rotEulerV2 != null) ? sample.rotEulerV2 : new Vector3f();

        part.field_3657 = pose.x + offset.x;
        part.field_3656 = pose.y + offset.y + sample.modelOffsetY;
        part.field_3655 = pose.z + offset.z;
        part.field_3654 = pose.xRot + (float) Math.toRadians(rot.x);
        part.field_3675 = pose.yRot + (float) Math.toRadians(rot.y);
        part.field_3674 = pose.zRot + (float) Math.toRadians(rot.z);

        part.field_37938 = pose.xScale * sample.scl.x;
        part.field_37939 = pose.yScale * sample.scl.y;
        part.field_37940 = pose.zScale * sample.scl.z;

        clearPartTransform(part);
        // Record the unanimated pose as the part's direct pose base.
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setDirectPoseBase(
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
        if (!(part instanceof TransformablePart transformable)) {
            return;
        }

        PartPoseSnapshot pose = base != null ? base : PartPoseSnapshot.of(part);
        Vector3f offset = sample.pos != null ? sample.pos : new Vector3f();
        Vector3f rot = sample.rotEulerV2 != null ? sample.rotEulerV2 : new Vector3f();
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

    /**
     * Both camera bone names take the explicit-matrix route.
     */
    private static boolean isCameraBone(String boneName) {
        return "camera".equals(boneName) || "camera_animation".equals(boneName);
    }

    public class_1306 getActiveArm() {
        return activeArm;
    }

    /**
     * Parts that are not TransformablePart are left untouched, so their pose fields keep any
     * values written earlier.
     */
    private void clearPartTransform(class_630 part) {
        if (part == null) return;
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
            transformable.punchy$clearDirectPoseBase();
        }
    }

    /**
     * Samples an Euler rotation channel with the keyframe easing curve applied.
     * <p>Easing that stays inside the segment only remaps the sample time. Overshooting easing samples
     * points along the segment and carries the rotation on past its end points, using a spherical path
     * when either keyframe interpolates spherically.
     */
    private Vector3f sampleRotationEulerChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime) {
        int curveType = KeyEasing.curve(prev, next);
        if (curveType < 0) return samplePlainRotationEulerChannelV2(index, prev, next, time, evalTime);
        double factor = KeyEasing.ease(curveType, KeyEasing.progress(prev, next, time));
        if (!KeyEasing.overshoots(factor)) return samplePlainRotationEulerChannelV2(index, prev, next, KeyEasing.timeAt(prev, next, factor), evalTime);
        Vector3f[] points = new Vector3f[KeyEasing.POINT_COUNT];
        for (int i = 0; i < points.length; i++) points[i] = samplePlainRotationEulerChannelV2(index, prev, next, KeyEasing.pointTime(prev, next, i), evalTime);
        Vector3f carried = null;
        if (!KeyEasing.still(points)) {
            String fromInterp = normalizeInterpolation(prev.interpolation());
            String toInterp = normalizeInterpolation(next.interpolation());
            boolean sphericalPath = "spherical_squad".equals(fromInterp) || "spherical_squad".equals(toInterp) ||
                    "spherical_linear".equals(fromInterp) || "spherical_linear".equals(toInterp);
            if (!sphericalPath) carried = KeyEasing.carryOn(points, prev, next, factor);
            else if (points[0] != null && points[points.length - 1] != null)
                carried = KeyEasing.carryOnSpherical(points[0], points[points.length - 1], factor);
        }
        return carried != null ? carried : samplePlainRotationEulerChannelV2(index, prev, next, time, evalTime);
    }

    /**
     * Converts a total Euler rotation into a quaternion.
     * <p>The degree vector is adjusted in place by {@link KeyEasing#angles} before the conversion runs.
     */
    private Quaternionf quatFromEuler(Vector3f eulerDeg, AnimationClip clip, float relTime) {
        KeyEasing.angles(eulerDeg);
        return plainQuatFromEuler(eulerDeg, clip, relTime);
    }

    /**
     * Immutable pose sample. A non-null rotEulerV2 marks a v2 sample, while rot always holds the
     * quaternion. A non-null renderedBlend means the sample must be rendered by blending matrices.
     * Only rotEulerV2 is copied on construction.
     */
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
            this.rotEulerV2 = rotEulerV2 != null ? new Vector3f(rotEulerV2) : null;
            this.renderedBlend = renderedBlend;
            this.modelOffsetY = modelOffsetY;
        }

        private static Sample identity() {
            // Zero position, identity rotation, unit scale and no v2 angles.
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1f, 1f, 1f), null);
        }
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

        private static PartPoseSnapshot of(class_630 part) {
            return new PartPoseSnapshot(
                    part.field_3657, part.field_3656, part.field_3655,
                    part.field_3654, part.field_3675, part.field_3674,
                    part.field_37938, part.field_37939, part.field_37940);
        }

        /**
         * Zero offsets and rotations with unit scale, for parts with no recorded base.
         */
        private static PartPoseSnapshot identity() {
            return new PartPoseSnapshot(0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
        }
    }

}
