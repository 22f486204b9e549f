/*
 * Builds the notice cards that the shell shows for compatibility problems. forMods turns each
 * scanned conflicting mod into a card whose text key ends in that mod's key. missingPack makes the
 * single card for absent animations, with an optional action. punchyPack finds the pack id that
 * such an action can turn on.
 */
package punchy.client.menu.punchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import punchy.client.fixes.CompatScan;
import punchy.client.menu.core.ui.NoticeShell;

/** The compatibility notices' cards: one per conflicting mod, one for missing animations. */
public final class CompatNotices {

    /** What the Punchy resource pack's folder or file name starts with, in any case. */
    private static final String PACK_NAME = "punchy";

    private CompatNotices() {
    }

    /**
     * Makes one card per found mod, in the scan's order, so an empty scan gives no cards. The
     * mod's name is passed as the card's argument, and none of these cards carries an action.
     */
    public static Collection<NoticeShell.Notice> forMods(List<CompatScan.Found> found) {
        List<NoticeShell.Notice> notices = new ArrayList<>();
        for (CompatScan.Found mod : found) {
            notices.add(new NoticeShell.Notice("punchy.compatibility_warning.title",
                    "punchy.compatibility_warning." + mod.key(), mod.name(), null));
        }
        return notices;
    }

    /** The card for missing animations; with {@code turnOnPack} it offers to turn the pack on. */
    public static NoticeShell.Notice missingPack(Runnable turnOnPack) {
        return new NoticeShell.Notice("punchy.missing_pack_warning.title", "punchy.compatibility_warning.missing_pack", "Punchy!",
                turnOnPack == null ? null : new NoticeShell.Action("punchy.notice.turn_on_pack", turnOnPack));
    }

    /** The id of the Punchy resource pack among the available ones, or null when it isn't there. */
    public static String punchyPack(Collection<String> availablePackIds) {
        for (String id : availablePackIds) {
            // Only the part after the last slash is matched, so "file/Punchy-Anims.zip" matches
            // through "punchy-anims.zip", and an id with no slash is matched whole. The first
            // matching id wins.
            if (id.substring(id.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT).startsWith(PACK_NAME)) {
                return id;
            }
        }
        return null;
    }
}
