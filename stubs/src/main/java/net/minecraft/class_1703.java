package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's container menu (AbstractContainerMenu): its slots and the stack the
 * cursor carries. A pick-up click takes the slot's stack (half of it with the right button), puts
 * the carried one down (one item with the right button) onto nothing or the same item, or swaps
 * them; outside the slots (-999) it throws the carried stack away. Quick-craft clicks gather the
 * slots of a drag, then (at -999) spread the carried stack over them: evenly with the left button,
 * one each with the right.
 */
public class class_1703 {

    /** slots */
    public final List<class_1735> field_7761 = new ArrayList<>();
    private final List<class_1735> quickCraftSlots = new ArrayList<>();
    private class_1799 carried = class_1799.field_8037;

    /** addSlot */
    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = this.field_7761.size();
        this.field_7761.add(slot);
        return slot;
    }

    /** getCarried */
    public class_1799 method_34255() {
        return this.carried;
    }

    /** setCarried */
    public void method_34254(class_1799 stack) {
        this.carried = stack;
    }

    /** clicked */
    public void method_7593(int slotId, int button, class_1713 type, class_1657 player) {
        class_1735 slot = slotId < 0 ? null : this.field_7761.get(slotId);
        // The quick-craft stage is read from the slot alone, not from the packed stage and type
        // bits of the button that the game decodes.
        if (type == class_1713.field_7789) {
            if (slot != null) {
                this.quickCraftSlots.add(slot);
            } else {
                spread(button);
            }
        } else if (slot == null) {
            this.carried = class_1799.field_8037;
        } else if (this.carried.method_7960()) {
            class_1799 held = slot.method_7677();
            int taken = button == 0 ? held.method_7947() : (held.method_7947() + 1) / 2;
            this.carried = held.method_46651(taken);
            slot.method_7673(held.method_46651(held.method_7947() - taken));
        } else if (!put(slot, button == 0 ? this.carried.method_7947() : 1)) {
            class_1799 held = slot.method_7677();
            slot.method_7673(this.carried);
            this.carried = held;
        }
    }

    private void spread(int button) {
        if (!this.quickCraftSlots.isEmpty()) {
            int each = button == 0 ? this.carried.method_7947() / this.quickCraftSlots.size() : 1;
            this.quickCraftSlots.forEach(slot -> put(slot, each));
        }
        this.quickCraftSlots.clear();
    }

    /** Puts that many carried items onto the slot, if it holds nothing or the same item. */
    private boolean put(class_1735 slot, int count) {
        class_1799 held = slot.method_7677();
        if (!held.method_7960() && !class_1799.method_31577(held, this.carried) || count > this.carried.method_7947()) {
            return false;
        }
        // No stack size limit is applied here; the game caps the count at the slot's and the
        // item's maximum.
        slot.method_7673(this.carried.method_46651(held.method_7947() + count));
        this.carried = this.carried.method_46651(this.carried.method_7947() - count);
        return true;
    }
}
