package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the game's container screen (AbstractContainerScreen): a menu's slots on a panel in
 * the middle of the screen. A click on a slot with nothing on the cursor is a pick-up click there;
 * with a stack on the cursor it begins a drag (quick craft) over the slots the pointer passes while
 * the button is down, and letting go puts the stack down (one slot) or spreads it (several). The
 * game goes on while it is open.
 */
public class class_465 extends class_437 {

    private static final int WIDTH = 176;
    private static final int HEIGHT = 166;

    /** menu */
    protected class_1703 field_2797;
    /** quickCraftSlots: the slots the drag has passed. */
    protected final Set<class_1735> field_2793 = new LinkedHashSet<>();
    /** leftPos: the panel's left edge, GUI pixels. */
    public int field_2776;
    /** topPos */
    public int field_2800;
    private boolean quickCrafting;
    private int quickCraftButton;

    public class_465(class_1703 menu, class_2561 title) {
        super(title);
        this.field_2797 = menu;
    }

    /** getMenu */
    public class_1703 method_17577() {
        return this.field_2797;
    }

    @Override
    protected void method_25426() {
        this.field_2776 = (this.field_22789 - WIDTH) / 2;
        this.field_2800 = (this.field_22790 - HEIGHT) / 2;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** render: the panel and its title, then the widgets. */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The game draws the background texture, slots, items and tooltips. This stub fills a
        // plain rectangle and draws only the title.
        graphics.method_25294(this.field_2776, this.field_2800, this.field_2776 + WIDTH, this.field_2800 + HEIGHT, 0xFFC6C6C6);
        graphics.method_51439(this.field_22793, this.field_22785, this.field_2776 + 8, this.field_2800 + 6, 0xFF404040, false);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /** The slot under the pointer, or null. */
    private class_1735 slotAt(double x, double y) {
        for (class_1735 slot : this.field_2797.field_7761) {
            double dx = x - this.field_2776 - slot.field_7873;
            double dy = y - this.field_2800 - slot.field_7872;
            if (dx >= -1 && dx < 17 && dy >= -1 && dy < 17) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (super.method_25402(event, doubleClick)) {
            return true;
        }
        class_1735 slot = slotAt(event.comp_4798(), event.comp_4799());
        if (slot == null) {
            return false;
        }
        if (this.field_2797.method_34255().method_7960()) {
            method_2383(slot, slot.field_7874, event.method_74245(), class_1713.field_7790);
        } else {
            this.quickCrafting = true;
            this.quickCraftButton = event.method_74245();
            this.field_2793.clear();
            this.field_2793.add(slot);
        }
        return true;
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        if (!this.quickCrafting) {
            return super.method_25403(event, dragX, dragY);
        }
        class_1735 slot = slotAt(event.comp_4798(), event.comp_4799());
        class_1799 carried = this.field_2797.method_34255();
        // A slot takes part when it holds nothing or the same item, while there are items enough.
        if (slot != null && !this.field_2793.contains(slot) && this.field_2793.size() < carried.method_7947()
                && (slot.method_7677().method_7960() || class_1799.method_31577(slot.method_7677(), carried))) {
            this.field_2793.add(slot);
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (!this.quickCrafting) {
            return super.method_25406(event);
        }
        this.quickCrafting = false;
        if (this.field_2793.size() == 1) {
            class_1735 slot = this.field_2793.iterator().next();
            method_2383(slot, slot.field_7874, this.quickCraftButton, class_1713.field_7790);
        } else {
            for (class_1735 slot : this.field_2793) {
                // The game first sends a start click at -999, then each slot, then an end click,
                // each with the button packed together with its phase. This stub sends the raw
                // button and no start click.
                method_2383(slot, slot.field_7874, this.quickCraftButton, class_1713.field_7789);
            }
            method_2383(null, -999, this.quickCraftButton, class_1713.field_7789);
        }
        this.field_2793.clear();
        return true;
    }

    /** slotClicked: the menu takes the click (the game would also tell the server). */
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 type) {
        this.field_2797.method_7593(slotId, button, type, this.field_22787.field_1724);
    }
}
