/*
 * Turns the attacks recorded by AttackActionTracker into animation clips, at most one per tick.
 * tick runs each client tick and counts the ticks since the last punch. It then drops a pending
 * attack or consumes it and calls punch. punch picks a clip name from the combo position or the
 * critical clip, resolves it with fallbacks, advances the combo and passes the clip to playAction.
 * playAction stops any equip and asks the coordinator to play the clip. The combo list, the step
 * and the idle counter belong to this instance.
 */
package punchy.client.state;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.fixes.ScreenOpen;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * Plays the punch: each attack the tracker records plays the attacking hand's attack clip on its
 * arm, one step of the entry's combo after another, or the entry's critical_hit clip on a critical
 * hit. With Better Combat loaded, the item's Better Combat entry gives the combo.
 */
public class AttackStateMachine {

    private static final String KEY_ATTACK = "attack";
    private static final String KEY_MINING = "mining";
    private static final String BETTER_COMBAT = "bettercombat";
    /** A combo starts over after this many ticks without a punch. */
    private static final int COMBO_RESET_TICKS = 20;
    /** How recent a mining start must be to come from the press being handled. */
    private static final long RECENT_MINING_NANOS = 250_000_000L;

    /**
     * The combo list last played from. It is compared with equals to tell when the held item's
     * combo changed.
     */
    private List<String> combo = List.of();
    /**
     * The index of the next combo step. It is used modulo the list size, so it may grow past that
     * size.
     */
    private int comboStep;
    /**
     * Reset only when a clip is found, so punches that find no clip do not keep the combo alive.
     */
    private int ticksSincePunch;

    /** Called each tick: plays the punch of an attack recorded since the last tick. */
    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        // Counted on every tick, including ticks with no attack, so idle time can reach the reset
        // threshold.
        this.ticksSincePunch++;
        if (!AttackActionTracker.isTriggered()) {
            return;
        }
        // The hand is only peeked, because the drop checks below need it before anything is
        // consumed.
        class_1268 hand = AttackActionTracker.peekHand();
        // An attack while a screen is open is dropped, not kept for when it closes. So is one on a
        // blacklisted hand, and a press that started mining a block the held item has clips for.
        if (ScreenOpen.any() || PunchyAnimationManager.isHandBlacklisted(client, hand) || startsMining(client, hand)) {
            // Both the trigger and the critical flag are cleared, so neither carries over to a
            // later attack.
            AttackActionTracker.consumeTrigger();
            AttackActionTracker.consumeCritical();
            return;
        }
        hand = AttackActionTracker.consumeHand();
        punch(client, hand, AttackActionTracker.consumeCritical());
    }

    private void punch(class_310 client, class_1268 hand, boolean critical) {
        class_1799 stack = client.field_1724.method_5998(hand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, KEY_ATTACK);
        List<String> names = comboNames(stack, entry);
        // Example: a punch 21 ticks after the last one restarts at step 0, while one after 20
        // ticks continues, since the test is strictly greater than 20.
        if (!names.equals(this.combo) || this.ticksSincePunch > COMBO_RESET_TICKS) {
            this.combo = names;
            this.comboStep = 0;
        }
        // A critical hit plays its own clip in place of the next combo step, which it leaves as is.
        String criticalName = critical ? CustomAnimationResolver.resolveCriticalName(entry) : null;
        // Example: with combo [a, b, c] and comboStep 4, b plays, since 4 % 3 is 1. An empty combo
        // gives a null name and leaves the choice to the fallback.
        String name = criticalName != null ? criticalName : names.isEmpty() ? null : names.get(this.comboStep % names.size());
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(name, client, hand,
                PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry));
        if (clip == null) {
            // Used when the named clip did not resolve, including when the name is null.
            clip = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, KEY_ATTACK, entry, client, hand).clip();
        }
        if (clip == null) {
            // With no clip at all, nothing plays and both counters stay as they were.
            return;
        }
        if (criticalName == null) {
            // The step advances as soon as a clip is found, even if playAction then fails to start
            // it.
            this.comboStep++;
        }
        this.ticksSincePunch = 0;
        if (playAction(client, hand, entry, clip)) {
            // Only a clip that actually started is reported back to the tracker.
            AttackActionTracker.recordVisualPlayback(hand);
        }
    }

    /** The Better Combat entry's attack_1..attack_6 with that mod loaded, else the attack entry's combo. */
    private static List<String> comboNames(class_1799 stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        // Better Combat names are used only when the list is non-empty. An empty list falls back
        // to the attack entry's combo.
        if (Services.PLATFORM.isModLoaded(BETTER_COMBAT)) {
            List<String> names = CustomAnimationResolver.resolveBetterCombatComboNames(
                    CustomAnimationResolver.findBetterCombatEntry(stack, KEY_ATTACK));
            if (!names.isEmpty()) {
                return names;
            }
        }
        return CustomAnimationResolver.resolveComboNames(entry);
    }

    /**
     * True when the press being handled started mining (the tracker's start belongs to it) a block
     * outside the mud family with a main-hand item that has a mining entry: the mining clips play
     * instead.
     */
    private static boolean startsMining(class_310 client, class_1268 hand) {
        // Only the main hand ever gives way to mining. The conditions are tested left to right, so
        // the entry lookup runs last.
        return hand == class_1268.field_5808
                && MiningActionTracker.belongsToCurrentInputGesture()
                && MiningActionTracker.wasRecentMining(RECENT_MINING_NANOS)
                && MiningActionTracker.isMiningActive()
                && !MiningActionTracker.isMiningMud()
                && CustomAnimationResolver.findEntry(client.field_1724.method_5998(hand), KEY_MINING) != null;
    }

    /**
     * Plays an action clip for the hand on its arm (on both when the clip is dual-handed), cutting a
     * hand equip short; an entry that skips the hand equip takes the held items as they are next
     * tick without one. True when the clip started.
     */
    static boolean playAction(class_310 client, class_1268 hand, PunchyTuningConfig.CustomAnimationEntry entry, AnimationClip clip) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // The playback id is read before the request, so a change afterwards shows that this call
        // started a new clip.
        long playback = handler.getPlaybackId();
        class_1306 arm = PunchyAnimationManager.isDualHandedActive(client, clip, 0f) ? null : PunchyAnimationManager.getUseArm(client, hand);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(entry) || CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        // The equip is stopped before the request, so the handler is free when the play runs.
        HandEquipStateMachine.abortEquipForAction(client, hand);
        if (CustomAnimationResolver.shouldSkipHandEquip(entry)) {
            // The next HandEquipStateMachine tick then records the held items without comparing
            // them, so an item change caused by this action starts no hand_in or hand_out.
            HandEquipStateMachine.requestRenderedSync();
        }
        // The play runs inside the coordinator's callback, and the check below only sees it if the
        // callback has already run.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ACTION, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            handler.setActiveArm(arm);
            CustomAnimationResolver.playConfiguredClip(clip, entry, PunchyAnimationManager.clipSpeedMultiplier(clip),
                    skipBlendIn, false, CustomAnimationResolver.ClipTransition.ACTION_HANDOFF);
        });
        // True only when a new playback began and its clip is this one. A request that was
        // deferred or refused gives false.
        return handler.getPlaybackId() != playback && handler.getCurrentClip() == clip;
    }
}
