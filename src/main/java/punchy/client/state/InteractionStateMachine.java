/*
 * A block use is recorded statically by recordBlockUse, and the next call to tick on an instance
 * turns it into a clip. That tick looks up the hand's interaction entry for the used block's state
 * and plays it through AttackStateMachine. If the entry is a plain interaction and a screen is
 * open right after, the block and hand are remembered. The first later tick with no screen open
 * then plays the close entry for that same block. A tick with no client, player or world drops
 * both the pending use and the remembered screen.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_310;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.fixes.ScreenOpen;
import punchy.config.PunchyTuningConfig;

/**
 * Plays the interaction clips: using a block that an interaction entry of the hand's item names
 * (by block and block state) plays the entry's clip on that hand's arm. When the use opened a
 * screen (a chest), closing it plays the item's close entry for that block.
 */
public class InteractionStateMachine {

    /**
     * Static, so the recording hook needs no instance; a non-null usedPos marks a use that tick
     * has not handled yet.
     */
    private static class_1268 usedHand;
    private static class_2338 usedPos;

    /** The block whose screen the last interaction opened, and the hand that used it. */
    private class_2338 openPos;
    private class_1268 openHand;

    /** The local player used the block at {@code pos} with the item in {@code hand}. */
    public static void recordBlockUse(class_1268 hand, class_2338 pos) {
        usedHand = hand;
        usedPos = pos.method_10062();
    }

    /** Called each tick: plays the last block use's clip, or the close clip once its screen closed. */
    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            usedPos = null;
            this.openPos = null;
            return;
        }
        if (usedPos != null) {
            class_2338 pos = usedPos;
            // Cleared before the lookup, so each recorded use is handled at most once, even when
            // no entry or clip is found for it.
            usedPos = null;
            class_1799 stack = client.field_1724.method_5998(usedHand);
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findInteractionEntry(stack, client.field_1687.method_8320(pos));
            // Only an entry typed exactly "interaction" waits for the screen it opened to close.
            if (play(client, usedHand, entry) && CustomAnimationResolver.isInteractionEntry(entry) && ScreenOpen.any()) {
                this.openPos = pos;
                this.openHand = usedHand;
            }
        } else if (this.openPos != null && !ScreenOpen.any()) {
            class_1799 stack = client.field_1724.method_5998(this.openHand);
            play(client, this.openHand, CustomAnimationResolver.findInteractionCloseEntry(stack, client.field_1687.method_8320(this.openPos)));
            this.openPos = null;
        }
    }

    /**
     * True only when an entry exists, its named clip resolves and AttackStateMachine accepts it;
     * tick remembers the open screen only on true.
     */
    private static boolean play(class_310 client, class_1268 hand, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(CustomAnimationResolver.resolveInteractionName(entry), client, hand,
                PunchyTuningConfig.getMixPreferredOptionForEntry(client.field_1724.method_5998(hand), entry));
        return clip != null && AttackStateMachine.playAction(client, hand, entry, clip);
    }
}
