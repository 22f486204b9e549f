/*
 * Keeps a kick strength for each arm that trigger starts, tick shrinks once per client tick, and
 * the arm's draw interpolates between ticks. resolveImpactArm finds which arm to trigger from the
 * player's blocking state. applyToArm turns the strength into an X rotation through
 * PunchyArmRenderer.moveArm. A single shared instance holds all the state.
 */
package punchy.client.render;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1819;
import net.minecraft.class_3532;
import net.minecraft.class_630;
import net.minecraft.class_746;

/**
 * The recoil of a blocked hit: the arm raising the shield is kicked back about its shoulder, and
 * the kick dies away over the next ticks.
 */
public final class ShieldImpactPhysics {
    private static final ShieldImpactPhysics INSTANCE = new ShieldImpactPhysics();
    /** The arm's turn back at the moment of the hit. */
    private static final float KICK_DEGREES = 30.0f;
    /** Share of the kick left after each tick. */
    private static final float DECAY = 0.6f;
    /** Below this share the kick is over. */
    private static final float REST = 0.02f;

    /**
     * Both arrays are indexed by the arm's ordinal; prevKick holds the previous tick's value for
     * interpolation.
     */
    private final float[] kick = new float[class_1306.values().length];
    private final float[] prevKick = new float[class_1306.values().length];

    private ShieldImpactPhysics() {
    }

    public static ShieldImpactPhysics get() {
        return INSTANCE;
    }

    /** The arm holding the shield the player is blocking with, or null when not blocking. */
    public static class_1306 resolveImpactArm(class_746 player) {
        if (player == null || !player.method_6115() || !(player.method_6030().method_7909() instanceof class_1819)) {
            return null;
        }
        class_1306 main = player.method_6068();
        // The main hand maps to the main arm and the off hand to the other arm, e.g. a left-handed
        // player blocking with the off hand gives the right arm.
        return player.method_6058() == class_1268.field_5808 ? main : main.method_5928();
    }

    /** A hit landed on the arm's shield: the kick starts at full strength. */
    public void trigger(class_1306 arm) {
        this.kick[arm.ordinal()] = 1.0f;
        // Setting both to 1 makes the frame start at full strength instead of rising from the old
        // value.
        this.prevKick[arm.ordinal()] = 1.0f;
    }

    /** Client tick: every kick loses part of its strength. */
    public void tick() {
        for (int i = 0; i < this.kick.length; i++) {
            this.prevKick[i] = this.kick[i];
            // From a fresh hit the strength after each tick runs 0.6, 0.36, 0.216, 0.130, 0.078,
            // 0.047, 0.028, then 0.0168 falls below REST and becomes 0.
            this.kick[i] = this.kick[i] * DECAY < REST ? 0.0f : this.kick[i] * DECAY;
        }
    }

    /** The arm's kick strength at that point of the frame, from 0 (none) to 1. */
    private float strength(class_1306 arm, float partialTicks) {
        // A linear blend from the previous tick's strength to the current one, with partialTicks
        // from 0 to 1.
        return class_3532.method_16439(partialTicks, this.prevKick[arm.ordinal()], this.kick[arm.ordinal()]);
    }

    /**
     * First-person hand render, after the arm is posed: turns the arm part back about its pivot
     * by the kick, on top of its pose (its explicit transform when an animation set one).
     */
    public void applyToArm(class_1306 arm, class_630 part, float partialTicks) {
        float radians = (float) Math.toRadians(KICK_DEGREES * strength(arm, partialTicks));
        // A zero kick skips moveArm, leaving the part untouched.
        if (radians != 0.0f) {
            // With alone false, an arm that has an explicit transform is turned only through it,
            // so the held item follows the recoil; otherwise the part's own fields turn.
            PunchyArmRenderer.moveArm(part, 0.0f, 0.0f, 0.0f, radians, 0.0f, 0.0f, 1.0f, false);
        }
    }
}
