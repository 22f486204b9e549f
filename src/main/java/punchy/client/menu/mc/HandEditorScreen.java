package punchy.client.menu.mc;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.slf4j.Logger;

import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.ui.HandEditorModel;
import punchy.client.menu.core.ui.HandEditorShell;

/**
 * The vanilla screen hosting the Hand Editor: mounts a {@link HandEditorShell} on the
 * editor's {@link HandEditorModel}, forwards input to it converted to menu pixels, and
 * returns to {@code parent} when the shell closes or fails.
 */
public class HandEditorScreen extends class_437 {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The editor screen currently shown, if any. */
    private static HandEditorScreen shown;

    private final class_437 parent;
    private final HandEditorModel model;
    private final Set<Integer> held = new HashSet<>();
    private HostImpl host;
    private GfxImpl gfx;
    private HandEditorShell shell;
    /** Set by the first exit so the parent screen is opened only once. */
    private boolean leaving;
    /** Last pointer position sent to the shell, so unchanged positions aren't sent again. */
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;

    protected HandEditorScreen(class_437 parent, HandEditorModel model) {
        super(class_2561.method_43471("punchy.hand_editor.title"));
        this.parent = parent;
        this.model = model;
    }

    /** Whether a Hand Editor screen is currently shown. */
    public static boolean editorShown() {
        return shown != null;
    }

    @Override
    protected void method_25426() {
        shown = this;
        // The shell is built once; a re-init keeps it.
        if (shell != null || leaving) {
            return;
        }
        try {
            host = new HostImpl(field_22787, null);
            gfx = new GfxImpl(field_22787);
            shell = new HandEditorShell(host, gfx, model);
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
            // Force the next pointer position through after the layout changed.
            lastX = Float.NaN;
        } catch (RuntimeException | LinkageError e) {
            failed("resize", e);
        }
    }

    @Override
    public void method_25432() {
        if (shown == this) {
            shown = null;
        }
        if (gfx != null) {
            gfx.release();
        }
    }

    @Override
    public void method_25393() {
        // A null shell means opening or a later step failed. The next tick returns to the parent.
        if (shell == null) {
            leave();
            return;
        }
        try {
            shell.tick();
        } catch (RuntimeException | LinkageError e) {
            failed("tick", e);
        }
        // Checked again because tick may have failed or closed the shell.
        if (shell == null || shell.closed()) {
            leave();
        }
    }

    @Override
    public void method_25419() {
        // Let the shell decide how to close while it is alive.
        if (shell != null) {
            // The actual exit happens on the next tick once closed() reports true.
            shell.requestClose();
        } else {
            leave();
        }
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void leave() {
        if (!leaving) {
            // Set before the parent opens, so anything that calls leave again while the switch
            // runs does not open it twice.
            leaving = true;
            field_22787.method_1507(parent);
        }
    }

    /** Log the failure and drop the shell; the screen then closes on its next tick. */
    private void failed(String where, Throwable e) {
        LOGGER.error("Punchy: the Hand Editor failed while {}; it closes", where, e);
        // With the shell gone, input is ignored and the next tick leaves.
        shell = null;
    }

    private void narrate(String text) {
        if (field_22787.method_44713().method_1791()) {
            field_22787.method_44713().method_19788(text);
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Deliberately empty: the menu draws its own backdrop.
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (shell == null) {
            return;
        }
        // end() runs only when begin() completed; otherwise there is no pose to pop.
        boolean begun = false;
        try {
            gfx.begin(graphics, shell.zoom());
            begun = true;
            // Feed the current cursor position every frame; movePointer skips unchanged ones.
            movePointer(field_22787.field_1729.method_68879(field_22787.method_22683()),
                    field_22787.field_1729.method_68883(field_22787.method_22683()), 0);
            shell.frame();
        } catch (RuntimeException | LinkageError e) {
            failed("drawing", e);
        } finally {
            if (begun) {
                gfx.end();
            }
        }
    }

    // ── Input: converted to menu pixels and forwarded to the shell. ──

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

    /** GUI pixel to menu pixel at the shell's zoom. */
    private float menuX(double guiX) {
        return (float) (guiX / shell.zoom());
    }

    private float menuY(double guiY) {
        return (float) (guiY / shell.zoom());
    }

    /** Send a move to the shell, unless the menu point is the same as the last one sent. */
    private void movePointer(double guiX, double guiY, int mods) {
        float x = menuX(guiX);
        float y = menuY(guiY);
        if (x == lastX && y == lastY) {
            return;
        }
        lastX = x;
        lastY = y;
        send(new InputEvent.MouseMove(x, y, mods));
    }

    private int pointerMods() {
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
        // Move to the press position first so the shell sees the press where it happened.
        movePointer(event.comp_4798(), event.comp_4799(), InputMap.mods(event));
        // The press is sent at the same position that movePointer just sent.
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
    public boolean method_25403(class_11909 event, double dx, double dy) {
        if (shell == null) {
            return false;
        }
        // Drags are forwarded as absolute moves; the deltas are not used.
        lastX = menuX(event.comp_4798());
        lastY = menuY(event.comp_4799());
        send(new InputEvent.MouseMove(lastX, lastY, InputMap.mods(event)));
        return true;
    }

    @Override
    public boolean method_25401(double x, double y, double scrollX, double scrollY) {
        if (shell == null) {
            return false;
        }
        send(new InputEvent.Scroll(menuX(x), menuY(y), scrollX, scrollY, pointerMods()));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (shell == null) {
            return false;
        }
        // A key already in held is a repeat. The key-release handler removes it. This is tracked
        // before the paste check, so a held paste key counts too.
        boolean repeat = !held.add(event.comp_4795());
        // Paste is sent as its own event carrying the clipboard text.
        if (event.method_74243()) {
            send(new InputEvent.Paste(field_22787.field_1774.method_1460()));
            return true;
        }
        InputEvent.Key key = InputMap.key(event, repeat);
        // The host sees the platform key event only while it is being delivered.
        host.setCurrentKey(event);
        try {
            send(key);
        } finally {
            host.setCurrentKey(null);
        }
        // Unmapped keys are left unconsumed so their vanilla meaning still applies.
        return key.code() != InputEvent.KeyCode.OTHER;
    }

    @Override
    public boolean method_16803(class_11908 event) {
        held.remove(event.comp_4795());
        // Always unconsumed, so vanilla still sees the release.
        return false;
    }

    @Override
    public boolean method_25400(class_11905 event) {
        if (shell == null) {
            return false;
        }
        // Characters carry no modifiers.
        send(new InputEvent.Char(event.comp_4793(), 0));
        return true;
    }
}
