/*
 * Drives the crossbow charge and shot animations once per client tick, using the player's use
 * state and the charged flags of both held stacks. tick is the entry point: charging goes through
 * playCharge and playChargePlayback, wind-down goes through finishChargePlayback,
 * cancelChargePlayback and updateCompletingCharge, and shots go through handleShots, observeShot,
 * playShot and startShotPlayback. All playback uses the shared
 * PunchyAnimationManager.POSE_HANDLER, and ownership is tracked by the clip and playback id the
 * handler reported at start, so if another feature replaces the clip, isChargePlaying or
 * isShotPlaying turns false. Starting a charge clears shot state and starting a shot clears charge
 * state, and every visible change is queued through AnimationIntentCoordinator.request.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class CrossbowStateMachine {
    /**
     * Used for the blend-in of charges and variation switches, and for the blend-out when a charge
     * or shot finishes or is cancelled.
     */
    private static final float TRANSITION_SECONDS = 0.25f;
    /**
     * Blend-in for a fresh shot clip, one fifth of the normal transition.
     */
    private static final float SHOT_ENTRANCE_SECONDS = 0.05f;

    /**
     * True when the previous tick was actively charging; decides whether a charge resumes, and
     * whether to finish or cancel once charging stops.
     */
    private boolean wasUsing = false;
    private boolean lastChargedMain = false;
    /**
     * Charged flag of each hand's stack as of the last handleShots; a true-to-false edge while use
     * is held counts as a shot.
     */
    private boolean lastChargedOff = false;
    /**
     * Set when a shot was already fired on the key press, so the later charged edge of the same
     * shot is ignored; cleared once that stack is no longer charged.
     */
    private boolean predictedShotMain = false;
    private boolean predictedShotOff = false;
    private boolean lastUseDown = false;
    /**
     * Set on the tick the required use time is reached, and keeps charging off until use is
     * released or the used item is no longer a crossbow.
     */
    private boolean suppressChargeLoop = false;
    private AnimationClip activeClip;
    /**
     * Handler playback id captured at charge start; if it differs from the handler's current id,
     * the charge no longer owns the handler.
     */
    private long chargePlaybackId;
    private class_1268 chargeHand;
    private class_1799 chargeStack = class_1799.field_8037;
    /**
     * True once finish was requested; the clip then plays out with no hold on the last frame and
     * no looping.
     */
    private boolean chargeCompleting;
    private AnimationClip shotClip;
    private long shotPlaybackId;
    private class_1268 shotHand;
    private class_1799 shotStack = class_1799.field_8037;
    private PunchyTuningConfig.CustomAnimationEntry shotEntry;
    /**
     * Kept so a shot variation switch plays at the same speed as the original shot.
     */
    private float shotSpeedMultiplier;

    public void tick(class_310 client) {
        // Without a player, every flag is reset so stale charged or predicted flags cannot produce
        // a shot edge later.
        if (client == null || client.field_1724 == null) {
            clearChargePlayback();
            clearShotPlayback();
            lastChargedMain = false;
            lastChargedOff = false;
            lastUseDown = false;
            wasUsing = false;
            suppressChargeLoop = false;
            predictedShotMain = false;
            predictedShotOff = false;
            return;
        }

        PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
        class_1799 usingStack = client.field_1724.method_6030();
        boolean isCrossbow = usingStack.method_7909() instanceof class_1764;
        boolean isCharged = isCrossbow && class_1764.method_7781(usingStack);

        boolean loadTick = false;
        // Detects the load tick locally: when the elapsed use ticks reach the required ticks, the
        // stack is treated as charged before its charged flag changes. For example, with 25
        // required ticks, an elapsed count of 25 finishes the charge on this tick.
        if (isCrossbow && client.field_1724.method_6115()) {
            int requiredUseTicks = class_1764.method_7775(usingStack, client.field_1724);
            int currentUseTicks = usingStack.method_7935(client.field_1724) - client.field_1724.method_6014();
            if (requiredUseTicks > 0 && currentUseTicks >= requiredUseTicks) {
                isCharged = true;
                loadTick = true;
                suppressChargeLoop = true;
                // Lets the current clip play to its end instead of cutting it off.
                finishChargePlayback(poseHandler);
            }
        }

        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        // Charging also requires the use key to be physically down and the stack not yet charged.
        boolean activeCharging = client.field_1724.method_6115() && isCrossbow && useDown && !isCharged;
        class_1268 sourceHand = client.field_1724.method_6058();

        // On a blacklisted hand the charge is stopped, but useDown is still recorded so the next
        // press edge is detected correctly; shots are not handled on this tick.
        if (activeCharging && PunchyAnimationManager.isHandBlacklisted(client, sourceHand)) {
            cancelChargePlayback(poseHandler);
            wasUsing = false;
            suppressChargeLoop = false;
            lastUseDown = useDown;
            return;
        }

        // If an equip is running and cannot be aborted, the tick returns before lastUseDown is
        // updated, so the press edge is seen again next tick.
        if (activeCharging && HandEquipStateMachine.isEquipInProgress()
                && !HandEquipStateMachine.abortEquipForAction(client, sourceHand)) {
            return;
        }

        if (!useDown || !isCrossbow) {
            suppressChargeLoop = false;
        }
        // Rising edge of the use key.
        boolean startedThisTick = useDown && !lastUseDown;
        if (suppressChargeLoop) {
            activeCharging = false;
        }

        if (activeCharging) {
            ItemAnimationManager.setPersistentType(sourceHand, "useItem", true, true);
            AnimationClip clip = resolveClip(client, sourceHand, usingStack, "use_crossbow",
                    CustomAnimationResolver.findEntry(usingStack, "use_crossbow"));
            // Resume only when the same hand kept charging and this state machine still owns the
            // handler; a resume replays only if the resolved clip changed, and it keeps the
            // current time.
            boolean resume = wasUsing && chargeHand == sourceHand && isChargePlaying(poseHandler);
            if (clip != null && (!resume || activeClip != clip)) {
                playCharge(client, sourceHand, usingStack, clip, resume);
            }
        } else {
            // Both hands are cleared because the hand that started the use may have changed.
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
            // On the tick charging stops (the load tick already finished its clip): a stack that
            // ended up charged lets the clip finish, and an early release cancels it with a
            // blend-out.
            if (wasUsing && !loadTick) {
                if (isCharged || (chargeHand != null && class_1764.method_7781(client.field_1724.method_5998(chargeHand)))) {
                    finishChargePlayback(poseHandler);
                } else {
                    cancelChargePlayback(poseHandler);
                }
            }
            // These run on every non-charging tick and clear their state once their playback has
            // ended.
            updateCompletingCharge(client);
            updateShotVariation(client);
        }

        // Passing useDown || lastUseDown lets a charged flag that drops on the tick right after
        // release still count as a held shot.
        handleShots(client, useDown || lastUseDown, startedThisTick);
        wasUsing = activeCharging;
        lastUseDown = useDown;
    }

    private void playCharge(class_310 client, class_1268 hand, class_1799 stack, AnimationClip clip, boolean resume) {
        boolean dual = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        class_1306 arm = dual ? null : PunchyAnimationManager.getUseArm(client, hand);
        int requiredUseTicks = class_1764.method_7775(stack, client.field_1724);
        // A clip loops only if it is shorter than the required charge time: 25 required ticks is
        // 1.25 s, so a 1.0 s clip loops and a 1.5 s clip does not. Without a required time, the
        // clip loops unless it holds on its last frame.
        boolean loop = requiredUseTicks > 0
                ? clip.getLength() < requiredUseTicks / 20.0f
                : !clip.isHoldOnLastFrame();

        // The lambda runs when the coordinator grants TWO_HANDED_USE, so player state is read at
        // that moment.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            var handler = PunchyAnimationManager.POSE_HANDLER;
            class_1306 offArm = client.field_1724.method_6068() == class_1306.field_6183
                    ? class_1306.field_6182 : class_1306.field_6183;
            class_1306 entranceSuppression = null;
            // Only a fresh dual-handed start with an empty offhand, no offhand equip transition,
            // none of the listed player-state flags, and no swim pose on the off arm marks the off
            // arm for entrance suppression. It also needs the offhand-hidden-if-empty state
            // active, or an off arm not already owned by a dual-handed pose.
            if (!resume
                    && dual
                    && client.field_1724.method_6079().method_7960()
                    && !HandEquipStateMachine.isOffhandEquipTransitionActive()
                    && !client.field_1724.method_31549().field_7479
                    && !client.field_1724.method_6128()
                    && !client.field_1724.method_5765()
                    && !PunchyAnimationManager.SWIM_HANDLER.isArmPoseActive(offArm, 1.0f)
                    && (handler.isOffhandHiddenIfEmptyActive(1.0f)
                            || !handler.resolveArmPoseOwnership(offArm, 1.0f).dualHanded())) {
                entranceSuppression = offArm;
            }

            PunchyAnimationManager.setSourceHand(client, hand);
            handler.setActiveArm(arm);
            handler.setFrozen(false);
            if (dual) {
                // Hide an empty offhand only after the animation finishes naturally.
                handler.hideOffhandIfEmptyAfterNaturalFinish(clip);
            }
            playChargePlayback(handler, clip, loop, resume, entranceSuppression);
            // The hand and a copy of the stack are recorded only if the handler actually accepted
            // the clip.
            if (isChargePlaying(handler)) {
                chargeHand = hand;
                chargeStack = stack.method_7972();
            }
        });
    }

    /**
     * Overload with no entrance suppression, used for variation switches.
     */
    void playChargePlayback(PoseHandler handler, AnimationClip clip, boolean loop, boolean resume) {
        playChargePlayback(handler, clip, loop, resume, null);
    }

    void playChargePlayback(PoseHandler handler, AnimationClip clip, boolean loop, boolean resume,
                            class_1306 entranceSuppressedArm) {
        // When resuming its own playback, the current clip time and expression time carry over so
        // a variation switch does not restart the motion; a fresh start also resets
        // chargeCompleting.
        boolean matchingPlayback = resume && isChargePlaying(handler);
        float playbackSeconds = matchingPlayback ? handler.getCurrentTime() : 0.0f;
        float expressionSeconds = matchingPlayback ? handler.getExpressionTime() : 0.0f;
        if (!matchingPlayback) {
            chargeCompleting = false;
        }
        clearShotPlayback();
        configureEntrance(handler, TRANSITION_SECONDS);
        // Speed is the inverse of ANIMATION_SPEED, floored at 0.01 to avoid division by zero: 0.5
        // gives 2.0, and 0 gives 100.
        float speed = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        handler.playVariationAtTime(clip, speed, clip.isHoldOnLastFrame() && !chargeCompleting,
                playbackSeconds, expressionSeconds, matchingPlayback,
                matchingPlayback ? null : entranceSuppressedArm);
        handler.setLooping(loop && !chargeCompleting);
        handler.setSmoothBlendOutOnFinish(TRANSITION_SECONDS);
        // A variation swapped in during completion has its finish request reapplied, so it still
        // plays out and stops.
        if (chargeCompleting) {
            handler.releaseHold();
            handler.requestStopAfterCurrent();
        }
        // Ownership is captured only when the handler is playing exactly this clip.
        if (handler.isPlaying() && handler.getCurrentClip() == clip) {
            activeClip = clip;
            chargePlaybackId = handler.getPlaybackId();
        }
    }

    /**
     * All three checks are needed: same clip, still playing, and the same playback id as the one
     * recorded at start.
     */
    boolean isChargePlaying(PoseHandler handler) {
        return activeClip != null && handler.isPlaying()
                && handler.getCurrentClip() == activeClip
                && handler.getPlaybackId() == chargePlaybackId;
    }

    /**
     * Does nothing if another playback has taken the handler.
     */
    void finishChargePlayback(PoseHandler handler) {
        if (!isChargePlaying(handler)) {
            return;
        }
        chargeCompleting = true;
        handler.releaseHold();
        handler.requestStopAfterCurrent();
    }

    /**
     * The handler is stopped only if this charge owns it, but charge state is always cleared.
     */
    void cancelChargePlayback(PoseHandler handler) {
        if (isChargePlaying(handler)) {
            handler.setLooping(false);
            handler.stopImmediateWithSmoothBlendOut(TRANSITION_SECONDS);
            PunchyAnimationManager.clearSourceHand();
        }
        clearChargePlayback();
    }

    /**
     * Keeps a finishing charge in step with variation changes, and clears charge state once the
     * charge stopped, the hand changed items, an equip began, or the hand became blacklisted.
     */
    private void updateCompletingCharge(class_310 client) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (!chargeCompleting || !isChargePlaying(handler) || !canContinue(client, chargeHand, chargeStack)) {
            clearChargePlayback();
            return;
        }
        AnimationClip clip = resolveClip(client, chargeHand, chargeStack, "use_crossbow",
                CustomAnimationResolver.findEntry(chargeStack, "use_crossbow"));
        if (clip == null || clip == activeClip) {
            return;
        }

        // expected is captured so a queued request is dropped if the clip changed before it ran.
        AnimationClip expected = activeClip;
        class_1268 hand = chargeHand;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ACTION_VARIATION, () -> {
            if (!isChargePlaying(handler) || activeClip != expected) {
                return;
            }
            setSourceArm(client, hand, clip, handler.getCurrentTime());
            playChargePlayback(handler, clip, false, true);
        });
    }

    /**
     * Tries a named or type-fallback custom clip first, then the default handed clip for the type;
     * the result may be null.
     */
    private static AnimationClip resolveClip(class_310 client, class_1268 hand, class_1799 stack, String type,
                                             PunchyTuningConfig.CustomAnimationEntry entry) {
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack, type, entry, client, hand);
        return lookup.clip() != null
                ? lookup.clip()
                : PunchyAnimationManager.resolveHandedClip(type, client, hand);
    }

    private void handleShots(class_310 client, boolean useDown, boolean startedThisTick) {
        class_1799 main = client.field_1724.method_6047();
        class_1799 off = client.field_1724.method_6079();
        boolean mainCrossbow = main.method_7909() instanceof class_1764;
        boolean offCrossbow = off.method_7909() instanceof class_1764;
        boolean mainCharged = mainCrossbow && class_1764.method_7781(main);
        boolean offCharged = offCrossbow && class_1764.method_7781(off);

        if (observeShot(class_1268.field_5808, mainCharged, useDown && mainCrossbow, startedThisTick && mainCharged)) {
            playShot(client, class_1268.field_5808);
        }
        // A press predicts an offhand shot only when the main-hand stack is not charged, so one
        // press predicts at most one hand.
        boolean startingOffhand = startedThisTick && !mainCharged && offCharged;
        if (observeShot(class_1268.field_5810, offCharged, useDown && offCrossbow, startingOffhand)) {
            playShot(client, class_1268.field_5810);
        }
    }

    /**
     * Example: pressing with a charged stack gives startingCharged true and predicted false, so it
     * fires and sets predicted. Next tick the flag drops while held, but predicted blocks a second
     * shot, and predicted then resets because the stack is uncharged.
     */
    boolean observeShot(class_1268 hand, boolean charged, boolean useHeld, boolean startingCharged) {
        boolean mainHand = hand == class_1268.field_5808;
        boolean previous = mainHand ? lastChargedMain : lastChargedOff;
        boolean predicted = mainHand ? predictedShotMain : predictedShotOff;

        // Predict one shot on input, then rely on the charge edge so that
        // repeated use input cannot produce extra shots.
        boolean shot = (startingCharged && !predicted)
                || (useHeld && previous && !charged && !predicted);
        if (startingCharged) {
            predicted = true;
        }
        if (!charged) {
            predicted = false;
        }

        if (mainHand) {
            lastChargedMain = charged;
            predictedShotMain = predicted;
        } else {
            lastChargedOff = charged;
            predictedShotOff = predicted;
        }
        return shot;
    }

    private void playShot(class_310 client, class_1268 hand) {
        // Shots from blacklisted hands are never animated.
        if (PunchyAnimationManager.isHandBlacklisted(client, hand)) return;

        class_1799 stack = client.field_1724.method_5998(hand);
        var entry = CustomAnimationResolver.findEntry(stack, "use_crossbow_shot");
        AnimationClip clip = resolveClip(client, hand, stack, "use_crossbow_shot", entry);
        if (clip == null) {
            // With no shot clip, any charge clip is still stopped so it does not linger after
            // firing.
            cancelChargePlayback(PunchyAnimationManager.POSE_HANDLER);
            return;
        }
        // A refused equip abort skips this shot; observeShot has already consumed the edge.
        if (HandEquipStateMachine.isEquipInProgress()
                && !HandEquipStateMachine.abortEquipForAction(client, hand)) return;

        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
            setSourceArm(client, hand, clip, 0.0f);
            startShotPlayback(handler, clip);
            if (isShotPlaying(handler)) {
                shotHand = hand;
                shotStack = stack.method_7972();
                shotEntry = entry;
            }
        });
    }

    /**
     * Charge and shot state are both cleared before the shot clip plays from zero, once, without a
     * hold.
     */
    void startShotPlayback(PoseHandler handler, AnimationClip clip) {
        clearChargePlayback();
        clearShotPlayback();

        configureEntrance(handler, SHOT_ENTRANCE_SECONDS);
        float speed = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        handler.playVariationAtTime(clip, speed, false, 0.0f, 0.0f, false);
        handler.setLooping(false);
        handler.requestStopAfterCurrent();
        handler.setSmoothBlendOutOnFinish(TRANSITION_SECONDS);
        if (handler.isPlaying() && handler.getCurrentClip() == clip) {
            shotClip = clip;
            shotPlaybackId = handler.getPlaybackId();
            // Recorded only when the handler accepted the clip, like the clip and id.
            shotSpeedMultiplier = speed;
        }
    }

    boolean isShotPlaying(PoseHandler handler) {
        return shotClip != null && handler.isPlaying()
                && handler.getCurrentClip() == shotClip
                && handler.getPlaybackId() == shotPlaybackId;
    }

    /**
     * Follows variation changes for a running shot, and clears shot state once the shot ended or
     * the hand can no longer continue.
     */
    private void updateShotVariation(class_310 client) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (!isShotPlaying(handler) || !canContinue(client, shotHand, shotStack)) {
            clearShotPlayback();
            return;
        }
        AnimationClip next = resolveClip(client, shotHand, shotStack, "use_crossbow_shot", shotEntry);
        if (next == null || next == shotClip) {
            return;
        }

        AnimationClip expected = shotClip;
        class_1268 hand = shotHand;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ACTION_VARIATION, () -> {
            if (!isShotPlaying(handler) || shotClip != expected) return;
            setSourceArm(client, hand, next, handler.getCurrentTime());
            switchShotVariation(handler, next);
        });
    }

    /**
     * Returns true only when the handler now plays next; the switch keeps the current clip and
     * expression time.
     */
    boolean switchShotVariation(PoseHandler handler, AnimationClip next) {
        if (!isShotPlaying(handler) || next == null || next == shotClip) {
            return false;
        }

        configureEntrance(handler, TRANSITION_SECONDS);
        handler.playVariationAtTime(next, shotSpeedMultiplier, false,
                handler.getCurrentTime(), handler.getExpressionTime(), true);
        handler.setLooping(false);
        handler.requestStopAfterCurrent();
        handler.setSmoothBlendOutOnFinish(TRANSITION_SECONDS);
        // The handler may keep another clip, and then shotClip stays unchanged.
        if (handler.getCurrentClip() != next) {
            return false;
        }
        shotClip = next;
        return true;
    }

    /**
     * Blend-in settings are set right before each play call and unfreeze the handler, so every
     * start or switch gets a smooth real-time entrance.
     */
    private static void configureEntrance(PoseHandler handler, float seconds) {
        handler.setBlendInDurationNext(seconds);
        handler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
        handler.setBlendInRealTimeNext();
        handler.setFrozen(false);
    }

    /**
     * Compares only the item, so changes to the same stack's count or data do not stop the
     * animation, while switching items, an equip, or a blacklist does.
     */
    private static boolean canContinue(class_310 client, class_1268 hand, class_1799 stack) {
        return hand != null
                && !HandEquipStateMachine.isEquipInProgress()
                && !PunchyAnimationManager.isHandBlacklisted(client, hand)
                && stack.method_7909() == client.field_1724.method_5998(hand).method_7909();
    }

    /**
     * A dual-handed clip at the given time gets a null active arm; otherwise the hand's use arm is
     * used.
     */
    private static void setSourceArm(class_310 client, class_1268 hand, AnimationClip clip, float seconds) {
        PunchyAnimationManager.setSourceHand(client, hand);
        boolean dual = PunchyAnimationManager.isDualHandedActive(client, clip, seconds);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(
                dual ? null : PunchyAnimationManager.getUseArm(client, hand));
    }

    private void clearChargePlayback() {
        activeClip = null;
        chargePlaybackId = 0L;
        chargeHand = null;
        chargeStack = class_1799.field_8037;
        chargeCompleting = false;
    }

    private void clearShotPlayback() {
        shotClip = null;
        shotPlaybackId = 0L;
        shotHand = null;
        shotStack = class_1799.field_8037;
        shotEntry = null;
        // Speed resets to 1 so a cleared state never carries the previous shot's speed.
        shotSpeedMultiplier = 1.0f;
    }
}
