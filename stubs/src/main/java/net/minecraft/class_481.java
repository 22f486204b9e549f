package net.minecraft;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's creative inventory (CreativeModeInventoryScreen): the picked tab's items
 * on a palette above the player's hotbar, and the tabs in a row above the panel, picked when the
 * button is let go over one. A click on a palette item takes a copy of it; with a stack on the
 * cursor, the click throws that stack away.
 */
public class class_481 extends class_465 {

    /**
     * The game builds many tabs from the item registry, with scrolling and search. This stub has
     * three fixed lists of item ids.
     */
    private static final List<class_1761> TABS = List.of(
        new class_1761("iron_sword", "bow", "crossbow", "shield", "mace", "trident"),
        new class_1761("iron_pickaxe", "iron_axe", "iron_shovel", "fishing_rod"),
        new class_1761("apple", "bread"));

    public class_481(class_1657 player) {
        super(new class_483(player), class_2561.method_43470("Creative"));
        method_2466(TABS.get(0));
    }

    @Override
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 type) {
        if (slot != null && slot.field_7871 == this.field_2797) {
            class_1799 carried = this.field_2797.method_34255();
            this.field_2797.method_34254(carried.method_7960() ? slot.method_7677().method_7972() : class_1799.field_8037);
            return;
        }
        super.method_2383(slot, slotId, button, type);
    }

    /** mouseReleased: over a tab (26 by 28 pixels each, 27 apart, above the panel) picks it. */
    @Override
    public boolean method_25406(class_11909 event) {
        for (int i = 0; i < TABS.size(); i++) {
            double x = event.comp_4798() - this.field_2776 - i * 27;
            double y = event.comp_4799() - this.field_2800 + 28;
            if (x >= 0 && x < 26 && y >= 0 && y < 28) {
                method_2466(TABS.get(i));
                return true;
            }
        }
        return super.method_25406(event);
    }

    /** selectTab: the palette shows the tab's items. */
    private void method_2466(class_1761 tab) {
        ((class_483) this.field_2797).show(tab.method_47313());
    }

    /**
     * The creative menu (ItemPickerMenu): the palette (menu slots 0–44, five rows of nine), then the
     * player's hotbar (45–53).
     */
    public static class class_483 extends class_1703 implements class_1263 {

        private final class_1799[] palette = new class_1799[45];

        class_483(class_1657 player) {
            for (int i = 0; i < this.palette.length; i++) {
                method_7621(new class_1735(this, i, 9 + i % 9 * 18, 18 + i / 9 * 18));
            }
            for (int i = 0; i < 9; i++) {
                method_7621(new class_1735(player.method_31548(), i, 9 + i * 18, 112));
            }
        }

        void show(List<class_1799> items) {
            Arrays.fill(this.palette, class_1799.field_8037);
            for (int i = 0; i < Math.min(items.size(), this.palette.length); i++) {
                this.palette[i] = items.get(i);
            }
        }

        @Override
        public class_1799 method_5438(int slot) {
            return this.palette[slot];
        }

        @Override
        public void method_5447(int slot, class_1799 stack) {
            this.palette[slot] = stack;
        }
    }
}
