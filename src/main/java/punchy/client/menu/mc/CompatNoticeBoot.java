package punchy.client.menu.mc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_3283;

import punchy.client.fixes.CompatScan;
import punchy.client.menu.core.ui.FailureGuard;
import punchy.client.menu.core.ui.NoticeShell;
import punchy.client.menu.punchy.CompatNotices;

/**
 * Shows the compatibility notices: one per detected mod, plus one for a missing Punchy
 * resource pack when asked.
 */
public final class CompatNoticeBoot {
    private CompatNoticeBoot() {
    }

    /**
     * Show whatever notices are owed. {@code missingPack} adds the notice for the Punchy
     * resource pack. Returns false only when the failure guard has given up; otherwise true,
     * whether or not any notice was shown.
     */
    public static boolean show(class_310 client, List<CompatScan.Found> found, boolean missingPack) {
        if (FailureGuard.gaveUp()) {
            return false;
        }
        // Copied so that the missing-pack notice can be appended without touching the list that
        // forMods returned.
        List<NoticeShell.Notice> notices = new ArrayList<>(CompatNotices.forMods(found));
        if (missingPack) {
            // turnOn gives null when the pack is absent or already selected, so the notice may
            // carry no action.
            notices.add(CompatNotices.missingPack(turnOn(client)));
        }
        // When nothing is owed, no screen is opened, yet the result is still true.
        if (!notices.isEmpty()) {
            client.method_1507(new NoticeScreen(notices));
        }
        return true;
    }

    /**
     * @return the action that enables the Punchy pack, or null when the pack is absent or
     *         already enabled.
     */
    static Runnable turnOn(class_310 client) {
        class_3283 packs = client.method_1520();
        String id = CompatNotices.punchyPack(packs.method_29206());
        if (id == null || packs.method_29210().contains(id)) {
            return null;
        }
        // Re-read the selection when the action runs, since it may have changed since the
        // notice was built.
        return () -> {
            // A fresh copy is edited and then handed back whole, so the pack's own list is never
            // changed in place.
            List<String> selected = new ArrayList<>(packs.method_29210());
            if (!selected.contains(id)) {
                selected.add(id);
                packs.method_14447(selected);
                // Runs only after the new selection is set, and only when the id was really added.
                client.field_1690.method_49598(packs);
            }
        };
    }
}
