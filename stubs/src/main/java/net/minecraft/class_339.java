package net.minecraft;

/**
 * Stand-in for the game's widget (AbstractWidget): a rectangle in GUI pixels with a message, that
 * can be shown or hidden, active or not, and is clicked with the left button.
 */
public abstract class class_339 implements class_364 {

    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final class_2561 message;
    private boolean focused;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** getX */
    public int method_46426() {
        return this.x;
    }

    /** getY */
    public int method_46427() {
        return this.y;
    }

    /** getWidth */
    public int method_25368() {
        return this.width;
    }

    /** getHeight */
    public int method_25364() {
        return this.height;
    }

    /** getMessage */
    public class_2561 method_25369() {
        return this.message;
    }

    /** setTooltip */
    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    /** isFocused */
    public boolean method_25370() {
        return this.focused;
    }

    /** isMouseOver */
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return this.field_22763 && this.field_22764 && mouseX >= this.x && mouseY >= this.y
            && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    /** render: draws the widget when it is visible, and its tooltip while the pointer is over it. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (this.field_22764) {
            method_48579(graphics, mouseX, mouseY, partialTick);
            if (this.tooltip != null && method_25405(mouseX, mouseY)) {
                graphics.method_51438(class_310.method_1551().field_1772, this.tooltip.message(), mouseX, mouseY);
            }
        }
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick);

    /** mouseClicked: a left click on the widget plays the click sound and clicks it. */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (event.method_74245() != 0 || !method_25405(event.comp_4798(), event.comp_4799())) {
            return false;
        }
        // Focus is set here and never cleared, unlike the game, where the screen moves focus
        // between widgets.
        this.focused = true;
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), 1.0F, 0.25F));
        method_25348(event, doubleClick);
        return true;
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        // Any button drags here; the game's widget passes on only the left button and returns
        // false for the others.
        method_25349(event, dragX, dragY);
        return true;
    }

    /** onClick */
    public void method_25348(class_11909 event, boolean doubleClick) {
    }

    /** onDrag */
    protected void method_25349(class_11909 event, double dragX, double dragY) {
    }
}
