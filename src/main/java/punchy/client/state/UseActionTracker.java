/*
 * Keeps static bookkeeping of item uses: recordUse bumps a counter and replaces the last trigger
 * and hand, and readers poll the peek methods. A reader that saved peekEpoch earlier learns from a
 * changed value that a new use happened. This works even when the new use was made with the same
 * hand, since each use also gets a new Trigger object.
 */
package punchy.client.state;

import net.minecraft.class_1268;

/**
 * Counts the local player's item uses, as {@code AttackActionTracker} counts attacks: each use
 * that starts bumps the epoch and becomes the last trigger, with its hand.
 */
public final class UseActionTracker {
    private static long epoch;
    private static Trigger trigger;
    private static class_1268 lastHand = class_1268.field_5808;

    /** One recorded use: the hand it started with. */
    public record Trigger(class_1268 hand) {
    }

    private UseActionTracker() {
    }

    /** The local player started using the item in that hand. */
    public static void recordUse(class_1268 hand) {
        epoch++;
        lastHand = hand;
        trigger = new Trigger(hand);
    }

    public static long peekEpoch() {
        return epoch;
    }

    /** The last recorded use, or null before any. */
    public static Trigger peekTrigger() {
        return trigger;
    }

    /** The hand of the last recorded use; the main hand before any. */
    public static class_1268 peekLastHand() {
        return lastHand;
    }
}
