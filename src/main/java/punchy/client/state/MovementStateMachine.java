package punchy.client.state;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_1306;

/**
 * Movement state of the arms: counts the actions and shield impacts each arm took, the kicks
 * that interrupt its movement pose.
 */
public final class MovementStateMachine {
    private static final MovementStateMachine INSTANCE = new MovementStateMachine();

    private final Map<class_1306, Integer> actions = new EnumMap<>(class_1306.class);
    private final Map<class_1306, Integer> impacts = new EnumMap<>(class_1306.class);

    private MovementStateMachine() {
    }

    public static MovementStateMachine get() {
        return INSTANCE;
    }

    /** An action clip started on the arm. */
    public void triggerActionAnimation(class_1306 arm) {
        if (arm != null) {
            this.actions.merge(arm, 1, Integer::sum);
        }
    }

    /** A blocked hit landed on the arm's shield. */
    public void triggerShieldBlockImpact(class_1306 arm) {
        if (arm != null) {
            this.impacts.merge(arm, 1, Integer::sum);
        }
    }
}
