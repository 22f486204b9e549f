/*
 * Decides whether conflict and missing-pack notices are needed and hands them to CompatNoticeBoot,
 * returning a verdict that the caller polls tick by tick: NOT_YET to retry, SETTLED when done,
 * LEGACY when the cards could not show and the older warning screen must. missingPackShown is a
 * second route that replaces a just-opened legacy missing-pack warning with the card.
 */
package punchy.client.fixes;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_437;

import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.menu.mc.CompatNoticeBoot;
import punchy.config.PunchyConfig;

/**
 * The compatibility warnings at start-up and the missing-pack warning: the notice cards show them
 * where they can, the legacy warning screen where they can't.
 */
public final class CompatWarnings {

    /** {@link #startup} answers: check again next tick; settled; show the legacy warnings. */
    public static final int NOT_YET = 0;
    public static final int SETTLED = 1;
    public static final int LEGACY = 2;

    private CompatWarnings() {
    }

    /**
     * The start-up check, once a player is in a level with no screen open: the notice cards for the
     * conflicting mods found and for missing animations (no clip in the loaded packs). While the mod
     * is off nothing of it matters, so the check waits until it is on.
     */
    public static int startup(class_310 client) {
        // NOT_YET rather than SETTLED keeps the check alive, so turning the mod on later still
        // runs it.
        if (!PunchyConfig.isModEnabled()) {
            return NOT_YET;
        }
        List<CompatScan.Found> found = CompatScan.scan();
        boolean missingPack = !PunchyAnimationLoader.hasFirstPersonAnimations();
        if (found.isEmpty() && !missingPack) {
            return SETTLED;
        }
        // With nothing to show the method has already returned SETTLED, so a false from show here
        // can only mean the cards gave up, and the caller falls back to the legacy screen.
        return CompatNoticeBoot.show(client, found, missingPack) ? SETTLED : LEGACY;
    }

    /**
     * The legacy missing-pack warning was just opened over {@code screenBefore}: the notice card,
     * which can turn the pack on, takes its place unless the cards gave up. The cards leave to no
     * screen, so they stand in only for a warning opened over none.
     */
    public static void missingPackShown(class_310 client, class_437 screenBefore) {
        if (screenBefore == null) {
            CompatNoticeBoot.show(client, List.of(), true);
        }
    }
}
