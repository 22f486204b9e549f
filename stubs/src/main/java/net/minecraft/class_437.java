package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's screen (Screen): a title, its size in GUI pixels, its widgets, and the
 * input the client hands it while it is open. By default it draws its widgets, closes on Escape
 * and passes the pointer and keys to the widget under the pointer or in focus.
 */
public class class_437 implements class_364 {

    /** title */
    protected final class_2561 field_22785;
    /** minecraft */
    protected class_310 field_22787;
    /** font */
    protected class_327 field_22793;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;

    private final List<class_339> widgets = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;
    private boolean initialized;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** getTitle */
    public class_2561 method_25440() {
        return this.field_22785;
    }

    /**
     * init(Minecraft, width, height): called each time the screen is shown; the first time it
     * builds the screen, later it lays it out again.
     */
    public final void method_25423(class_310 minecraft, int width, int height) {
        this.field_22787 = minecraft;
        this.field_22793 = minecraft.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        if (this.initialized) {
            method_48640();
        } else {
            method_25426();
        }
        // Unlike the game's screen, init here neither sets the initial focus nor narrates the
        // screen.
        this.initialized = true;
    }

    /** init: builds the screen's widgets. */
    protected void method_25426() {
    }

    /** repositionElements */
    protected void method_48640() {
        method_41843();
    }

    /** rebuildWidgets */
    protected void method_41843() {
        this.widgets.clear();
        this.focused = null;
        method_25426();
    }

    /** addRenderableWidget */
    protected <T extends class_339> T method_37063(T widget) {
        this.widgets.add(widget);
        return widget;
    }

    /** children */
    public List<? extends class_364> method_25396() {
        return this.widgets;
    }

    /** getNarrationMessage: what the narrator says of the screen, by default its title. */
    public class_2561 method_25435() {
        return this.field_22785;
    }

    /** triggerImmediateNarration: the narrator, when it is on, says the screen's narration now. */
    protected void method_37064(boolean onlyChanged) {
        // onlyChanged is ignored, so the title is said every time; the game narrates the screen's
        // widgets as well and can skip unchanged parts.
        if (this.field_22787.method_44713().method_1791()) {
            this.field_22787.method_44713().method_19788(method_25435().getString());
        }
    }

    /** removed: the screen is no longer shown. */
    public void method_25432() {
    }

    /** tick */
    public void method_25393() {
    }

    /** onClose: back to the game. */
    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    /** isPauseScreen */
    public boolean method_25421() {
        return true;
    }

    /** renderBackground: darkens the game behind the screen. */
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0x80101010);
    }

    /** render: the widgets. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        for (class_339 widget : this.widgets) {
            widget.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        for (class_339 widget : this.widgets) {
            if (widget.method_25402(event, doubleClick)) {
                this.focused = widget;
                this.dragging = event.method_74245() == 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        this.dragging = false;
        return this.focused != null && this.focused.method_25406(event);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        return this.focused != null && this.dragging && this.focused.method_25403(event, dragX, dragY);
    }

    @Override
    public boolean method_25401(double x, double y, double scrollX, double scrollY) {
        for (class_339 widget : this.widgets) {
            if (widget.method_25405(x, y) && widget.method_25401(x, y, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (event.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        // Tab and the arrow keys don't move focus here, as they do in the game's screen.
        return this.focused != null && this.focused.method_25404(event);
    }

    @Override
    public boolean method_16803(class_11908 event) {
        return this.focused != null && this.focused.method_16803(event);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        return this.focused != null && this.focused.method_25400(event);
    }
}
