/*
 * Holds, under the instance lock, the tab providers, the fallbacks and the opener callback.
 * Insertion-ordered maps keep first-registration order, and putting an existing key into a
 * LinkedHashMap replaces its value without moving its slot. providers() builds a snapshot list
 * under the lock.
 */
package punchy.client.menu.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The providers whose tabs the menu shows, and the way to open the menu. A provider registered
 * again under the same id replaces the earlier one in its place, so a menu that is built anew on
 * every open registers its providers again without piling them up. A fallback provider is shown
 * only while no registered provider has its id.
 */
public final class MenuRegistry {

    /** Opens the menu over {@code parent} on the tab {@code tab} (null: the last one shown). */
    @FunctionalInterface
    public interface Opener {
        boolean open(Object parent, String tab);
    }

    private static final MenuRegistry GLOBAL = new MenuRegistry();

    private final Map<String, MenuProvider> providers = new LinkedHashMap<>();
    private final Map<String, MenuProvider> fallbacks = new LinkedHashMap<>();
    private Opener opener;

    /** The registry the game's menu reads. */
    public static MenuRegistry global() {
        return GLOBAL;
    }

    public synchronized void setOpener(Opener opener) {
        this.opener = opener;
    }

    /** Opens the menu through the opener; false when none is set or it could not open. */
    public boolean open(Object parent, String tab) {
        Opener current;
        synchronized (this) {
            // Only the read is locked; the opener runs outside the lock, so other threads can
            // register while the menu opens.
            current = opener;
        }
        return current != null && current.open(parent, tab);
    }

    public synchronized void register(MenuProvider provider) {
        providers.put(provider.id(), provider);
    }

    public synchronized void registerFallback(MenuProvider provider) {
        fallbacks.put(provider.id(), provider);
    }

    /** The registered providers in their order, then the fallbacks that none of them replaces. */
    public synchronized List<MenuProvider> providers() {
        // A new list on every call, so callers can iterate it while other threads register.
        List<MenuProvider> out = new ArrayList<>(providers.values());
        for (MenuProvider fallback : fallbacks.values()) {
            // Registered {a, b} with fallbacks {b, c} gives [a, b, c], where b is the registered
            // provider.
            if (!providers.containsKey(fallback.id())) {
                out.add(fallback);
            }
        }
        return out;
    }
}
