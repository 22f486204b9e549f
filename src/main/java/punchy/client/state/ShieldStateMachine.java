/*
 * Runs one frame of shield logic per tick call and keeps its state between calls in instance
 * fields: whether the shield was in use last frame, the last hand that held it, and which clip,
 * arm and hand it last started. Each tick works out whether a shield counts as in use, including a
 * visual hold while the use key stays down and the hand still holds a shield, then checks the hand
 * blacklist and any equip animation in progress before starting or stopping the clip. Playback
 * goes through AnimationIntentCoordinator, and the ownership fields are set only inside that
 * callback. Stopping first checks through the pose handler that the clip playing is still the one
 * recorded here.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Plays the shield-hold animation while the player is using a shield and
 * stops it when the shield is released.
 */
public class ShieldStateMachine {

    /** Entry key for shield-hold. */
    private static final String KEY_USE_SHIELD = "use_shield";

    /**
     * True after a tick in which the shield counted as in use, visual hold included; clearState
     * resets it.
     */
    private boolean wasUsing;
    /** The clip we last started playing, if any. Used to check ownership before stopping. */
    private AnimationClip activeClip;
    /**
     * Null when the clip was started dual-handed.
     */
    private class_1306 activeArm;
    private class_1268 activeHand;
    /**
     * Hand of the last real shield use, reused for visual hold and when use has ended.
     */
    private class_1268 lastShieldHand;

    /**
     * Poll a single frame of shield state. Starts the shield clip when use
     * begins, the hand changes or the clip is no longer ours, and stops it
     * when use ends.
     */
    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) return;

        class_1799 using = client.field_1724.method_6030();
        boolean usingShield = client.field_1724.method_6115()
            && using.method_7909() instanceof class_1819;
        // When the player is not using any item, the last shield hand is used instead, which may
        // be null.
        class_1268 usingHand = client.field_1724.method_6115()
            ? client.field_1724.method_6058()
            : lastShieldHand;
        boolean shieldVisualHold = false;

        if (usingShield) {
            lastShieldHand = usingHand;
        } else if (wasUsing && shouldKeepShieldVisualHold(client)) {
            usingShield = true;
            usingHand = lastShieldHand;
            shieldVisualHold = true;
        }

        // Stopping and clearing here resets wasUsing, so if the hand later leaves the blacklist
        // the clip starts again as a fresh use.
        if (usingShield && PunchyAnimationManager.isHandBlacklisted(client, usingHand)) {
            trace("blacklisted-stop", client, usingHand);
            stopOwnedShield();
            clearState();
            return;
        }

        // If an equip animation is running and none of the three equip hand-offs succeeds, tick
        // returns early without updating wasUsing, so the next tick tries again from the same
        // state.
        if (usingShield && !shieldVisualHold && HandEquipStateMachine.isEquipInProgress()) {
            boolean preparedOppositeEquip = HandEquipStateMachine.prepareOppositeEquipForShieldUse(client, usingHand);
            if (!preparedOppositeEquip
                && !HandEquipStateMachine.isOppositeShieldEquipInProgress(usingHand)
                && !HandEquipStateMachine.abortEquipForAction(client, usingHand)) {
                return;
            }
        }

        if (usingShield) {
            trace("active", client, usingHand);
            // Restart only when use just began, the hand changed, or the
            // clip playing is no longer ours.
            if (!wasUsing || activeHand != usingHand || !ownsActiveShieldClip()) {
                playShield(client, usingHand);
            }
        } else if (wasUsing) {
            trace("release", client, lastShieldHand);
            // Released: stop our clip if it is still the one playing.
            stopOwnedShield();
            clearState();
        }

        // Written last, so the next tick can tell a new use from a continuing one.
        wasUsing = usingShield;
    }

    private boolean shouldKeepShieldVisualHold(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1690 == null || lastShieldHand == null) {
            return false;
        }
        if (!client.field_1690.field_1904.method_1434()) {
            return false;
        }
        class_1799 stack = client.field_1724.method_5998(lastShieldHand);
        return stack != null && stack.method_7909() instanceof class_1819;
    }

    /**
     * Tries the configured or type-based lookup first and falls back to the handed clip for the
     * same key; if both give nothing, nothing is played and the ownership fields keep their old
     * values.
     */
    private void playShield(class_310 client, class_1268 hand) {
        class_1799 stack = client.field_1724.method_5998(hand);
        PunchyTuningConfig.CustomAnimationEntry entry =
            CustomAnimationResolver.findEntry(stack, KEY_USE_SHIELD);
        CustomAnimationResolver.ClipLookup lookup =
            CustomAnimationResolver.resolveNamedOrTypeFallback(stack, KEY_USE_SHIELD, entry, client, hand);
        AnimationClip clip = lookup.clip();
        if (clip == null) {
            clip = PunchyAnimationManager.resolveHandedClip(KEY_USE_SHIELD, client, hand);
        }
        if (clip == null) return;
        final AnimationClip resolvedClip = clip;

        // A dual-handed clip gets a null arm, which also makes hasActiveOppositeHandAction false.
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, resolvedClip, 0.0f);
        final class_1306 arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        final boolean hold = resolvedClip.isHoldOnLastFrame();
        final float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(resolvedClip);
        final PunchyTuningConfig.CustomAnimationEntry resolvedEntry = lookup.entry();

        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            trace("play-before", client, hand);
            // Record which hand the clip is played for.
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            // When the other arm already has a clip playing, the clip is played straight on the
            // pose handler; otherwise it goes through the configured-clip path with the
            // use-retrigger transition.
            if (hasActiveOppositeHandAction(arm)) {
                PunchyAnimationManager.POSE_HANDLER.play(resolvedClip, speedMultiplier, true, hold);
            } else {
                CustomAnimationResolver.playConfiguredClip(
                    resolvedClip,
                    resolvedEntry,
                    speedMultiplier,
                    false,
                    hold,
                    CustomAnimationResolver.ClipTransition.USE_RETRIGGER
                );
            }
            activeClip = resolvedClip;
            activeArm = arm;
            activeHand = hand;
            trace("play-after", client, hand);
        });
    }

    private boolean hasActiveOppositeHandAction(class_1306 shieldArm) {
        if (shieldArm == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) return false;
        class_1306 currentArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        // A null current arm does not count as an opposite-hand action.
        return currentArm != null && currentArm != shieldArm;
    }

    private boolean ownsActiveShieldClip() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.isCurrentClipOwnedBy(activeClip, activeArm);
    }

    private void stopOwnedShield() {
        // Returns early when the playing clip was not started by this machine, so a clip started
        // by another source is not cut off.
        if (!ownsActiveShieldClip()) return;
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
    }

    private void clearState() {
        wasUsing = false;
        activeClip = null;
        activeArm = null;
        activeHand = null;
        lastShieldHand = null;
    }

    private void trace(String phase, class_310 client, class_1268 requestedHand) {
    }
}
