/*
 * Keeps a pufferfish bucket's feedback pose per arm. The Motion spring shared with the axolotl
 * machine gives the bob, and puff and prevPuff add a size that jumps up on a jolt and decays each
 * tick. tick must run once per client tick, and getPose blends the last two ticks' puff values by
 * the frame's partialTicks.
 */
package punchy.client.bedrockitems;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The pufferfish in a held bucket: on a stiffer spring than the axolotl it bobs against the
 * player's motion, and a sudden start, stop or jump startles it: it puffs up at once, then
 * deflates slowly.
 */
public final class BedrockPufferPhysicsStateMachine {

    /** A change of motion (blocks per tick) past which the fish is startled. */
    private static final float STARTLE = 0.1f;
    /**
     * Added per startled tick, so two startled ticks take a flat fish to full puff.
     */
    private static final float PUFF_RISE = 0.5f;
    /**
     * Taken per calm tick, so a fully puffed fish takes 25 ticks to deflate.
     */
    private static final float PUFF_FALL = 0.04f;
    /** How much larger a fully puffed fish is drawn. */
    private static final float PUFF_GROWTH = 0.6f;

    private final BedrockAxolPhysicsStateMachine.Motion motion =
            new BedrockAxolPhysicsStateMachine.Motion("pufferfish_bucket", 0.4f, 0.45f, 0.3f);
    /**
     * Indexed by arm ordinal; values stay within 0 to 1.
     */
    private final float[] puff = new float[class_1306.values().length];
    private final float[] prevPuff = new float[class_1306.values().length];

    /**
     * The fish's offset in model pixels and turn in degrees, as the axolotl's, and how puffed up
     * it is (0 to 1), which scales it about its bone's pivot.
     */
    public record FeedbackPose(Vector3f offset, Vector3f rotationDegrees, float puff) {

        public Matrix4f matrix() {
            // Half puffed gives scale 1.3 and full puff 1.6; the scale comes after the offset and
            // turn, so it grows the fish about the bone's pivot.
            float scale = 1.0f + PUFF_GROWTH * this.puff;
            return BedrockAxolPhysicsStateMachine.Motion.matrix(this.offset, this.rotationDegrees).scale(scale);
        }
    }

    /** Client tick: the springs step, then each fish puffs up when startled or deflates. */
    public void tick(class_310 client) {
        this.motion.tick(client);
        for (class_1306 arm : class_1306.values()) {
            BedrockAxolPhysicsStateMachine.Motion.Arm state = this.motion.arm(arm);
            int i = arm.ordinal();
            // With no bucket both values go to zero, so a bucket picked up again starts flat, with
            // no blend from an old puff.
            this.prevPuff[i] = state == null ? 0.0f : this.puff[i];
            if (state == null) {
                this.puff[i] = 0.0f;
            } else if (state.jolt() > STARTLE) {
                this.puff[i] = Math.min(1.0f, this.puff[i] + PUFF_RISE);
            } else {
                this.puff[i] = Math.max(0.0f, this.puff[i] - PUFF_FALL);
            }
        }
    }

    /** The pose {@code partialTicks} after the last tick, or null when the arm holds no pufferfish bucket. */
    public FeedbackPose getPose(class_1306 arm, float partialTicks) {
        BedrockAxolPhysicsStateMachine.Motion.Arm state = this.motion.arm(arm);
        if (state == null) {
            return null;
        }
        float puffed = class_3532.method_16439(partialTicks, this.prevPuff[arm.ordinal()], this.puff[arm.ordinal()]);
        return new FeedbackPose(state.offset(partialTicks), state.rotation(partialTicks), puffed);
    }
}
