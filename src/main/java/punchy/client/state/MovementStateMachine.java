/*
 * One shared instance, reached through get, receives per-arm notices of action clips and shield
 * impacts; both methods ignore the call and keep no state.
 */
package punchy.client.state;

import net.minecraft.class_1306;

/**
 * Movement state of the arms: where the actions and shield impacts each arm takes, the kicks
 * that interrupt its movement pose, are reported. Nothing here reads them, so none is kept.
 */
public final class MovementStateMachine {
    private static final MovementStateMachine INSTANCE = new MovementStateMachine();

    private MovementStateMachine() {
    }

    public static MovementStateMachine get() {
        return INSTANCE;
    }

    /** An action clip started on the arm. */
    public void triggerActionAnimation(class_1306 arm) {
    }

    /** A blocked hit landed on the arm's shield. */
    public void triggerShieldBlockImpact(class_1306 arm) {
    }
}
