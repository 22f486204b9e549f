package net.minecraft;

/**
 * Stand-in for the game's CrossbowItem: held in use to load it, which it is when let go after
 * the charge time; using a loaded crossbow shoots it, which empties it.
 */
public class class_1764 extends class_1792 {

    /** Ticks a crossbow takes to load. */
    private static final int CHARGE_TICKS = 25;

    /** isCharged */
    public static boolean method_7781(class_1799 stack) {
        return stack.charged;
    }

    /** getChargeDuration */
    public static int method_7775(class_1799 stack, class_1309 user) {
        // Fixed here; in the game Quick Charge shortens it.
        return CHARGE_TICKS;
    }

    @Override
    public boolean method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (stack.charged) {
            stack.charged = false;
            return true;
        }
        if (player.method_18808(stack).method_7960()) {
            return false;
        }
        player.method_6019(hand);
        return true;
    }

    @Override
    public void method_7840(class_1799 stack, class_1937 level, class_1309 user, int remainingTicks) {
        if (method_7881(stack, user) - remainingTicks >= method_7775(stack, user)) {
            // Only sets the flag; the game also takes the arrow from the user.
            stack.charged = true;
        }
    }

    @Override
    public int method_7881(class_1799 stack, class_1309 user) {
        return CHARGE_TICKS + 3;
    }
}
