package net.minecraft;

/** Stand-in for the game's slot (Slot): one place of a container, where its menu shows it. */
public class class_1735 {

    /** container */
    public final class_1263 field_7871;
    private final int slot;
    /** index: its place in the menu. */
    public int field_7874;
    /** x, from the screen's panel corner in GUI pixels */
    public final int field_7873;
    /** y */
    public final int field_7872;

    public class_1735(class_1263 container, int slot, int x, int y) {
        this.field_7871 = container;
        this.slot = slot;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    /** getItem */
    public class_1799 method_7677() {
        return this.field_7871.method_5438(this.slot);
    }

    /** set */
    public void method_7673(class_1799 stack) {
        // Only stores the stack; the game's Slot.set also calls setChanged afterwards.
        this.field_7871.method_5447(this.slot, stack);
    }
}
