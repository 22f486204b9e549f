/*
 * Counts failures per window and runs a save callback at most once; a volatile static flag records
 * a give-up for the whole session. Instance counters are not synchronized; only the flag is
 * volatile, so its change is seen across threads.
 */
package punchy.client.menu.core.ui;

/**
 * Counts a window's failures. The first failure saves once; the {@link #LIMIT}th gives up, for
 * this window and, through {@link #gaveUp()}, for every window opened later in the session.
 */
public final class FailureGuard {

    /** Failures after which a window gives up. */
    public static final int LIMIT = 3;

    private static volatile boolean gaveUp;

    private int failures;
    private boolean saved;

    /** Records a failure; true when the window should give up now. */
    public boolean failed(Runnable saveOnce) {
        // saved is set before the callback runs, so a throwing save is not retried. Past the
        // limit, every further call returns true and sets the flag again.
        failures++;
        if (!saved) {
            saved = true;
            saveOnce.run();
        }
        if (failures >= LIMIT) {
            giveUp();
            return true;
        }
        return false;
    }

    public int failures() {
        return failures;
    }

    /** True once any window gave up. */
    public static boolean gaveUp() {
        return gaveUp;
    }

    public static void giveUp() {
        gaveUp = true;
    }
}
