package punchy.client.menu.mc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import punchy.client.menu.punchy.CatalogEntry;
import punchy.platform.Services;

/**
 * Every item in the game, for the per-item settings, read from the live
 * item registry.
 */
final class ItemCatalog {

    private ItemCatalog() {
    }

    /** Every registered item except the air item, sorted for reading. */
    static List<CatalogEntry> entries() {
        List<CatalogEntry> out = new ArrayList<>();
        for (class_1792 item : class_7923.field_41178) {
            if (item == class_1802.field_8162) {
                continue;
            }
            class_2960 key = class_7923.field_41178.method_10221(item);
            String name = item.method_7854().method_7964().getString();
            // The registry id is the stable key. The name and mod name are for display and sorting
            // only.
            out.add(new CatalogEntry(key.toString(), name, modName(key.method_12836()), null));
        }
        // Names are compared in lower case under Locale.ROOT, so the order does not depend on the
        // user's locale. Equal names fall back to id order, which keeps the result deterministic.
        out.sort(Comparator.comparing((CatalogEntry e) -> e.name().toLowerCase(Locale.ROOT))
                .thenComparing(CatalogEntry::id));
        return out;
    }

    /**
     * The mod a namespace belongs to, or null when the platform has no name for
     * it or the name would only repeat the namespace.
     */
    private static String modName(String namespace) {
        String name = Services.PLATFORM.getModDisplayName(namespace);
        // For example, a namespace "foo" whose display name is also "foo" gives null.
        return name != null && !name.isBlank() && !name.equals(namespace) ? name : null;
    }
}
