/*
 * Turns the player's falling speed into how far the lid should stand open, then eases the lid
 * toward it with InHandFallPhysics.ease, using a faster rate when opening than when closing. The
 * caller owns the per-hand maps, so each user keeps its own lid state.
 */
package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/**
 * The lid of a chest carried in hand (a chest minecart) blows open while the player falls: the
 * faster the fall, the wider; it flies open quickly and drops shut more slowly.
 */
public final class InHandLidPhysics {

    /** Falling this fast (blocks a tick) opens the lid fully. */
    private static final float FULL_OPEN_SPEED = 0.8f;
    private static final float OPEN_RATE = 14.0f;
    private static final float CLOSE_RATE = 6.0f;

    private InHandLidPhysics() {
    }

    /** How far the lid should stand open: 0 without a player or on the ground. */
    public static float computeFallTarget(class_746 player) {
        if (player == null || player.method_24828()) {
            return 0.0f;
        }
        // Example: falling at 0.4 blocks a tick opens the lid halfway; at 0.8 or faster it is
        // fully open.
        return class_3532.method_15363((float) -player.method_18798().field_1351 / FULL_OPEN_SPEED, 0.0f, 1.0f);
    }

    /** Eases the hand's lid toward {@code target} and returns how far it stands open now. */
    public static float updateLid(EnumMap<class_1268, Float> open, EnumMap<class_1268, Long> lastUpdateNanos,
                                  class_1268 hand, float target) {
        // The rate is picked against the last stored value. With the 0.1 s cap, one step closes
        // about 75% of the gap when opening (1 - e^-1.4) and about 45% when closing (1 - e^-0.6).
        float rate = target > open.getOrDefault(hand, 0.0f) ? OPEN_RATE : CLOSE_RATE;
        return InHandFallPhysics.ease(open, lastUpdateNanos, hand, target, rate);
    }
}
