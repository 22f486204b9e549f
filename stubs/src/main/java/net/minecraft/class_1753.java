package net.minecraft;

/** Stand-in for the game's BowItem: drawn while the use lasts, if there is an arrow to shoot. */
public class class_1753 extends class_1792 {

    /** Ticks a draw takes to reach full power. */
    private static final int FULL_DRAW_TICKS = 20;

    /** getPowerForTime: the draw's power, from 0 up to 1 when fully drawn. */
    public static float method_7722(int drawTicks) {
        // Linear here; the game's BowItem curves it as (f*f + 2f)/3, with f = ticks/20.
        return Math.min(1.0F, Math.max(0, drawTicks) / (float) FULL_DRAW_TICKS);
    }

    @Override
    public boolean method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        if (player.method_18808(player.method_5998(hand)).method_7960()) {
            return false;
        }
        player.method_6019(hand);
        return true;
    }

    @Override
    public int method_7881(class_1799 stack, class_1309 user) {
        return 72000;
    }
}
