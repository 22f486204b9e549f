/*
 * Opens the shared menu by passing the parent screen to MenuScreen, and adds no behaviour of its
 * own.
 */
package punchy.client.config;

import net.minecraft.class_437;

import punchy.client.menu.mc.MenuScreen;

/** The Punchy menu as the game opens it: the menu key, the registry's opener, other mods' config buttons. */
public class PunchyConfigScreen extends MenuScreen {

    public PunchyConfigScreen(class_437 parent) {
        super(parent);
    }
}
