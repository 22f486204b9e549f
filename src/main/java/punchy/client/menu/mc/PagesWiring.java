/*
 * Provides two process-wide services from static state: one preference object loaded on first use,
 * and a builder that makes a menu over that same preference object. prefs() fills menuPrefs and
 * shellPrefs together under a lock. extension() calls prefs() first so that menuPrefs is set
 * before the menu is built. It then registers the menu's provider and fallbacks in the global
 * registry and returns the menu wrapped as the shell's page layer.
 */
package punchy.client.menu.mc;

import punchy.client.menu.api.MenuProvider;
import punchy.client.menu.api.MenuRegistry;
import punchy.client.menu.core.Layout;
import punchy.client.menu.core.MenuHost;
import punchy.client.menu.core.ui.ShellExtension;
import punchy.client.menu.core.ui.ShellPrefs;
import punchy.client.menu.core.ui.Ui;
import punchy.client.menu.punchy.MenuPrefs;
import punchy.client.menu.punchy.PunchyBackend;
import punchy.client.menu.punchy.PunchyExtension;
import punchy.client.menu.punchy.PunchyMenu;
import punchy.client.menu.punchy.PunchyStatics;

/**
 * The page layer's two services: preferences, and the menu.
 */
final class PagesWiring {
    /**
     * One era and one backend serve every menu built here. The backend also supplies the directory
     * the preferences load from.
     */
    private static final PunchyEraImpl ERA = new PunchyEraImpl();
    private static final PunchyBackend BACKEND = new PunchyStatics();

    private static MenuPrefs menuPrefs;
    private static ShellPrefs shellPrefs;

    private PagesWiring() {
    }

    /**
     * Loads the menu preferences once and exposes them to the shell through {@link ShellPrefs}; both
     * views share the same loaded instance.
     */
    static synchronized ShellPrefs prefs() {
        // shellPrefs doubles as the load-once flag. menuPrefs is assigned in the same branch, so
        // the two fields are either both null or both set. The lock stops two first callers from
        // loading the file twice.
        if (shellPrefs == null) {
            menuPrefs = MenuPrefs.load(BACKEND.configDirectory().resolve("menu_prefs.json"));
            shellPrefs = new PrefsAdapter(menuPrefs);
        }
        return shellPrefs;
    }

    /** Builds the menu, registers its providers and returns it as the shell's page layer. */
    static ShellExtension extension(Ui ui, MenuHost host) {
        // Called only so that menuPrefs is loaded before the next line passes it on; the returned
        // value is not needed here.
        prefs();
        PunchyMenu menu = new PunchyMenu(host, ui, BACKEND, ERA, menuPrefs);
        MenuRegistry registry = MenuRegistry.global();
        registry.register(menu.provider());

        // Each call to extension registers the new menu's provider and then every fallback it
        // lists.
        for (MenuProvider fallback : menu.fallbackProviders()) {
            registry.registerFallback(fallback);
        }

        return new PunchyExtension(menu);
    }

    /** Maps the menu's preference values onto the shell's own enums. */
    private static final class PrefsAdapter implements ShellPrefs {
        private final MenuPrefs prefs;

        PrefsAdapter(MenuPrefs prefs) {
            this.prefs = prefs;
        }

        @Override
        public Layout.Size menuSize() {
            // The switch has no default, so every MenuPrefs size value needs a matching case here,
            // and the same holds for the motion switch below.
            return switch (prefs.menuSize()) {
                case SMALLER -> Layout.Size.SMALLER;
                case LARGER -> Layout.Size.LARGER;
                case AUTO -> Layout.Size.AUTO;
            };
        }

        @Override
        public Motion reduceMotion() {
            return switch (prefs.reduceMotion()) {
                case ON -> Motion.ON;
                case OFF -> Motion.OFF;
                case AUTO -> Motion.AUTO;
            };
        }

        @Override
        public boolean interfaceSounds() {
            return prefs.interfaceSounds();
        }

        @Override
        public boolean pauseWhileOpen() {
            return prefs.pauseWhileOpen();
        }

        @Override
        public String lastTab() {
            return prefs.lastTab();
        }

        @Override
        public void setLastTab(String tabId) {
            // Writes into the shared MenuPrefs instance, so menus reading menuPrefs directly see
            // the new tab too.
            prefs.setLastTab(tabId);
        }
    }
}
