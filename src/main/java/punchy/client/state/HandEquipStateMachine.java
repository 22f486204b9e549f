/*
 * Watches both hands each client tick and plays hand_in or hand_out when a held stack changes.
 * LAST_HELD keeps a copy of each hand's stack from the previous tick. equipHand and equipClip mark
 * the equip this machine started and are cleared once the handler moves on. Actions call
 * abortEquipForAction before they play and may call requestRenderedSync to skip one comparison.
 * All state is static and shared by every caller.
 */
package punchy.client.state;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_310;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/**
 * Plays the equip clips: {@code hand_in} when a hand takes up a new item, {@code hand_out} when
 * it is emptied. An action may cut an equip short.
 */
public final class HandEquipStateMachine {
    /**
     * Holds copies, so a stack changed in place is still seen as different on the next tick.
     */
    private static final Map<class_1268, class_1799> LAST_HELD = new EnumMap<>(class_1268.class);
    private static class_1268 equipHand;
    private static AnimationClip equipClip;
    /**
     * Set by requestRenderedSync and cleared at the end of the next tick, so it skips exactly one
     * comparison.
     */
    private static boolean renderedSyncRequested;

    private HandEquipStateMachine() {
    }

    /** Client tick: compares each hand with the last tick and starts an equip on a change. */
    public static void tick(class_310 client) {
        for (class_1268 hand : class_1268.values()) {
            class_1799 held = client.field_1724.method_5998(hand);
            // The copy is stored even when no equip starts, so the next tick compares against this
            // tick's items.
            class_1799 last = LAST_HELD.put(hand, held.method_7972());
            // On the first tick, last is null for each hand, so the items held at the start never
            // trigger an equip. Any difference starts one: an empty stack now gives hand_out,
            // anything else gives hand_in.
            if (last != null && !renderedSyncRequested && !class_1799.method_31577(last, held)) {
                startEquip(client, hand, held.method_7960() ? "hand_out" : "hand_in");
            }
        }
        renderedSyncRequested = false;
        // Clears the markers once the equip clip has ended or been replaced, so the offhand and
        // shield checks stop reporting it.
        if (equipHand != null && !isEquipInProgress()) {
            equipHand = null;
            equipClip = null;
        }
    }

    private static void startEquip(class_310 client, class_1268 hand, String type) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // An action that is playing keeps the handler; only an idle handler or another equip yields.
        if (handler.isPlaying() && !isEquipInProgress()) {
            return;
        }
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip(type, client, hand);
        if (clip == null) {
            return;
        }
        handler.setActiveArm(PunchyAnimationManager.getUseArm(client, hand));
        handler.play(clip);
        // The play is only marked as an equip when the handler really switched to it. A refused
        // play leaves the markers as they were.
        if (handler.getCurrentClip() == clip) {
            handler.markCurrentClipAsEquip();
            equipHand = hand;
            equipClip = clip;
        }
    }

    /** True while an equip clip this machine started is still playing. */
    public static boolean isEquipInProgress() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        return equipClip != null && handler.isPlaying() && handler.getCurrentClip() == equipClip;
    }

    /** Stops a running equip so an action can start; true when one was stopped. */
    public static boolean abortEquipForAction(class_310 client, class_1268 hand) {
        if (!isEquipInProgress()) {
            return false;
        }
        // The blend-out stop frees the handler before the action's clip is requested.
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        equipHand = null;
        equipClip = null;
        return true;
    }

    public static boolean isOffhandEquipTransitionActive() {
        return isEquipInProgress() && equipHand == class_1268.field_5810;
    }

    /** True while the other hand is equipping a shield. */
    public static boolean isOppositeShieldEquipInProgress(class_1268 hand) {
        // An equip of the same hand does not count, only one of the other hand.
        if (!isEquipInProgress() || equipHand == hand) {
            return false;
        }
        class_1799 equipped = LAST_HELD.get(equipHand);
        // LAST_HELD holds a copy of that hand's current item, so this reads the item being
        // equipped.
        return equipped != null && equipped.method_7909() instanceof class_1819;
    }

    /** Ends the other hand's shield equip so the shield can be raised; true when one ended. */
    public static boolean prepareOppositeEquipForShieldUse(class_310 client, class_1268 hand) {
        return isOppositeShieldEquipInProgress(hand) && abortEquipForAction(client, hand);
    }

    /** Takes the held items as they are on the next tick, without an equip. */
    public static void requestRenderedSync() {
        renderedSyncRequested = true;
    }
}
