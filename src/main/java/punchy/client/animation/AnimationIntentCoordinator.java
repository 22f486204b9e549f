/*
 * Keeps one static field: the highest-ranked source that ran since the last beginTick. Each
 * request compares ordinals against it, and ties or higher ranks run and take the slot.
 */
package punchy.client.animation;

/**
 * Arbitrates the action handler between state machines that want it in the same tick: a request
 * runs at once unless a source of higher rank already ran this tick, in which case it is dropped.
 * Callers re-check their ownership inside the action.
 */
public final class AnimationIntentCoordinator {

    /** Who asks; a lower ordinal outranks a higher one. */
    public enum Source {
        TWO_HANDED_USE,
        SUSTAINED_USE,
        /** A punch, a block interaction or mining. */
        ACTION,
        ACTION_VARIATION
    }

    private static Source ranThisTick;

    private AnimationIntentCoordinator() {
    }

    public static void request(Source source, Runnable action) {
        // Example: ACTION runs, then SUSTAINED_USE asks and also runs, taking the slot. A later
        // ACTION request in the same tick is then dropped.
        if (ranThisTick != null && ranThisTick.ordinal() < source.ordinal()) {
            return;
        }
        ranThisTick = source;
        action.run();
    }

    /** A new tick: every source may ask again. */
    static void beginTick() {
        ranThisTick = null;
    }
}
