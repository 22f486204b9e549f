/*
 * Turns the player's downward speed into a target between 0 and 1 for each hand, then eases a
 * stored value toward it by real elapsed time. The easing in ease is frame-rate independent and is
 * shared with InHandLidPhysics, which passes in its own maps and rate.
 */
package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/**
 * How far a held minecart lifts while the player falls, per hand: 0 at rest, 1 at full falling
 * speed, eased over real time so it rises and settles smoothly.
 */
public final class InHandFallPhysics {

    /** Falling this fast (blocks a tick) lifts the cart fully. */
    private static final float FULL_FALL_SPEED = 1.0f;
    /** How fast the lift follows its target, per second. */
    private static final float RATE = 10.0f;

    /**
     * The value and the time of last update for each hand persist across frames; these two maps
     * are used only by update, since ease works on whatever maps it is given.
     */
    private static final EnumMap<class_1268, Float> LIFT = new EnumMap<>(class_1268.class);
    private static final EnumMap<class_1268, Long> LAST_UPDATE = new EnumMap<>(class_1268.class);

    private InHandFallPhysics() {
    }

    /** The hand's lift now; without a player (or on the ground) it settles back to 0. */
    public static float update(class_746 player, class_1268 hand) {
        float target = 0.0f;
        if (player != null && !player.method_24828()) {
            // Falling gives a negative vertical velocity, so it is negated: -0.5 blocks a tick
            // gives 0.5, and rising gives a negative value that clamps to 0.
            target = class_3532.method_15363((float) -player.method_18798().field_1351 / FULL_FALL_SPEED, 0.0f, 1.0f);
        }
        return ease(LIFT, LAST_UPDATE, hand, target, RATE);
    }

    /**
     * Moves the hand's value toward {@code target} by the time since its last update, at
     * {@code rate} per second, and stores both. The first update only starts the clock; a long
     * gap counts as a tenth of a second.
     */
    static float ease(EnumMap<class_1268, Float> values, EnumMap<class_1268, Long> lastUpdateNanos, class_1268 hand,
                      float target, float rate) {
        long now = System.nanoTime();
        // put records the new time and returns the previous one in a single step.
        Long last = lastUpdateNanos.put(hand, now);
        float current = values.getOrDefault(hand, 0.0f);
        // The cap at 0.1 s stops the value from jumping almost straight to the target after a
        // pause.
        float seconds = last == null ? 0.0f : Math.min(0.1f, (now - last) / 1.0e9f);
        // Exponential approach: at rate 10 over 16 ms the factor is 1 - e^-0.16 ≈ 0.148, so going
        // from 0 toward 1 gives about 0.148.
        float next = current + (target - current) * (1.0f - (float) Math.exp(-rate * seconds));
        values.put(hand, next);
        return next;
    }
}
