package punchy.client.menu.mc;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.slf4j.Logger;

import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.ui.NoticeShell;

/**
 * The warning card screen. It hosts a {@link NoticeShell} over the given notices, forwards input to it,
 * and closes itself once the shell is closed or has failed.
 */
public class NoticeScreen extends class_437 {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<NoticeShell.Notice> notices;

    private HostImpl host;
    private GfxImpl gfx;
    private NoticeShell shell;
    private boolean leaving;

    /**
     * NaN never equals anything, so the first pointer position is always sent, and so is the first
     * one after each reset.
     */
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;

    NoticeScreen(List<NoticeShell.Notice> notices) {
        super(class_2561.method_43470("Punchy"));
        // Copies the list so later changes to the caller's list do not reach the shell.
        // List.copyOf throws on a null list or a null element.
        this.notices = List.copyOf(notices);
    }

    @Override
    protected void method_25426() {
        // This can run more than once. An existing shell is kept, and nothing is rebuilt once the
        // screen is leaving.
        if (shell != null || leaving) {
            return;
        }
        try {
            host = new HostImpl(field_22787, null);
            gfx = new GfxImpl(field_22787);
            shell = new NoticeShell(host, gfx, notices);
            shell.ui().setNarrator(this::narrate);
        } catch (RuntimeException | LinkageError e) {
            failed("opening", e);
        }
    }

    @Override
    protected void method_48640() {
        if (shell == null) {
            return;
        }
        try {
            shell.resize();
            // A zoom change moves the card, so an unchanged raw position must still reach it.
            lastX = Float.NaN;
        } catch (RuntimeException | LinkageError e) {
            failed("resize", e);
        }
    }

    @Override
    public void method_25432() {
        // Either may be null if opening failed part way, so each is released on its own.
        if (gfx != null) {
            gfx.release();
        }

        if (shell != null) {
            shell.dispose();
        }
    }

    @Override
    public void method_25393() {
        if (shell == null || shell.closed()) {
            // The shell is gone or finished, so the screen closes.
            leave();
        }
    }

    // Escape is left to the shell rather than closing the screen directly.
    @Override
    public boolean method_25422() {
        return false;
    }

    private void leave() {
        // The flag makes the screen change happen once. It also stops a later init from building a
        // new shell.
        if (!leaving) {
            leaving = true;
            field_22787.method_1507(null);
        }
    }

    /**
     * The shell is disposed and cleared, which turns every handler into a no-op, and the next tick
     * sees the null shell and closes the screen.
     */
    private void failed(String where, Throwable e) {
        LOGGER.error("Punchy: the warning card failed while {}; it closes", where, e);
        if (shell != null) {
            shell.dispose();
        }
        shell = null;
    }

    /** Speaks the shell's narration when the narrator is active. */
    private void narrate(String text) {
        if (field_22787.method_44713().method_1791()) {
            field_22787.method_44713().method_19788(text);
        }

    }

    // No vanilla background is drawn behind the card.
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float partialTick) {
        if (shell == null) {
            return;
        }






        // end() is paired only with a begin() that returned, so a failed begin does not reach
        // end().
        boolean began = false;
        try {
            gfx.begin(ctx, shell.zoom());
            began = true;




            // The pointer is polled every frame so the card sees its position even without a move
            // event, for example after a zoom change. movePointer drops repeats.
            movePointer(field_22787.field_1729.method_68879(field_22787.method_22683()), field_22787.field_1729.method_68883(field_22787.method_22683()), 0);




            shell.frame();
        } catch (RuntimeException | LinkageError e) {
            failed("drawing", e);
        } finally {
            if (began) {
                gfx.end();
            }
        }
    }

    private void send(InputEvent event) {
        if (shell == null) {
            return;
        }
        try {
            shell.input(event);
        } catch (RuntimeException | LinkageError e) {
            failed("input", e);
        }
    }

    /**
     * GUI pixels to card pixels: the shell lays out in card pixels that are scaled by the card zoom,
     * so mouse coordinates are divided by that zoom.
     */
    private float cardX(double guiX) {
        // With zoom 2, a GUI x of 300 becomes card x 150.
        return (float) (guiX / shell.zoom());
    }

    private float cardY(double guiY) {
        return (float) (guiY / shell.zoom());
    }

    /** Sends a pointer move only when the card position actually changed. */
    private void movePointer(double guiX, double guiY, int mods) {
        float x = cardX(guiX);
        float y = cardY(guiY);

        // Exact float comparison. Only a position that is bit-for-bit unchanged is dropped.
        if (x == lastX && y == lastY) {
            return;
        }

        lastX = x;
        lastY = y;
        send(new InputEvent.MouseMove(x, y, mods));
    }

    @Override
    public void method_16014(double x, double y) {
        if (shell == null) {
            return;
        }
        movePointer(x, y, InputMap.mods(field_22787.method_74187(), field_22787.method_74188(), false));
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (shell == null) {
            return false;
        }
        // Moves the pointer first so the shell has the press position before the press arrives.
        movePointer(event.comp_4798(), event.comp_4799(), InputMap.mods(event));
        if (shell == null) {
            // The move failed and cleared the shell.
            return false;
        }
        send(new InputEvent.MouseDown(cardX(event.comp_4798()), cardY(event.comp_4799()), InputMap.button(event.method_74245()), InputMap.mods(event)));
        return true;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (shell == null) {
            return false;
        }
        send(new InputEvent.MouseUp(cardX(event.comp_4798()), cardY(event.comp_4799()), InputMap.button(event.method_74245()), InputMap.mods(event)));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (shell == null) {
            return false;
        }
        InputEvent.Key key = InputMap.key(event, false);
        // The current key is set only while this event is handled, and is cleared in finally even
        // if sending throws.
        host.setCurrentKey(event);
        try {
            send(key);
        } finally {
            host.setCurrentKey(null);
        }
        // Keys that map to OTHER report unhandled, so they fall through to the screen's normal
        // handling.
        return key.code() != InputEvent.KeyCode.OTHER;
    }
}
