package punchy.client.menu.mc;

import com.mojang.logging.LogUtils;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.slf4j.Logger;

import punchy.client.config.PunchyConfigScreen;
import punchy.client.menu.api.MenuLog;
import punchy.client.menu.api.MenuRegistry;

/**
 * Connects the menu to the running game: routes the menu's log to the game
 * log and lets the registry open the menu screen.
 */
public final class MenuBoot {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read and written only inside the synchronized install(), so the class lock guards it.
     */
    private static boolean installed;

    private MenuBoot() {
    }

    /** Wires the menu to the running game. Safe to call more than once. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        // Both branches log at warn. The split only avoids passing a null throwable.
        MenuLog.setSink((message, error) -> {
            if (error == null) {
                LOGGER.warn(message);
            } else {
                LOGGER.warn(message, error);
            }
        });
        MenuRegistry.global().setOpener(MenuBoot::open);
    }

    private static boolean open(Object parent, String tab) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) {
            return false;
        }
        // A parent that is not a class_437 is replaced by field_1755.
        MenuScreen screen = new PunchyConfigScreen(parent instanceof class_437 s ? s : minecraft.field_1755);
        if (tab != null) {
            // The tab is set before showsTab, so the shell is built on that tab.
            screen.openOn(tab);
            // A request the window cannot show leaves the player where they are.
            if (!screen.showsTab(minecraft, tab)) {
                // showsTab has already disposed the window, so this discarded screen holds
                // nothing.
                return false;
            }
        }
        minecraft.method_1507(screen);
        return true;
    }
}
