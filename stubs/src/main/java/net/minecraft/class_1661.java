package net.minecraft;

import java.util.Arrays;

/**
 * Stand-in for the player's inventory (Inventory): the hotbar (0–8, its selected slot 0 being the
 * main hand), the main inventory (9–35) and the off hand (40); the hands' stacks are the player's.
 */
public class class_1661 implements class_1263 {

    private static final int OFF_HAND = 40;

    private final class_1657 player;
    private final class_1799[] stacks = new class_1799[OFF_HAND];

    public class_1661(class_1657 player) {
        this.player = player;
        Arrays.fill(this.stacks, class_1799.field_8037);
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot == 0 ? this.player.method_6047() : slot == OFF_HAND ? this.player.method_6079() : this.stacks[slot];
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        if (slot == 0 || slot == OFF_HAND) {
            this.player.method_6122(slot == 0 ? class_1268.field_5808 : class_1268.field_5810, stack);
        } else {
            this.stacks[slot] = stack;
        }
    }

    /**
     * The player's inventory menu (InventoryMenu), slots where the game shows them: menu slots 0–8
     * the hotbar, 9–35 the main inventory, 36 the off hand.
     */
    class_1703 menu() {
        // There are no crafting or armor slots, and the hotbar comes first; the game's menu
        // numbers the main inventory 9–35, the hotbar 36–44 and the off hand 45.
        class_1703 menu = new class_1703();
        for (int i = 0; i < 36; i++) {
            // The hotbar sits below the three rows of the main inventory.
            menu.method_7621(new class_1735(this, i, 8 + i % 9 * 18, i < 9 ? 142 : 66 + i / 9 * 18));
        }
        menu.method_7621(new class_1735(this, OFF_HAND, 77, 62));
        return menu;
    }
}
