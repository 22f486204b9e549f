/*
 * Sets the contract between tab sources and the menu shell. A provider supplies an id and ordered
 * tabs, and each tab pairs an id and a title with a Page. The shell draws that page every frame
 * and tells it of selection, hiding and ticks. The hooks default to no-ops, so a page needs to
 * implement only draw.
 */
package punchy.client.menu.api;

import java.util.List;

import punchy.client.menu.core.ui.Ui;

/**
 * A source of the menu's tabs. The shell lists the tabs of every provider in the
 * {@link MenuRegistry}, in order; the first tab with a given id wins.
 */
public interface MenuProvider {

    /** The provider's id; registering another provider with this id replaces this one. */
    String id();

    /** The tabs, in the order the shell lists them. */
    List<Tab> tabs();

    /** One tab: its id (kept as the last tab shown), its title as shown, and its page. */
    record Tab(String id, String title, Page page) {
    }

    /**
     * A tab's page. It draws itself each frame with the shell's {@link Ui}; the widgets it draws
     * are what the pointer and keys reach, and their actions run from the shell's input.
     */
    interface Page {

        /** Draws the page into the area {@code x, y, width, height} (menu pixels). */
        void draw(Ui ui, int x, int y, int width, int height);

        /** Called when the page is selected. */
        default void shown() {
        }

        /** Called when another page is selected, the window is suspended or disposed. */
        default void hidden() {
        }

        /** Called on each game tick while the page is selected. */
        default void tick() {
        }

        /** True while the page wants the game behind the window left clear (no darkened background). */
        default boolean peeking() {
            // By default the background stays darkened behind the window.
            return false;
        }
    }
}
