/*
 * Four flags form a small state machine driven by reload hooks and action calls. beginReload holds
 * the warning back and drops any pending action, resourcesLoaded records whether anything was
 * found, recordAction arms the warning, and consumeWarning fires it once.
 */
package punchy.client.gui;

/**
 * When the missing-animation-pack warning is owed: after a resource reload that found neither
 * compat tuning nor first-person clips, the first first-person action makes it due, and it shows
 * once, until a reload finds a pack again.
 */
final class MissingAnimationPackState {

    /** A reload is under way: nothing is known about the packs. */
    private boolean reloading;
    /** The last reload found no pack. */
    private boolean missing;
    /** The warning was shown since the pack went missing. */
    private boolean warned;
    /** A first-person action waits for the warning. */
    private boolean action;

    void beginReload() {
        reloading = true;
        // An action recorded against the old packs must not fire the warning after the reload.
        action = false;
    }

    void resourcesLoaded(boolean hasCompatJson, boolean hasFirstPersonAnimations) {
        reloading = false;
        missing = !hasCompatJson && !hasFirstPersonAnimations;
        if (!missing) {
            // Only a reload that finds a pack clears warned, so a later reload that still finds
            // nothing does not warn a second time.
            warned = false;
        }
    }

    /** True while the warning is owed and waits for an action. */
    boolean needsAction() {
        return owed() && !action;
    }

    void recordAction() {
        if (owed()) {
            action = true;
        }
    }

    /** Drops a pending action: the warning waits for another one. */
    void discardAction() {
        action = false;
    }

    /** True once, when an action made the warning due; it is then shown. */
    boolean consumeWarning() {
        if (!owed() || !action) {
            return false;
        }
        warned = true;
        action = false;
        return true;
    }

    private boolean owed() {
        return !reloading && missing && !warned;
    }
}
