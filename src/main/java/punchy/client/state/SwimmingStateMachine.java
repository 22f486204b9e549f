/*
 * Plays a looping water-layer overlay on the shared SWIM_HANDLER each tick, choosing a swim clip,
 * an above-water swim clip, or a falling-into-water clip that runs while the player drops toward
 * water from at least five blocks up. tick reads water contact, support under the feet and
 * movement input. It defers to WalkOnWaterStateMachine before allowing an above-water swim, runs
 * the falling check, then starts, continues or stops swim playback through playOverlay. Which arms
 * get the overlay comes from the arm of the main POSE_HANDLER animation, per-stack swim-disable
 * settings and item-animation suppression. Ownership of SWIM_HANDLER is tracked by clip reference
 * plus playback id, so stop calls only withdraw playback this machine started.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.class_10255;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3486;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class SwimmingStateMachine {
    /**
     * Smallest distance from the feet block down to the water surface that lets a fall start the
     * falling clip, as returned by findWaterDistanceBelow.
     */
    private static final int MIN_FALL_HEIGHT_BLOCKS = 5;
    /**
     * The scan loop runs dy from 0 through this value inclusive, so it tests 65 block positions.
     */
    private static final int MAX_WATER_SCAN_BLOCKS = 64;
    private static final float FALLING_IN_WATER_BLEND_IN_SECONDS = 0.64f;
    /**
     * Timeline scale used when the player's method_5624 is false; when it is true the swim
     * timeline runs at 1.0.
     */
    private static final float SWIM_NO_SHIFT_SPEED_MULTIPLIER = 0.6f;
    private static final float SWIM_BLEND_SECONDS = 0.25f;

    /**
     * Set after a tick in which playOverlay left this machine owning playback, so the exit paths
     * of tick call stopSwim only on the tick swimming ends.
     */
    private boolean wasSwimming = false;
    private boolean wasFallingInWater = false;
    /**
     * Reset at the start of each full tick and set by handleFallingInWater when it ends the
     * falling clip, so that the same tick does not start a swim.
     */
    private boolean suppressSwimThisTick = false;
    /**
     * activeWaterClip, waterPlaybackId and activeWaterIsSwim are written together by
     * trackWaterPlayback and read by ownsWaterPlayback and playSwimPlayback.
     */
    private AnimationClip activeWaterClip = null;
    private long waterPlaybackId;
    private boolean activeWaterIsSwim = false;

    /**
     * Run water and swim state transitions for the current tick.
     *
     * <p>Handles surface swim, above-water swim, and falling into water, consulting WalkOnWater
     * before an above-water swim overlay starts.</p>
     *
     * @param client Minecraft client instance with the active player
     */
    public void tick(class_310 client) {
        // Without a player, playback is stopped only if this machine owns it. Clearing
        // activeWaterClip makes every later ownership test fail until a new playback is tracked.
        if (client == null || client.field_1724 == null) {
            if (ownsWaterPlayback(PunchyAnimationManager.SWIM_HANDLER)) {
                PunchyAnimationManager.SWIM_HANDLER.stop();
            }
            wasFallingInWater = false;
            wasSwimming = false;
            activeWaterClip = null;
            return;
        }

        if (!PunchyConfig.enableSwimAnimation()) {
            stopAllSwimOverlays();
            return;
        }

        // While the player's method_5854 result is a class_10255, every water overlay is stopped
        // and both state flags are cleared.
        if (client.field_1724.method_5854() instanceof class_10255) {
            stopAllSwimOverlays();
            return;
        }

        // Must be cleared before handleFallingInWater runs, because that call is the only place
        // that sets it again for this tick.
        suppressSwimThisTick = false;

        boolean submerged = client.field_1724.method_5869();
        // Above-water swimming is only considered when not submerged. isAboveWaterSwimming also
        // requires no solid support under the feet and some water contact.
        boolean aboveWaterSwim = !submerged && isAboveWaterSwimming(client);

        // When walk-on-water locomotion is rendering, method_5681 being true starts a handoff and
        // keeps the above-water swim; otherwise the swim is dropped. An active or gap trigger, or
        // a pose owned by walk-on-water, also drops it, so an above-water swim never starts over
        // that pose.
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        if (aboveWaterSwim && walkOnWater != null) {
            if (walkOnWater.isRenderLocomotionActive()) {
                if (client.field_1724.method_5681()) {
                    walkOnWater.beginSurfaceSwimHandoff();
                } else {
                    aboveWaterSwim = false;
                }
            } else if (walkOnWater.isTriggerActiveOrInGap(client)) {
                aboveWaterSwim = false;
            } else if (walkOnWater.isCurrentPoseOwnedByWalkOnWater()) {
                aboveWaterSwim = false;
            }
        }

        boolean inWater = client.field_1724.method_5799();
        boolean onGround = client.field_1724.method_24828();
        boolean hasSolidFeet = hasSolidSupportAtFeet(client);

        boolean forward = client.field_1690 != null && client.field_1690.field_1894.method_1434();
        boolean left = client.field_1690 != null && client.field_1690.field_1913.method_1434();
        boolean right = client.field_1690 != null && client.field_1690.field_1849.method_1434();

        // A nonzero field_6212 overrides the key states. Positive sets left only and negative sets
        // right only, so for example 0.98 gives left true and right false even while the right key
        // is held.
        float strafe = client.field_1724.field_6212;
        if (Math.abs(strafe) > 0.001f) {
            left = strafe > 0;
            right = strafe < 0;
        }

        boolean movingForSwimStart = forward || left || right;
        boolean swimInputActive = (submerged || aboveWaterSwim) && movingForSwimStart;
        // Computed before the falling check so that a falling clip can hand over to swimming on
        // the tick the player enters water, without being stopped and suppressing the swim.
        boolean swimWillStart = swimInputActive && (client.field_1724.method_5681() || !hasSolidFeet);

        // Runs ahead of the swim branches because it may set suppressSwimThisTick, which the third
        // exit below reads.
        handleFallingInWater(client, inWater, onGround, swimWillStart);

        // Each of the three early exits stops playback only when the previous tick was swimming.
        // stopSwim itself does nothing unless this machine owns a playing clip.
        if (!submerged && !aboveWaterSwim) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
            }
            return;
        }

        // Same readiness test used for swimWillStart, minus input. Standing on a solid block with
        // method_5681 false therefore never starts a swim.
        boolean swimReady = (submerged || aboveWaterSwim)
            && (client.field_1724.method_5681() || !hasSolidFeet);
        if (!swimReady) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
            }
            return;
        }
        if (!movingForSwimStart || suppressSwimThisTick) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
            }
            return;
        }

        // resolveAboveWaterClip can return null; playOverlay then returns false and the swim is
        // stopped below.
        AnimationClip swimClip = aboveWaterSwim
            ? resolveAboveWaterClip()
            : PunchyAnimationManager.SWIMING_CLIP;
        boolean freezeAtStart = false;

        // A false result means no arm could take the overlay or ownership was not gained, so any
        // leftover swim playback is stopped.
        if (playOverlay(swimClip, forward, left, right, freezeAtStart)) {
            wasSwimming = true;
            return;
        }

        stopSwim();
        wasSwimming = false;
    }

    /**
     * Chooses the overlay arms, starts or continues playback and reapplies loop and speed
     * settings. Returns true only if this machine owns SWIM_HANDLER playback afterwards.
     */
    private boolean playOverlay(AnimationClip swimClip,
                                boolean forward,
                                boolean left,
                                boolean right,
                                boolean freezeAtStart) {
        if (swimClip == null) {
            return false;
        }

        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        class_310 client = class_310.method_1551();
        class_1306 main = resolveMainArm();
        // An arm is blocked by its stack swim setting, by Bedrock or item animation suppression,
        // or by being the arm of the main animation. For example, a main animation on field_6183
        // blocks that arm, and resolveSwimArm then returns field_6182.
        boolean leftBlockedBySwim = isArmBlockedBySwimFlag(client, class_1306.field_6182)
            || BedrockItemAnimationManager.isSwimSuppressed(class_1306.field_6182)
            || ItemAnimationManager.isSwimSuppressed(class_1306.field_6182)
            || main == class_1306.field_6182;
        boolean rightBlockedBySwim = isArmBlockedBySwimFlag(client, class_1306.field_6183)
            || BedrockItemAnimationManager.isSwimSuppressed(class_1306.field_6183)
            || ItemAnimationManager.isSwimSuppressed(class_1306.field_6183)
            || main == class_1306.field_6183;

        // With no free arm, overlay targets are cleared with both arms marked blocked, and any
        // owned playback is withdrawn.
        if (leftBlockedBySwim && rightBlockedBySwim) {
            handler.setOverlayArmTargets(false, false, true, true, SWIM_BLEND_SECONDS, PunchyAnimationManager.POSE_HANDLER);
            stopWaterPlayback(handler);
            return false;
        }

        // A null main arm with a dual-handed main animation means both arms are busy, unless the
        // animation is a dual-handed equip pose, which lets swimming go on.
        if (main == null && isMainDualHanded() && !isDualHandedEquipPoseActive()) {
            handler.setOverlayArmTargets(false, false, true, true, SWIM_BLEND_SECONDS, PunchyAnimationManager.POSE_HANDLER);
            stopWaterPlayback(handler);
            return false;
        }

        class_1306 swimArm = resolveSwimArm(forward, left, right, main);
        // resolveSwimArm returns null for both arms; if exactly one arm is blocked, the swim is
        // moved onto the other one.
        if (swimArm == null && (leftBlockedBySwim ^ rightBlockedBySwim)) {
            swimArm = leftBlockedBySwim ? class_1306.field_6183 : class_1306.field_6182;
        }

        boolean overlayLeft = (swimArm == null || swimArm == class_1306.field_6182) && !leftBlockedBySwim;
        boolean overlayRight = (swimArm == null || swimArm == class_1306.field_6183) && !rightBlockedBySwim;
        // Reached when the only chosen arm is blocked, for example when input picks field_6182
        // while field_6182 is blocked.
        if (!overlayLeft && !overlayRight) {
            return false;
        }

        // Inverse of ANIMATION_SPEED with a floor of 0.01: 2.0 gives 0.5, and 0 gives 100.
        float speed = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        float swimTimelineSpeed = (client.field_1724 != null && client.field_1724.method_5624())
            ? 1.0f
            : SWIM_NO_SHIFT_SPEED_MULTIPLIER;
        // A fresh above-water swim that follows a walk-on-water pose starts rebased from
        // POSE_HANDLER's current pose, so the blend begins where that pose ended rather than from
        // rest.
        if (!handler.isPlaying() && swimClip == resolveAboveWaterClip() && canRebaseFromWalkOnWater()) {
            configureWaterEntrance(handler, SWIM_BLEND_SECONDS);
            handler.setActiveArm(null);
            handler.setIgnoreDualHanded(false);
            handler.playAtTimeRebasedFromHandlerReturnToOrigin(
                PunchyAnimationManager.POSE_HANDLER,
                swimClip,
                speed,
                false,
                0f
            );
            trackWaterPlayback(handler, swimClip, true);
        } else {
            // The entrance arm is kept only if that arm is actually being overlaid.
            class_1306 newEntryArm = resolveHiddenEmptyOffhand(handler);
            if ((newEntryArm == class_1306.field_6182 && !overlayLeft) || (newEntryArm == class_1306.field_6183 && !overlayRight)) {
                newEntryArm = null;
            }
            playSwimPlayback(handler, swimClip, speed, swimTimelineSpeed, newEntryArm);
        }
        // Reapplied on every call, in either branch, so loop, frozen, pause, speed and arm targets
        // follow the current tick's values.
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setLooping(true);
        handler.setFrozen(freezeAtStart);
        handler.setPaused(false);
        handler.setSpeedMultiplier(speed);
        handler.setTimelineSpeedScale(swimTimelineSpeed);
        handler.setOverlayArmTargets(overlayLeft, overlayRight, leftBlockedBySwim, rightBlockedBySwim, SWIM_BLEND_SECONDS, PunchyAnimationManager.POSE_HANDLER);

        return ownsWaterPlayback(handler);
    }

    /**
     * Start or continue a looping swim water-layer playback.
     *
     * <p>When the swim clip changes during an ongoing swim playback, the start time is remapped
     * proportionally to the new clip length.</p>
     *
     * @param handler handler that owns water-layer playback
     * @param clip swim clip to play
     * @param speed tick-based animation speed
     * @param timelineSpeedScale timeline speed scale
     */
    void playSwimPlayback(PoseHandler handler, AnimationClip clip, float speed, float timelineSpeedScale) {
        // Convenience overload that picks the entering arm with resolveHiddenEmptyOffhand.
        playSwimPlayback(handler, clip, speed, timelineSpeedScale, resolveHiddenEmptyOffhand(handler));
    }

    void playSwimPlayback(PoseHandler handler, AnimationClip clip, float speed, float timelineSpeedScale,
                          class_1306 enteringArm) {
        if (clip == null) {
            return;
        }

        // Continuing requires an owned, playing swim. A falling clip is tracked as non-swim, so a
        // swim that follows a fall always starts fresh at time 0.
        boolean continueCurrentPose = ownsWaterPlayback(handler)
            && handler.isPlaying()
            && activeWaterIsSwim;
        // The same clip is already running, so only its parameters are refreshed and the loop is
        // not restarted.
        if (continueCurrentPose && handler.getCurrentClip() == clip) {
            handler.setLooping(true);
            handler.setSpeedMultiplier(speed);
            handler.setTimelineSpeedScale(timelineSpeedScale);
            handler.setFrozen(false);
            handler.setPaused(false);
            return;
        }

        // Switching between swim clips keeps the phase: see remapSwimTransitionStartTime for the
        // mapping.
        float startTime = continueCurrentPose
            ? remapSwimTransitionStartTime(handler.getCurrentClip(), clip, handler.getCurrentTime())
            : 0f;
        float blendProgressTime = startTime;

        configureWaterEntrance(handler, SWIM_BLEND_SECONDS);
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(null);
        handler.playVariationAtTimeWithArmEntrance(
            clip,
            speed,
            false,
            startTime,
            blendProgressTime,
            continueCurrentPose,
            continueCurrentPose ? null : enteringArm
        );
        // Records the clip only if the handler reports it playing, so a play call that did not
        // start leaves the earlier tracking in place.
        trackWaterPlayback(handler, clip, true);
        handler.setLooping(true);
        handler.setSpeedMultiplier(speed);
        handler.setTimelineSpeedScale(timelineSpeedScale);
        handler.setFrozen(false);
        handler.setPaused(false);
    }

    /**
     * Restarts the falling clip only when it is not already this machine's playing clip, so
     * repeated calls during one fall keep a single playback. The speed multiplier is applied only
     * on that restart, using the slower falling blend-in.
     */
    void playFallingPlayback(PoseHandler handler, AnimationClip clip, float speed) {
        if (clip == null) {
            return;
        }
        if (!ownsWaterPlayback(handler)
                || !handler.isPlaying()
                || handler.getCurrentClip() != clip) {
            configureWaterEntrance(handler, FALLING_IN_WATER_BLEND_IN_SECONDS);
            handler.setIgnoreDualHanded(false);
            handler.setActiveArm(null);
            class_1306 enteringArm = resolveHiddenEmptyOffhand(handler);
            handler.playVariationAtTimeWithArmEntrance(
                clip,
                speed,
                false,
                0f,
                0f,
                false,
                enteringArm
            );
            trackWaterPlayback(handler, clip, false);
        }
        handler.setLooping(true);
        handler.setTimelineSpeedScale(1.0f);
        handler.setFrozen(false);
        handler.setPaused(false);
    }

    /**
     * Returns whether an observed handler playback belongs to this machine's water layer.
     *
     * <p>Using both the clip reference and explicit playback generation prevents stale tracking
     * from older playback sessions.</p>
     *
     * @param handler candidate handler to validate
     * @return true when the handler is currently driven by this machine's water playback
     */
    boolean ownsWaterPlayback(PoseHandler handler) {
        // Both the clip reference and the recorded playback id must match. A playback still
        // blending out counts as owned, which lets it be told apart from one started elsewhere.
        return activeWaterClip != null
            && handler.getCurrentClip() == activeWaterClip
            && handler.getPlaybackId() == waterPlaybackId
            && (handler.isPlaying() || handler.isBlendOutActive());
    }

    /**
     * Gives the arm from method_6068().method_5928() for an arm entrance only when the method_6079
     * stack reports method_7960 and no off-hand equip transition runs. The three player checks
     * must all be false, the arm must not be posed by this handler or dual-handed in POSE_HANDLER,
     * and walk-on-water locomotion must be off; otherwise null means no arm entrance.
     */
    private static class_1306 resolveHiddenEmptyOffhand(PoseHandler handler) {
        class_310 client = class_310.method_1551();
        if (client == null
            || client.field_1724 == null
            || !client.field_1724.method_6079().method_7960()
            || HandEquipStateMachine.isOffhandEquipTransitionActive()
            || client.field_1724.method_31549().field_7479
            || client.field_1724.method_6128()
            || client.field_1724.method_5765()) {
            return null;
        }
        class_1306 offHand = client.field_1724.method_6068().method_5928();
        if (handler.isArmPoseActive(offHand, 1.0f)
            || PunchyAnimationManager.POSE_HANDLER.resolveArmPoseOwnership(offHand, 1.0f).dualHanded()) {
            return null;
        }
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        if (walkOnWater != null && walkOnWater.isRenderLocomotionActive()) {
            return null;
        }
        return offHand;
    }

    void stopWaterPlayback(PoseHandler handler) {
        class_310 client = class_310.method_1551();
        // The withdrawing arm uses the same empty-stack test as resolveHiddenEmptyOffhand, without
        // the other conditions.
        class_1306 disappearingArm = client != null
            && client.field_1724 != null
            && client.field_1724.method_6079().method_7960()
            ? client.field_1724.method_6068().method_5928()
            : null;
        stopWaterPlayback(handler, disappearingArm);
    }

    void stopWaterPlayback(PoseHandler handler, class_1306 withdrawingArm) {
        // Does nothing unless this machine owns a playing clip, so playback started by other code
        // on SWIM_HANDLER is never cut off.
        if (!ownsWaterPlayback(handler) || !handler.isPlaying()) {
            return;
        }

        // Arm targets are frozen so later setOverlayArmTargets calls cannot change them during the
        // blend-out; looping is turned off so the clip can finish.
        handler.freezeOverlayArmTargets();
        handler.setLooping(false);
        handler.setTimelineSpeedScale(1.0f);
        handler.stopImmediateWithArmWithdrawal(SWIM_BLEND_SECONDS, withdrawingArm);
    }

    private void trackWaterPlayback(PoseHandler handler, AnimationClip clip, boolean swimPlayback) {
        if (handler.getCurrentClip() != clip || !handler.isPlaying()) {
            return;
        }
        activeWaterClip = clip;
        waterPlaybackId = handler.getPlaybackId();
        activeWaterIsSwim = swimPlayback;
    }

    /**
     * Applies configured water entrance blending to the handler.
     *
     * <p>Swim playback blends fast (0.25s) while falling-in-water uses a slower entrance
     * (0.64s).</p>
     *
     * @param handler target pose handler
     * @param seconds blend-in duration in seconds
     */
    private static void configureWaterEntrance(PoseHandler handler, float seconds) {
        handler.setBlendInDurationNext(seconds);
        handler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
        handler.setBlendInRealTimeNext();
    }

    /**
     * Keeps wasFallingInWater in step with the falling clip: it starts the clip high above water
     * and ends it on landing, on water entry or when the fall stops.
     */
    private void handleFallingInWater(class_310 client, boolean inWater, boolean onGround, boolean swimWillStart) {
        AnimationClip fallingClip = PunchyAnimationManager.FALLING_IN_WATER_CLIP;
        if (fallingClip == null) {
            wasFallingInWater = false;
            return;
        }

        // A playing main animation takes precedence; an active falling clip is withdrawn.
        if (isMainAnimationActive()) {
            if (wasFallingInWater) {
                stopFallingInWaterWithoutClear();
                wasFallingInWater = false;
            }
            return;
        }

        if (wasFallingInWater) {
            // Entering water while a swim is about to start only clears the flag. The swim then
            // replaces the falling clip within the same tick.
            if (inWater && swimWillStart) {
                wasFallingInWater = false;
                return;
            }
            // Entering water without a swim, landing, or no longer falling ends the clip, and
            // swimming is suppressed for the rest of this tick.
            if (inWater || onGround || !isActuallyFallingTowardWater(client)) {
                stopFallingInWater();
                suppressSwimThisTick = true;
                wasFallingInWater = false;
            }
            return;
        }

        if (!inWater && shouldStartFallingInWater(client)) {
            boolean leftBlockedBySwim = isArmBlockedBySwimFlag(client, class_1306.field_6182);
            boolean rightBlockedBySwim = isArmBlockedBySwimFlag(client, class_1306.field_6183);
            // No free arm means the falling clip does not start; the check repeats next tick.
            if (leftBlockedBySwim && rightBlockedBySwim) {
                return;
            }
            // Another clip already playing on SWIM_HANDLER is not replaced by the falling clip.
            if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != fallingClip) {
                return;
            }

            float fallingSpeed = PunchyAnimationManager.clipSpeedMultiplier(fallingClip);
            playFallingPlayback(PunchyAnimationManager.SWIM_HANDLER, fallingClip, fallingSpeed);
            // Unlike the swim, the falling clip may cover both arms; only arms blocked by the
            // stack swim setting are excluded.
            PunchyAnimationManager.SWIM_HANDLER.setOverlayArmTargets(
                !leftBlockedBySwim,
                !rightBlockedBySwim,
                leftBlockedBySwim,
                rightBlockedBySwim,
                SWIM_BLEND_SECONDS,
                PunchyAnimationManager.POSE_HANDLER
            );
            wasFallingInWater = true;
        }
    }

    private void stopFallingInWater() {
        stopWaterPlayback(PunchyAnimationManager.SWIM_HANDLER);
    }

    private void stopFallingInWaterWithoutClear() {
        stopWaterPlayback(PunchyAnimationManager.SWIM_HANDLER);
    }

    private boolean shouldStartFallingInWater(class_310 client) {
        if (client.field_1724 == null) {
            return false;
        }
        if (!isActuallyFallingTowardWater(client)) {
            return false;
        }
        // A result of -1 for no water in reach also fails this test, since it is below 5.
        int waterDistance = findWaterDistanceBelow(client.field_1724.method_73183(), client.field_1724.method_24515());
        if (waterDistance < MIN_FALL_HEIGHT_BLOCKS) {
            return false;
        }
        return true;
    }

    private boolean isActuallyFallingTowardWater(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        if (client.field_1724.method_24828()
            || client.field_1724.method_5799()
            || client.field_1724.method_6128()) {
            return false;
        }
        if (client.field_1724.method_31549().field_7479) {
            return false;
        }
        // Requires a vertical velocity below -0.08 and a field_6017 value above 1.5.
        if (client.field_1724.method_18798().field_1351 >= -0.08) {
            return false;
        }
        return client.field_1724.field_6017 > 1.5;
    }

    private int findWaterDistanceBelow(class_1937 world, class_2338 start) {
        if (world == null || start == null) {
            return -1;
        }
        int startY = start.method_10264();
        class_2338.class_2339 pos = new class_2338.class_2339(start.method_10263(), startY, start.method_10260());
        // At each level water is tested before solidity, so a block holding water counts as water.
        // A solid block found first ends the scan with -1.
        for (int dy = 0; dy <= MAX_WATER_SCAN_BLOCKS; dy++) {
            int y = startY - dy;
            pos.method_33098(y);
            if (world.method_8316(pos).method_15767(class_3486.field_15517)) {
                // Distance is measured to the block above the water. For example, start Y 70 with
                // water at 64 gives surface 65 and distance 5, which just meets the minimum. Water
                // at the start level gives -1, which is clamped to 0.
                int waterSurfaceY = y + 1;
                return Math.max(0, startY - waterSurfaceY);
            }
            if (world.method_8320(pos).method_51366()) {
                return -1;
            }
        }
        return -1;
    }

    private void stopSwim() {
        stopWaterPlayback(PunchyAnimationManager.SWIM_HANDLER);
    }

    /**
     * Unlike stopSwim, this also clears both flags, so the next tick starts from an idle state.
     */
    private void stopAllSwimOverlays() {
        stopWaterPlayback(PunchyAnimationManager.SWIM_HANDLER);
        wasSwimming = false;
        wasFallingInWater = false;
    }

    /**
     * A busy main arm sends the swim to the other arm. Without one, forward or both sides use both
     * arms (null), and a single side maps across: left gives field_6183, right gives field_6182.
     */
    private class_1306 resolveSwimArm(boolean forward, boolean left, boolean right, class_1306 main) {
        if (main != null) {
            return opposite(main);
        }
        if (forward || (left && right)) {
            return null;
        }
        if (left) {
            return class_1306.field_6183;
        }
        if (right) {
            return class_1306.field_6182;
        }
        return null;
    }

    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    private boolean isMainDualHanded() {
        if (!isMainAnimationActive()) {
            return false;
        }
        // An explicit active or source arm marks a one-handed pose; with neither, the animation is
        // treated as dual-handed.
        if (PunchyAnimationManager.isDualHandedActive()) {
            return true;
        }
        // An explicit active or source arm marks a one-handed pose.
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        if (PunchyAnimationManager.getSourceArm() != null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null;
    }

    private boolean isDualHandedEquipPoseActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        // Names are matched in lower case, so "Hand_In_Left" counts as an equip pose through the
        // "hand_in_" prefix.
        String key = name.toLowerCase(Locale.ROOT);
        boolean equipPose = key.equals("hand_in")
            || key.equals("hand_out")
            || key.startsWith("hand_in_")
            || key.startsWith("hand_out_");
        if (!equipPose) {
            return false;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        // An equip pose counts only while it has no active arm and is dual-handed at the current
        // playback time.
        return PunchyAnimationManager.isDualHandedActive(clip, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
    }

    /**
     * Null means no main animation or a dual-handed one; otherwise the active arm wins over the
     * source arm.
     */
    private class_1306 resolveMainArm() {
        if (!isMainAnimationActive()) {
            return null;
        }
        if (isMainDualHanded()) {
            return null;
        }
        class_1306 active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (active != null) {
            return active;
        }
        return PunchyAnimationManager.getSourceArm();
    }

    private class_1306 opposite(class_1306 arm) {
        return arm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
    }

    /**
     * Determine whether a specific arm is excluded from swim overlay priority.
     *
     * <p>The main arm is blocked when the main-hand stack disables swimming. The off arm is
     * blocked when the off-hand stack disables swimming, or when the main-hand stack does and the
     * main-hand idle clip is dual-handed.</p>
     *
     * @param client Minecraft client instance with the active player
     * @param arm target arm to evaluate
     * @return true when swim overlay should not target the arm
     */
    private boolean isArmBlockedBySwimFlag(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null || arm == null) {
            return false;
        }
        // The main arm depends only on the method_6047 stack. The other arm is blocked by its own
        // stack, or by the method_6047 stack when that hand's idle clip is dual-handed at time 0.
        boolean mainRightHand = client.field_1724.method_6068() == class_1306.field_6183;
        class_1306 mainArm = mainRightHand ? class_1306.field_6183 : class_1306.field_6182;
        if (arm == mainArm) {
            return PunchyTuningConfig.isSwimmingDisabledForStack(client.field_1724.method_6047());
        }
        if (PunchyTuningConfig.isSwimmingDisabledForStack(client.field_1724.method_6079())) {
            return true;
        }
        if (!PunchyTuningConfig.isSwimmingDisabledForStack(client.field_1724.method_6047())) {
            return false;
        }
        AnimationClip idle = CustomAnimationResolver.resolveIdleClip(client, class_1268.field_5808);
        return idle != null && PunchyAnimationManager.isDualHandedActive(client, idle, 0.0f);
    }

    private boolean isDeepWaterForSwim(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1937 world = client.field_1724.method_73183();
        class_2338 feet = client.field_1724.method_24515();
        if (!world.method_8316(feet).method_15767(class_3486.field_15517)) {
            return false;
        }

        class_2338.class_2339 pos = new class_2338.class_2339(feet.method_10263(), feet.method_10264(), feet.method_10260());
        int waterAbove = 0;
        for (int i = 0; i < 4; i++) {
            pos.method_33098(feet.method_10264() + i);
            if (world.method_8316(pos).method_15767(class_3486.field_15517)) {
                waterAbove++;
            } else {
                break;
            }
        }
        return waterAbove >= 2;
    }

    private boolean isAboveWaterSwimming(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        // An above-water swim requires neither method_5869 nor method_5777 for water to hold, no
        // solid block under the feet, and water somewhere in the lower part of the box.
        if (client.field_1724.method_5869() || client.field_1724.method_5777(class_3486.field_15517)) {
            return false;
        }
        if (hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    /**
     * The cached clip is used when set; otherwise the clip is looked up by name on each call,
     * which may return null.
     */
    private AnimationClip resolveAboveWaterClip() {
        AnimationClip cached = PunchyAnimationManager.SWIMING_ABOVE_CLIP;
        if (cached != null) {
            return cached;
        }
        return PunchyAnimationManager.resolveCustomClip("swiming_above");
    }

    private boolean canRebaseFromWalkOnWater() {
        PoseHandler source = PunchyAnimationManager.POSE_HANDLER;
        // Rebasing needs a POSE_HANDLER clip that is playing or blending out and is owned by
        // walk-on-water.
        if (source == null || source.getCurrentClip() == null || (!source.isPlaying() && !source.isBlendOutActive())) {
            return false;
        }

        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        return walkOnWater != null && walkOnWater.isCurrentPoseOwnedByWalkOnWater();
    }

    private float remapSwimTransitionStartTime(AnimationClip fromClip, AnimationClip toClip, float fromTime) {
        if (fromClip == null || toClip == null) {
            return 0f;
        }
        float fromLength = fromClip.getLength();
        float toLength = toClip.getLength();
        if (fromLength <= 0.0f || toLength <= 0.0f) {
            return 0f;
        }
        // Maps the phase, not the absolute time. From a 2.0 s clip at 5.0 s, the normalized time
        // is 1.0, giving phase 0.5, which is 0.6 s in a 1.2 s clip. The modulo can be negative for
        // negative times, so one length is added back.
        float normalized = fromTime % fromLength;
        if (normalized < 0f) {
            normalized += fromLength;
        }
        return (normalized / fromLength) * toLength;
    }

    private boolean isShallowWater(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1937 world = client.field_1724.method_73183();
        class_238 box = client.field_1724.method_5829();
        double y = box.field_1322 + 0.05;
        double insetX = Math.min(0.2, box.method_17939() * 0.25);
        double insetZ = Math.min(0.2, box.method_17941() * 0.25);
        double[] xs = new double[]{box.field_1323 + insetX, box.field_1320 - insetX, (box.field_1323 + box.field_1320) * 0.5};
        double[] zs = new double[]{box.field_1321 + insetZ, box.field_1324 - insetZ, (box.field_1321 + box.field_1324) * 0.5};
        for (double x : xs) {
            for (double z : zs) {
                class_2338 waterPos = class_2338.method_49637(x, y, z);
                if (world.method_8316(waterPos).method_15767(class_3486.field_15517)) {
                    class_2338 below = waterPos.method_10074();
                    if (!world.method_8316(below).method_15767(class_3486.field_15517) && world.method_8320(below).method_51366()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Samples a 3 by 3 grid 0.05 below the box bottom. Each edge point is moved inward by the
     * smaller of 0.2 and a quarter of the box width, so a 0.6 wide box uses 0.15. Any solid sample
     * counts as support.
     */
    private boolean hasSolidSupportAtFeet(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1937 world = client.field_1724.method_73183();
        class_238 box = client.field_1724.method_5829();
        double y = box.field_1322 - 0.05;
        double insetX = Math.min(0.2, box.method_17939() * 0.25);
        double insetZ = Math.min(0.2, box.method_17941() * 0.25);
        double[] xs = new double[]{box.field_1323 + insetX, box.field_1320 - insetX, (box.field_1323 + box.field_1320) * 0.5};
        double[] zs = new double[]{box.field_1321 + insetZ, box.field_1324 - insetZ, (box.field_1321 + box.field_1324) * 0.5};
        for (double x : xs) {
            for (double z : zs) {
                class_2338 supportPos = class_2338.method_49637(x, y, z);
                if (world.method_8320(supportPos).method_51366()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasWaterContactAnyDepth(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1937 world = client.field_1724.method_73183();
        class_238 box = client.field_1724.method_5829();
        // Four sample heights over the 3 by 3 grid, 36 points in total. The top height is capped
        // 0.05 below the box top so short boxes never sample above themselves.
        double[] ys = new double[]{
            box.field_1322 + 0.01,
            box.field_1322 + 0.08,
            box.field_1322 + 0.16,
            Math.min(box.field_1325 - 0.05, box.field_1322 + 0.45)
        };
        double insetX = Math.min(0.2, box.method_17939() * 0.25);
        double insetZ = Math.min(0.2, box.method_17941() * 0.25);
        double[] xs = new double[]{box.field_1323 + insetX, box.field_1320 - insetX, (box.field_1323 + box.field_1320) * 0.5};
        double[] zs = new double[]{box.field_1321 + insetZ, box.field_1324 - insetZ, (box.field_1321 + box.field_1324) * 0.5};
        for (double y : ys) {
            for (double x : xs) {
                for (double z : zs) {
                    class_2338 pos = class_2338.method_49637(x, y, z);
                    if (world.method_8316(pos).method_15767(class_3486.field_15517)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
