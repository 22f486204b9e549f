package punchy.client.menu.mc;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.slf4j.Logger;

import punchy.client.config.LegacyConfigScreen;
import punchy.client.menu.api.MenuRegistry;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.ui.FailureGuard;
import punchy.client.menu.core.ui.MenuShell;

/**
 * Shows the Punchy menu window inside Minecraft.
 *
 * Every frame is drawn by the menu shell, and every key and click reaches it
 * as a neutral input event.
 */
public class MenuScreen extends class_437 {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The screen to return to. */
    private final class_437 parent;

    /** The keys currently down, to tell a repeat from a fresh press. */
    private final Set<Integer> held = new HashSet<>();

    /** The tab asked for before the window is built. */
    private String initialTab;

    private HostImpl host;
    private GfxImpl gfx;
    private MenuShell shell;

    /** Counts this screen's failures until it gives up on the window. */
    private final FailureGuard failures = new FailureGuard();
    /** Set when the legacy menu should take over on the next tick. */
    private boolean swapPending;
    /** True while a child screen is covering this one, so there is nothing to draw or type. */
    private boolean coveredByChild;
    /** True once this screen has handed over to another. */
    private boolean leaving;
    /** Where the pointer last was, in menu coordinates. */
    private float lastX;
    private float lastY;

    protected MenuScreen(class_437 parent) {
        super(class_2561.method_43470("Punchy"));
        this.parent = parent;
        // Every route that creates a menu screen gets the log sink and opener wired here. After
        // the first call, install() returns at once.
        MenuBoot.install();
        // NaN never equals any float, so the first movePointer always sends a move.
        lastX = lastY = Float.NaN;
    }

    /** Names the tab to open on, before or after the screen exists. */
    public void openOn(String tabId) {
        initialTab = tabId;
        // Before the build, the tab is only remembered; it is passed to the MenuShell constructor.
        if (shell != null) {
            shell.selectTab(tabId);
        }
    }

    /** What was open before this. */
    class_437 parentScreen() {
        return parent;
    }

    /** The window, for opening on a tab or reading where the menu is. */
    public MenuShell shell() {
        return shell;
    }

    /** A screen opened over this one takes the keyboard and mouse with it. */
    void coveredByChild() {
        coveredByChild = true;
        if (shell != null) {
            shell.suspend();
        }
    }

    @Override
    protected void method_25426() {
        build(field_22787);
    }

    /**
     * Builds the window once. It can fail on bad code or a missing resource, so a
     * broken window hands over to the legacy menu instead of breaking the game.
     *
     * @return whether the window is there to use.
     */
    boolean build(class_310 game) {
        // The window is built once. Repeated calls reuse the existing shell.
        if (shell != null) {
            return true;
        }
        // After a failure the build is not retried; the next tick swaps to the legacy menu.
        if (swapPending) {
            return false;
        }
        try {
            // Once the guard has given up, or the classic menu is asked for,
            // the legacy menu takes over.
            if (FailureGuard.gaveUp() || classic()) {
                swapPending = true;
                return false;
            }
            host = new HostImpl(game, this);
            gfx = new GfxImpl(game);
            shell = new MenuShell(host, gfx, PagesWiring.prefs(), MenuRegistry.global(),
                ui -> PagesWiring.extension(ui, host), initialTab);
            shell.ui().setNarrator(this::narrate);
            return true;
        } catch (RuntimeException | LinkageError error) {
            LOGGER.error("Punchy menu: the window could not be built", error);
            // Release whatever part of the window was already built.
            disposeWindow();
            // The give-up is read through a static call, so later screens also go straight to the
            // legacy menu.
            FailureGuard.giveUp();
            swapPending = true;
            return false;
        }
    }

    /**
     * Whether the window can show {@code tabId}. A window that would show
     * something else is disposed instead.
     */
    boolean showsTab(class_310 game, String tabId) {
        if (!build(game)) {
            return false;
        }
        if (tabId.equals(shell.selectedTab())) {
            return true;
        }
        // The window is disposed so that a screen which is never shown holds nothing. A later
        // build creates a fresh one, because shell is null.
        disposeWindow();
        return false;
    }

    /** Whether the system property punchy.menu asks for the classic menu. */
    private static boolean classic() {
        // Any letter case of "classic" matches. An unset property is null and gives false.
        return "classic".equalsIgnoreCase(System.getProperty("punchy.menu"));
    }

    @Override
    protected void method_48640() {
        if (shell == null) {
            return;
        }
        try {
            if (coveredByChild) {
                // The screen that covered this one is gone: wake the window again.
                coveredByChild = false;
                shell.resume();
            }
            shell.resize();
            // Resetting to NaN makes the next movePointer report the pointer again, because a new
            // zoom can change its menu position.
            lastX = Float.NaN;
        } catch (RuntimeException | LinkageError error) {
            failed("resize", error);
        }
    }

    @Override
    public void method_25432() {
        // Keys held now will not be released to this screen.
        held.clear();
        if (shell != null && coveredByChild && !leaving) {
            // Another screen covers this one: only suspend the window so it can
            // resume when this screen comes back.
            cleanup("suspending the window", shell::suspend);
            if (gfx != null) {
                cleanup("releasing the preview", gfx::release);
            }
        } else {
            // A screen that was not covered, or is leaving, is going away for good, so the window
            // is disposed.
            disposeWindow();
        }
    }

    /**
     * Disposes the window and releases the preview. Each step runs even when
     * another one fails.
     */
    private void disposeWindow() {
        // shell is cleared before dispose runs. Even if dispose throws, the other handlers see no
        // shell and return early.
        MenuShell previous = shell;
        shell = null;
        if (previous != null) {
            cleanup("disposing the window", previous::dispose);
        }
        if (gfx != null) {
            cleanup("releasing the preview", gfx::release);
        }
        gfx = null;
        host = null;
    }

    /** Runs one cleanup step, logging a failure instead of throwing it. */
    private static void cleanup(String what, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError error) {
            LOGGER.error("Punchy menu: {} failed", what, error);
        }
    }

    @Override
    public void method_25393() {
        // The swap is deferred to tick: drawing and input failures only set swapPending and stop
        // using the window.
        if (swapPending) {
            swapToLegacy();
            return;
        }
        if (shell == null) {
            return;
        }
        try {
            shell.tick();
            // The menu was closed from inside.
            if (shell.closed()) {
                leave();
            }
        } catch (RuntimeException | LinkageError error) {
            failed("tick", error);
        }
    }

    @Override
    public void method_25419() {
        // The shell decides how to close; its failures go through the retry path.
        if (shell != null) {
            try {
                shell.requestClose();
            } catch (RuntimeException | LinkageError error) {
                failed("closing", error);
            }
        } else {
            // Without a window, closing goes straight back to the parent.
            leave();
        }
    }

    @Override
    public boolean method_25422() {
        // Escape is handled by the menu itself.
        return false;
    }

    @Override
    public boolean method_25421() {
        try {
            return PagesWiring.prefs().pauseWhileOpen();
        } catch (RuntimeException | LinkageError error) {
            // If the prefs cannot be read, the game pauses while the menu is open.
            return true;
        }
    }

    private void leave() {
        // leave and swapToLegacy share this flag, so only the first of them replaces the screen.
        if (leaving) {
            return;
        }
        leaving = true;
        field_22787.method_1507(parent);
    }

    /**
     * A window step crashed. Saves once before giving up, and swaps to the
     * legacy menu only after the last retry.
     */
    private void failed(String where, Throwable error) {
        boolean giveUp = failures.failed(() -> {
            if (shell != null) {
                // The save step logs and swallows its own failure, so it cannot hide the original
                // error.
                cleanup("saving before fallback", shell::finish);
            }
        });
        LOGGER.error("Punchy menu: {} failed ({} of {})", where, failures.failures(),
            FailureGuard.LIMIT, error);
        if (giveUp) {
            // The screen stays in place until the next tick performs the swap.
            swapPending = true;
        }
    }

    /** Replaces this screen with the legacy menu. */
    private void swapToLegacy() {
        if (leaving) {
            return;
        }
        leaving = true;
        swapPending = false;
        LOGGER.warn("Punchy menu: opening the previous menu instead");
        field_22787.method_1507(new LegacyConfigScreen(parent));
    }

    /** Reads menu text aloud when the narrator is on. */
    private void narrate(String message) {
        if (field_22787.method_44713().method_1791()) {
            field_22787.method_44713().method_19788(message);
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partial) {
        // The default background is drawn unless the shell is peeking.
        if (shell == null || !shell.peeking()) {
            super.method_25420(graphics, mouseX, mouseY, partial);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partial) {
        if (shell == null || swapPending) {
            return;
        }
        boolean began = false;
        try {
            gfx.begin(graphics, shell.zoom());
            began = true;
            // The pointer is re-read every frame, so a move is reported even without a mouse
            // event. Modifiers are sent as 0 here.
            movePointer(field_22787.field_1729.method_68879(field_22787.method_22683()),
                field_22787.field_1729.method_68883(field_22787.method_22683()), 0);
            shell.frame();
        } catch (RuntimeException | LinkageError error) {
            failed("drawing", error);
        } finally {
            // Only what we began is ended, which is what makes this safe to put in a
            // finally block: if begin() threw, end() is skipped instead of closing a
            // frame that was never opened.
            if (began) {
                try {
                    gfx.end();
                } catch (RuntimeException | LinkageError error) {
                    failed("finishing the frame", error);
                }
            }
        }
    }

    private void send(InputEvent event) {
        if (shell == null || swapPending) {
            return;
        }
        try {
            shell.input(event);
        } catch (RuntimeException | LinkageError error) {
            failed("input", error);
        }
    }

    /** Converts gui coordinates into menu coordinates by dividing out the menu's zoom. */
    private float menuX(double x) {
        // Example: gui x 300 at zoom 1.5 gives menu x 200.
        return (float) (x / shell.zoom());
    }

    private float menuY(double y) {
        return (float) (y / shell.zoom());
    }

    /**
     * Reports where the pointer is, but only when it has moved. Also called
     * before each press, so the pointer position is current when it lands.
     */
    private void movePointer(double guiX, double guiY, int mods) {
        float x = menuX(guiX);
        float y = menuY(guiY);
        // An exact float comparison, so any change at all is reported, and NaN always counts as
        // moved.
        if (x != lastX || y != lastY) {
            lastX = x;
            lastY = y;
            send(new InputEvent.MouseMove(x, y, mods));
        }
    }

    /** The held modifiers, re-read where no event carries them. */
    private int pointerMods() {
        // Alt is always reported as not held here.
        return InputMap.mods(field_22787.method_74187(), field_22787.method_74188(), false);
    }

    @Override
    public void method_16014(double x, double y) {
        if (shell != null) {
            movePointer(x, y, pointerMods());
        }
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (shell == null) {
            return false;
        }
        movePointer(event.comp_4798(), event.comp_4799(), InputMap.mods(event));
        send(new InputEvent.MouseDown(menuX(event.comp_4798()), menuY(event.comp_4799()),
                InputMap.button(event.method_74245()), InputMap.mods(event)));
        return true;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (shell == null) {
            return false;
        }
        send(new InputEvent.MouseUp(menuX(event.comp_4798()), menuY(event.comp_4799()),
                InputMap.button(event.method_74245()), InputMap.mods(event)));
        return true;
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        if (shell == null) {
            return false;
        }
        // A drag always sends a move, even to an unchanged position, and records that position for
        // the next movePointer.
        lastX = menuX(event.comp_4798());
        lastY = menuY(event.comp_4799());
        send(new InputEvent.MouseMove(lastX, lastY, InputMap.mods(event)));
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (shell == null) {
            return false;
        }
        send(new InputEvent.Scroll(menuX(mouseX), menuY(mouseY), scrollX, scrollY, pointerMods()));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (shell == null) {
            return false;
        }
        // Set.add returns false when the key is already down, which marks this event as a repeat.
        // The release handler removes the key again.
        boolean repeating = !held.add(event.comp_4795());
        // The clipboard is read only on a paste shortcut.
        if (event.method_74243()) {
            send(new InputEvent.Paste(field_22787.field_1774.method_1460()));
            return true;
        }
        // The raw event stays available to keyMatches while the key is handled.
        InputEvent.Key key = InputMap.key(event, repeating);
        host.setCurrentKey(event);
        try {
            send(key);
        } finally {
            host.setCurrentKey(null);
        }
        return key.code() != InputEvent.KeyCode.OTHER || isMenuKey(key);
    }

    /**
     * True for a key bound to open one of the Punchy menus. A key with no
     * binding never matches.
     */
    private boolean isOriginalMenuKey(InputEvent.Key key) {
        return host.keyMatches("key.punchy.open_main_menu", key)
                || host.keyMatches("key.punchy_3rd_person.camera_editor", key)
                || host.keyMatches("key.punchy_studio.open", key);
    }

    @Override
    public boolean method_16803(class_11908 event) {
        // Returning false leaves the release unclaimed.
        held.remove(event.comp_4795());
        return false;
    }

    @Override
    public boolean method_25400(class_11905 event) {
        if (shell == null) {
            return false;
        }
        // Typed characters carry no modifiers.
        send(new InputEvent.Char(event.comp_4793(), 0));
        return true;
    }

    private boolean isMenuKey(InputEvent.Key key) {
        return isOriginalMenuKey(key)
                || host != null && host.keyMatches("key.punchy_moves.camera_editor", key);
    }
}
