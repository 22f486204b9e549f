package net.minecraft;

/**
 * Stand-in for the game's item (Item); its id is its key in {@link class_7923#field_41178}. A plain
 * item takes no use.
 */
public class class_1792 {

    /** use: true when the item took the use (the game's consumed result). */
    public boolean method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        return false;
    }

    /** releaseUsing: the use was let go with that many ticks left. */
    public void method_7840(class_1799 stack, class_1937 level, class_1309 user, int remainingTicks) {
    }

    /** getUseDuration */
    public int method_7881(class_1799 stack, class_1309 user) {
        return 0;
    }

    /** getDefaultInstance */
    public class_1799 method_7854() {
        return new class_1799(this);
    }

    @Override
    public String toString() {
        return class_7923.field_41178.method_10221(this).toString();
    }
}
