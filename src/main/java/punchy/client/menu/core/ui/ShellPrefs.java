/*
 * Supplies the settings a menu shell reads on each frame and tick, and keeps the id of the tab
 * last shown so that the next window can open on it.
 */
package punchy.client.menu.core.ui;

import punchy.client.menu.core.Layout;

/** The window's preferences, as the shell reads and keeps them. */
public interface ShellPrefs {

    /** Whether to reduce motion; {@code AUTO} follows the game's distortion effects setting. */
    enum Motion { ON, OFF, AUTO }

    Layout.Size menuSize();

    Motion reduceMotion();

    boolean interfaceSounds();

    boolean pauseWhileOpen();

    /** The tab shown last, or null. */
    String lastTab();

    void setLastTab(String tabId);
}
