/*
 * Drives first-person bow animations from each client tick: while the use key is held with a bow
 * in use it loops a draw clip, and when use stops it either plays a one-shot release clip or
 * blends the draw pose out. tick is the single entry point and picks one of three branches
 * (drawing, just released, idle) from the current state and the wasUsing and lastUsedHand values
 * kept from the previous tick. Playback is routed through AnimationIntentCoordinator requests onto
 * the shared PunchyAnimationManager.POSE_HANDLER. The release* fields describe one release
 * playback; they count only while isReleasePlaying confirms the handler still runs that exact
 * playback, and clearReleasePlayback resets them as a group.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class BowStateMachine {

    /**
     * A release clip is played only when the power value that class_1753.method_7722 computes from
     * the draw ticks is at least this.
     */
    private static final float MIN_SHOT_POWER = 0.1f;

    /**
     * Per-tick draw tracking; the release branch reads these values after use has already stopped,
     * so they must still hold the last drawing tick's data.
     */
    private boolean wasUsing = false;
    private AnimationClip activeClip = null;
    private class_1268 lastUsedHand = null;
    private int lastDrawTicks = 0;
    private class_1799 lastBowStack = class_1799.field_8037;
    private AnimationClip releaseClip;
    private class_1268 releaseHand;
    private class_1799 releaseStack = class_1799.field_8037;
    private PunchyTuningConfig.CustomAnimationEntry releaseEntry;
    /**
     * Separates this playback from a later replay of the same clip, which isReleasePlaying would
     * otherwise mistake for it.
     */
    private long releasePlaybackId;
    private float releaseSpeedMultiplier;

    private static final float VARIATION_BLEND_SECONDS = 0.25f;
    private static final float RELEASE_BLEND_SECONDS = 0.05f;

    /**
     * Called each tick to detect bow draw/release.
     */
    public void tick(class_310 mc) {
        // Without a client or player, only the release state is reset; wasUsing is kept, so
        // nothing else is changed until a player exists.
        if (mc == null || mc.field_1724 == null) {
            clearReleasePlayback();
            return;
        }

        class_1799 usingStack = mc.field_1724.method_6030();
        boolean isBow = usingStack.method_7909() instanceof class_1753;
        boolean useDown = mc.field_1690 != null && mc.field_1690.field_1904.method_1434();
        // All three must hold: the player's use flag, a bow item in the using stack, and the use
        // key binding held down.
        boolean usingBow = mc.field_1724.method_6115() && isBow && useDown;

        class_1268 usedHand = mc.field_1724.method_6058();

        // A blacklisted hand stops any running draw pose and forces wasUsing to false, so the next
        // tick does not treat this as a release and fire a shot clip.
        if (usingBow && PunchyAnimationManager.isHandBlacklisted(mc, usedHand)) {
            clearReleasePlayback();
            if (wasUsing) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        // If an equip animation is running and cannot be aborted, the tick returns before wasUsing
        // is updated, so the draw start is tried again on the next tick.
        if (usingBow && HandEquipStateMachine.isEquipInProgress()
                && !HandEquipStateMachine.abortEquipForAction(mc, usedHand)) {
            return;
        }

        if (usingBow) {
            clearReleasePlayback();
            // Stored on every drawing tick so that playReleaseShot receives the last value; for
            // example, values 72000 and 71970 give 30 draw ticks.
            lastDrawTicks = usingStack.method_7935(mc.field_1724) - mc.field_1724.method_6014();
            lastBowStack = usingStack.method_7972();
            ItemAnimationManager.setPersistentType(usedHand, "useItem", Boolean.TRUE, true);

            // A hand swap during a draw stops the old pose at once, so playBow below starts fresh
            // on the new hand.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            BowSelection selection = resolveBowClip(mc, usedHand, usingStack);
            // The draw clip is restarted only on a new draw, a hand change, a stopped handler or a
            // changed resolved clip; otherwise the running loop is left alone.
            if (selection.clip() != null
                    && (!wasUsing
                        || lastUsedHand != usedHand
                        || !PunchyAnimationManager.POSE_HANDLER.isPlaying()
                        || activeClip != selection.clip())) {
                playBow(mc, usedHand, selection);
            }
        } else if (wasUsing) {
            clearReleasePlayback();
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (!playReleaseShot(mc, lastUsedHand, lastBowStack, lastDrawTicks)) {
                finishDrawWithoutShot(PunchyAnimationManager.POSE_HANDLER);
                PunchyAnimationManager.clearSourceHand();
            }
            activeClip = null;
            lastUsedHand = null;
        } else {
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
            updateReleaseShot(mc);
        }

        wasUsing = usingBow;
        lastUsedHand = usingBow ? usedHand : null;
        if (!usingBow) {
            lastDrawTicks = 0;
            lastBowStack = class_1799.field_8037;
        }
    }

    /**
     * Drops release state so an earlier release cannot be mistaken for current, then blends the
     * draw pose out over the variation blend time.
     */
    void finishDrawWithoutShot(PoseHandler handler) {
        clearReleasePlayback();
        handler.setLooping(false);
        handler.stopImmediateWithSmoothBlendOut(VARIATION_BLEND_SECONDS);
    }

    /**
     * Arm and transition flags are computed now, from this tick's state, and captured by the
     * request lambda.
     */
    private void playBow(class_310 mc, class_1268 hand, BowSelection selection) {
        AnimationClip clip = selection.clip();
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(mc, clip, 0f);
        class_1306 arm = dualHanded ? null : PunchyAnimationManager.getUseArm(mc, hand);
        // A variation clip blends in only when it opens a draw: new draw, new hand, or no clip
        // active yet.
        boolean startingWithVariation = selection.variation()
                && (!wasUsing || lastUsedHand != hand || activeClip == null);
        boolean switchingDrawClip = wasUsing
                && lastUsedHand == hand
                && activeClip != null
                && activeClip != clip;
        AnimationIntentCoordinator.request(
                AnimationIntentCoordinator.Source.TWO_HANDED_USE,
                () -> {
                    PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
                    PunchyAnimationManager.setSourceHand(mc, hand);
                    handler.setActiveArm(arm);
                    handler.setFrozen(false);
                    playDrawPlayback(handler, clip, switchingDrawClip, startingWithVariation);
                });
    }

    /**
     * speedMultiplier is the inverse of ANIMATION_SPEED, floored at 0.01; a speed of 2 gives 0.5,
     * and a speed of 0 gives 100.
     */
    void playDrawPlayback(PoseHandler handler, AnimationClip clip,
                          boolean switchingDrawClip, boolean startingWithVariation) {
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = 1.0f
                / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        float nextTime = 0f;
        float nextExpressionTime = 0f;
        // When the handler still plays the previous draw clip, its clip and expression times carry
        // over, so the swap keeps the pose in place.
        boolean continuingAction = switchingDrawClip
                && handler.isPlaying()
                && handler.getCurrentClip() == activeClip;
        if (continuingAction) {
            nextTime = handler.getCurrentTime();
            nextExpressionTime = handler.getExpressionTime();
        } else if (switchingDrawClip && clip.getLength() > 0f) {
            // Start the new clip at the current draw progress, capped at its length.
            nextTime = Math.min(clip.getLength(), lastDrawTicks / 20f);
            nextExpressionTime = nextTime;
        }

        // A plain play is used only when nothing is running or blending out; every other case
        // blends in from the current pose.
        if (!switchingDrawClip
                && !startingWithVariation
                && !handler.isPlaying()
                && !handler.isBlendOutActive()) {
            handler.play(clip, speedMultiplier, true, hold);
        } else {
            handler.setBlendInDurationNext(VARIATION_BLEND_SECONDS);
            handler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
            handler.setBlendInRealTimeNext();
            handler.playVariationAtTime(clip, speedMultiplier, hold,
                    nextTime, nextExpressionTime, continuingAction);
        }
        // Hold-on-last-frame clips freeze at the end; all others loop while the draw lasts.
        handler.setLooping(!hold);
        activeClip = clip;
    }

    /**
     * variation is true only when a variation was selected and its trimmed name equals the name
     * the lookup resolved; the handed fallback clip always reports false.
     */
    private BowSelection resolveBowClip(class_310 mc, class_1268 hand, class_1799 usingStack) {
        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(usingStack, "use_bow");
        PunchyTuningConfig.AnimationVariation variation =
                CustomAnimationResolver.selectVariation(entry, mc);
        CustomAnimationResolver.ClipLookup lookup =
                CustomAnimationResolver.resolveNamedOrTypeFallback(
                        usingStack, "use_bow", entry, mc, hand);
        if (lookup.clip() != null) {
            boolean variationResolved = variation != null && variation.name != null
                    && variation.name.trim().equals(lookup.resolvedName());
            return new BowSelection(lookup.clip(), variationResolved);
        }

        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);
        return new BowSelection(PunchyAnimationManager.resolveHandedClip(
                "use_bow", mc, hand, preferredOption), false);
    }

    /**
     * Returns true once a playback request is issued, even if the handler then fails to start the
     * clip; false tells tick to blend the draw pose out instead.
     */
    private boolean playReleaseShot(class_310 mc, class_1268 hand, class_1799 stack, int drawTicks) {
        if (mc == null || mc.field_1724 == null || hand == null || stack.method_7960()) {
            return false;
        }
        if (class_1753.method_7722(drawTicks) < MIN_SHOT_POWER) {
            return false;
        }
        class_1799 usableStack = mc.field_1724.method_18808(stack);
        // An empty stack from method_18808 blocks the shot unless the ability flag field_7477 is
        // set.
        if (usableStack.method_7960() && !mc.field_1724.method_31549().field_7477) {
            return false;
        }

        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(stack, "use_bow_shot");
        if (entry == null) return false;
        CustomAnimationResolver.ClipLookup lookup =
                CustomAnimationResolver.resolveNamedOrTypeFallback(
                        stack, "use_bow_shot", entry, mc, hand);
        AnimationClip requestedClip = lookup.clip();
        if (requestedClip == null) return false;

        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(mc, requestedClip, 0f);
        class_1306 arm = dualHanded ? null : PunchyAnimationManager.getUseArm(mc, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(requestedClip);
        AnimationIntentCoordinator.request(
                AnimationIntentCoordinator.Source.TWO_HANDED_USE,
                () -> {
            PunchyAnimationManager.setSourceHand(mc, hand);
            PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
            handler.setActiveArm(arm);
            startReleasePlayback(handler, requestedClip, speedMultiplier);
            // Hand, stack copy and entry are recorded only if the clip actually started, so
            // isReleasePlaying and this state agree.
            if (isReleasePlaying(handler)) {
                releaseHand = hand;
                releaseStack = stack.method_7972();
                releaseEntry = entry;
            }
        });

        return true;
    }

    /**
     * Release state is dropped once the clip has ended or been replaced, an equip starts, the hand
     * is blacklisted, or the held item differs from the one that fired.
     */
    private void updateReleaseShot(class_310 mc) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (!isReleasePlaying(handler) || releaseHand == null || releaseEntry == null
                || HandEquipStateMachine.isEquipInProgress()
                || PunchyAnimationManager.isHandBlacklisted(mc, releaseHand)
                || releaseStack.method_7909() != mc.field_1724.method_5998(releaseHand).method_7909()) {
            clearReleasePlayback();
            return;
        }

        CustomAnimationResolver.ClipLookup lookup =
                CustomAnimationResolver.resolveNamedOrTypeFallback(
                        releaseStack, "use_bow_shot", releaseEntry, mc, releaseHand);
        AnimationClip next = lookup.clip();
        if (next == null || next == releaseClip) return;
        // The lambda compares against this captured clip, so a request queued before another
        // release started does nothing.
        AnimationClip expected = releaseClip;
        class_1268 hand = releaseHand;
        AnimationIntentCoordinator.request(
                AnimationIntentCoordinator.Source.ACTION_VARIATION,
                () -> {
            if (!isReleasePlaying(handler) || releaseClip != expected) return;
            boolean dualHanded = PunchyAnimationManager.isDualHandedActive(
                    mc, next, handler.getCurrentTime());
            PunchyAnimationManager.setSourceHand(mc, hand);
            handler.setActiveArm(dualHanded ? null
                    : PunchyAnimationManager.getUseArm(mc, hand));
            switchReleaseVariation(handler, next);
        });
    }

    /**
     * Release state is recorded only when the handler confirms the clip is now playing.
     */
    void startReleasePlayback(PoseHandler handler, AnimationClip clip, float speedMultiplier) {
        clearReleasePlayback();
        handler.setBlendInDurationNext(RELEASE_BLEND_SECONDS);
        handler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
        handler.setBlendInRealTimeNext();
        handler.playAtTimeWithBlendFromCurrent(clip, speedMultiplier, false, 0f);
        handler.setLooping(false);
        if (handler.isPlaying() && handler.getCurrentClip() == clip) {
            releaseClip = clip;
            releasePlaybackId = handler.getPlaybackId();
            releaseSpeedMultiplier = speedMultiplier;
        }
    }

    /**
     * Clip identity plus playback id must both match; either check alone could match a replaced or
     * replayed clip.
     */
    boolean isReleasePlaying(PoseHandler handler) {
        return releaseClip != null
                && handler.isPlaying()
                && handler.getCurrentClip() == releaseClip
                && handler.getPlaybackId() == releasePlaybackId;
    }

    /**
     * Keeps the current clip and expression times and the original speed, so the new variation
     * continues from the same point in the shot.
     */
    boolean switchReleaseVariation(PoseHandler handler, AnimationClip next) {
        if (!isReleasePlaying(handler) || next == null || next == releaseClip) {
            return false;
        }
        float time = handler.getCurrentTime();
        float expressionTime = handler.getExpressionTime();
        handler.setBlendInDurationNext(VARIATION_BLEND_SECONDS);
        handler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
        handler.setBlendInRealTimeNext();
        handler.playVariationAtTime(next, releaseSpeedMultiplier, false,
                time, expressionTime, true);
        handler.setLooping(false);
        // If the handler did not switch, releaseClip stays on the old clip and isReleasePlaying
        // still uses the old identity.
        if (handler.getCurrentClip() != next) {
            return false;
        }
        releaseClip = next;
        return true;
    }

    /**
     * Resetting the speed to 1 and the id to 0 leaves no earlier playback's values behind.
     */
    private void clearReleasePlayback() {
        releaseClip = null;
        releaseHand = null;
        releaseStack = class_1799.field_8037;
        releaseEntry = null;
        releasePlaybackId = 0L;
        releaseSpeedMultiplier = 1f;
    }

    /**
     * Pairs the resolved draw clip with whether it came from the selected variation, which decides
     * if it blends in.
     */
    private record BowSelection(AnimationClip clip, boolean variation) {
    }
}
