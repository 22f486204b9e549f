/*
 * Builds the tab list once from the registry, keeps one selected index and drives the selected
 * page's lifecycle, so that every page that was shown is hidden before another is shown, on
 * suspend and on dispose. The host calls frame() to draw through the shared Ui, input() for events
 * and tick() each game tick, and it watches closed() after requestClose(). Preferences are read on
 * every frame and tick. The last shown tab is written back on every selection and on finish().
 */
package punchy.client.menu.core.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import punchy.client.menu.api.MenuProvider;
import punchy.client.menu.api.MenuRegistry;
import punchy.client.menu.core.Gfx;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.Layout;
import punchy.client.menu.core.MenuHost;
import punchy.client.menu.core.Theme;

/**
 * The menu's window: a title bar with a close button, the tabs of every provider in the registry
 * down the left, the selected tab's page beside them. It is drawn by {@link #frame()} and takes
 * its input from {@link #input}: widgets first, then Escape closes, Page Up/Down and the digits
 * 1-9 pick a tab.
 */
public final class MenuShell {

    /** The smallest window, in menu pixels, the zoom keeps room for. */
    static final int MIN_WIDTH = 320;
    static final int MIN_HEIGHT = 200;
    /** The largest window. */
    static final int MAX_WIDTH = 560;
    static final int MAX_HEIGHT = 340;
    /**
     * Tab buttons are stacked every TAB_HEIGHT + 2 pixels, so the tenth tab starts 180 pixels
     * below the first.
     */
    static final int TAB_WIDTH = 92;
    static final int TAB_HEIGHT = 18;
    /** How far a newly shown page slides in, and for how long. */
    static final int SLIDE = 8;
    static final float SLIDE_SECONDS = 0.15f;

    private final MenuHost host;
    private final ShellPrefs prefs;
    private final Ui ui;
    private final ShellExtension extension;
    private final List<MenuProvider.Tab> tabs = new ArrayList<>();

    /**
     * Holds -1 while there are no tabs. Otherwise it is always a valid index into tabs, because
     * select() rejects indices past the end.
     */
    private int selected = -1;
    /**
     * The toolkit time of the last selection, which is where the page's slide-in starts.
     */
    private float shownAt;
    /**
     * The size preference the zoom was last fitted to; tick() refits as soon as the preference
     * stops returning it.
     */
    private Layout.Size fitted;
    /**
     * These three flags guard their transitions, so pages get each hidden() and shown() only once
     * per transition and dispose() runs its work once.
     */
    private boolean suspended;
    private boolean closed;
    private boolean disposed;

    public MenuShell(MenuHost host, Gfx gfx, ShellPrefs prefs, MenuRegistry registry,
            Function<Ui, ShellExtension> extensionFactory, String initialTab) {
        this.host = host;
        this.prefs = prefs;
        this.ui = new Ui(host, gfx);
        // Fitting happens before the extension factory runs, so the Ui it receives already has its
        // zoom and size.
        resize();
        // The extension registers its providers, so the tabs are read after it is built.
        this.extension = extensionFactory.apply(ui);
        // Tab ids are deduplicated across providers: the first tab with an id wins and later ones
        // are dropped, and the registry's order becomes the tab order.
        Set<String> ids = new HashSet<>();
        for (MenuProvider provider : registry.providers()) {
            for (MenuProvider.Tab tab : provider.tabs()) {
                if (ids.add(tab.id())) {
                    tabs.add(tab);
                }
            }
        }
        // The tab asked for, else the one shown last, else the first.
        int first = indexOf(initialTab);
        // Math.max turns an unknown or null last tab into 0. With no tabs at all, select(0) does
        // nothing and selected stays -1.
        select(first >= 0 ? first : Math.max(0, indexOf(prefs.lastTab())));
    }

    public Ui ui() {
        return ui;
    }

    private int indexOf(String tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id().equals(tabId)) {
                return i;
            }
        }
        return -1;
    }

    /** Shows the tab {@code tabId}; an unknown id changes nothing. */
    public void selectTab(String tabId) {
        int index = indexOf(tabId);
        if (index >= 0) {
            select(index);
        }
    }

    /** The id of the tab shown, or null when there are none. */
    public String selectedTab() {
        return selected < 0 ? null : tabs.get(selected).id();
    }

    private MenuProvider.Page page() {
        return selected < 0 ? null : tabs.get(selected).page();
    }

    private void select(int index) {
        // Reselecting the shown tab must not restart its slide or run shown() again. An index past
        // the end, such as Page Down on the last tab, is ignored.
        if (index == selected || index >= tabs.size()) {
            return;
        }
        // The old page is hidden before the index moves, because page() reads selected.
        if (page() != null) {
            page().hidden();
        }
        selected = index;
        shownAt = ui.seconds();
        MenuProvider.Tab tab = tabs.get(index);
        prefs.setLastTab(tab.id());
        ui.narrate(tab.title());
        tab.page().shown();
    }

    /** Another screen covers the window: it lets go of the pointer and its page. */
    public void suspend() {
        if (!suspended) {
            suspended = true;
            // Dropping the pointer, press and focus stops a press that began before the covering
            // screen from being released into a widget later.
            ui.reset();
            if (page() != null) {
                page().hidden();
            }
        }
    }

    public void resume() {
        if (suspended) {
            suspended = false;
            if (page() != null) {
                page().shown();
            }
        }
    }

    /** Fits the zoom and the window to the GUI's size and the size preference. */
    public void resize() {
        fitted = prefs.menuSize();
        ui.fit(fitted, MIN_WIDTH, MIN_HEIGHT);
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        // A suspended shell has already hidden its page, so the page is not hidden twice.
        if (!suspended && page() != null) {
            page().hidden();
        }
        extension.dispose();
    }

    public void tick() {
        if (suspended || closed) {
            return;
        }
        // This is polled each tick, so changing the size preference while the window is open
        // refits the zoom without reopening it.
        if (prefs.menuSize() != fitted) {
            resize();
        }
        extension.tick();
        if (page() != null) {
            page().tick();
        }
    }

    public boolean closed() {
        return closed;
    }

    /** Saves and closes; the screen leaves once {@link #closed()} says so. */
    public void requestClose() {
        if (!closed) {
            // finish() runs before closed is set and only on the first request, so pages are saved
            // once even if both Escape and the close button fire.
            finish();
            closed = true;
        }
    }

    /** Saves what the window and its pages hold. */
    public void finish() {
        if (selectedTab() != null) {
            prefs.setLastTab(selectedTab());
        }
        extension.finish();
    }

    /** True while the page wants the game behind left clear. */
    public boolean peeking() {
        return page() != null && page().peeking();
    }

    public int zoom() {
        return ui.zoom();
    }

    /** Draws the window. */
    public void frame() {
        // Sound and motion preferences are read again every frame, so a change made on a page
        // takes effect on the next frame.
        ui.setSounds(prefs.interfaceSounds());
        ui.setReducedMotion(switch (prefs.reduceMotion()) {
            case ON -> true;
            case OFF -> false;
            case AUTO -> host.distortionEffectsOff();
        });
        // The window keeps a 4-pixel margin on each side and centres itself. On a screen 400
        // pixels wide, w = min(560, 392) = 392 and x = 4; on one 800 pixels wide, w = 560 and x =
        // 120.
        int w = Math.min(MAX_WIDTH, ui.width() - 8);
        int h = Math.min(MAX_HEIGHT, ui.height() - 8);
        int x = (ui.width() - w) / 2;
        int y = (ui.height() - h) / 2;
        int bar = ui.titleBar();
        ui.begin();
        ui.window(x, y, w, h, host.tr("punchy.menu.title"));
        ui.button("shell.close", x + w - bar, y + 1, bar - 1, bar - 1, "x", this::requestClose);
        int top = y + bar + 4;
        for (int i = 0; i < tabs.size(); i++) {
            int index = i;
            ui.button("shell.tab." + tabs.get(i).id(), x + 4, top + i * (TAB_HEIGHT + 2), TAB_WIDTH, TAB_HEIGHT,
                    tabs.get(i).title(), i == selected, () -> select(index));
        }
        // The page area starts 10 pixels right of the tab column and keeps a 4-pixel inner margin,
        // with the 1-pixel divider at px - 3 between the two.
        int px = x + TAB_WIDTH + 10;
        int pw = x + w - 4 - px;
        int ph = y + h - 4 - top;
        ui.fill(px - 3, top, 1, ph, ui.border());
        if (page() == null) {
            ui.text(host.tr("punchy.menu.no_pages"), px, top, Theme.TEXT_DIM);
        } else {
            // Example: 0.075 s after a selection, t = 0.5 and the page is drawn round(8 × 0.5) = 4
            // pixels to the right. From 0.15 s on, or with reduced motion, it sits at 0.
            float t = (ui.seconds() - shownAt) / SLIDE_SECONDS;
            int slide = ui.reducedMotion() || t >= 1f ? 0 : Math.round(SLIDE * (1f - Math.max(0f, t)));
            // The clip also bounds the page's widgets, so controls that slide or scroll outside
            // the page area can't be reached by the pointer.
            ui.clip(px, top, pw, ph);
            ui.push(slide, 0);
            page().draw(ui, px, top, pw, ph);
            ui.pop();
            ui.unclip();
        }
        ui.end();
    }

    public void input(InputEvent event) {
        // Widgets get every event first, and only key events they leave unused reach the shortcuts
        // below. A focused text field takes plain keys and Escape itself, so typing a digit or
        // pressing Escape there neither switches tabs nor closes the window, while Page Up and
        // Page Down still pass through.
        if (suspended || closed || ui.input(event) || !(event instanceof InputEvent.Key key)) {
            return;
        }
        switch (key.code()) {
            case ESCAPE -> requestClose();
            case PAGE_UP -> select(Math.max(0, selected - 1));
            case PAGE_DOWN -> select(selected + 1);
            default -> {
                // This relies on DIGIT_1 to DIGIT_9 being declared consecutively in KeyCode. Digit
                // 5 gives offset 4 and selects the fifth tab. Keys declared before DIGIT_1 give a
                // negative offset and are skipped, select() ignores a digit past the tab count,
                // and a digit pressed with any modifier held does nothing.
                int digit = key.code().ordinal() - InputEvent.KeyCode.DIGIT_1.ordinal();
                if (digit >= 0 && digit < 9 && key.mods() == 0) {
                    select(digit);
                }
            }
        }
    }
}
