/*
 * Checks a fixed table of conflicting mod ids against the loader through Services.PLATFORM and
 * returns those it reports loaded. The table's order is the result's order. Nothing is cached, so
 * each call asks the loader again.
 */
package punchy.client.fixes;

import java.util.ArrayList;
import java.util.List;

import punchy.platform.Services;

/** Finds, through the mod loader, the loaded mods that conflict with the mod's first-person arms. */
public final class CompatScan {

    /**
     * One conflicting mod: its id, its name and the key of its notice text
     * ({@code punchy.compatibility_warning.<key>}).
     */
    public record Found(String modId, String name, String key) {
    }

    /** The mods that also take over the first-person arms or held items. */
    private static final List<Found> CONFLICTS = List.of(
            new Found("holdmyitems", "Hold My Items", "hmi"),
            new Found("locomotion", "Locomotion", "locomotion"));

    private CompatScan() {
    }

    /** The conflicting mods the loader has loaded, in a fixed order. */
    public static List<Found> scan() {
        // A new list on every call, which callers may keep or change; it is empty when no listed
        // mod is loaded.
        List<Found> found = new ArrayList<>();
        for (Found mod : CONFLICTS) {
            if (Services.PLATFORM.isModLoaded(mod.modId())) {
                found.add(mod);
            }
        }
        return found;
    }
}
