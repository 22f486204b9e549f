/*
 * Simulates the creature in a held axolotl bucket swinging on a damped spring and gives its pose
 * as a matrix. tick runs once per client tick: Motion.tick creates, steps or drops one Arm per
 * arm, depending on whether that arm holds the item built from "axolotl_bucket". getPose then
 * blends the last two ticks' state using partialTicks. Each Arm keeps the previous tick's offset
 * and sway next to the current ones for that blending, and the player's last velocity and yaw, so
 * that each step reacts only to their change.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The axolotl in a held bucket: it lags behind the player's starts, stops, jumps and turns, swings
 * back past its rest and settles, on a damped spring per arm holding an axolotl bucket.
 */
public final class BedrockAxolPhysicsStateMachine {

    /**
     * Per tick, velocity keeps 70% (damping 0.3) and is pulled back by 25% of the offset. A change
     * of one block per tick in motion pushes 16 × 0.5 = 8 pixels.
     */
    private final Motion motion = new Motion("axolotl_bucket", 0.25f, 0.3f, 0.5f);

    /**
     * The creature's offset from its rest in model pixels (x right, y up, z toward the player)
     * and its turn in degrees (X, Y, Z), applied at its bone's pivot.
     */
    public record FeedbackPose(Vector3f offset, Vector3f rotationDegrees) {

        /**
         * Translated to the offset first, then rotated about Z, Y and X in JOML's rotateZYX order.
         */
        public Matrix4f matrix() {
            return Motion.matrix(this.offset, this.rotationDegrees);
        }
    }

    /** Client tick: one step of every arm's spring. */
    public void tick(class_310 client) {
        this.motion.tick(client);
    }

    /** The pose {@code partialTicks} after the last tick, or null when the arm holds no axolotl bucket. */
    public FeedbackPose getPose(class_1306 arm, float partialTicks) {
        Motion.Arm state = this.motion.arm(arm);
        // Both vectors are newly built on each call, so callers may change them.
        return state == null ? null : new FeedbackPose(state.offset(partialTicks), state.rotation(partialTicks));
    }

    /**
     * A creature on a damped spring in each arm that holds its bucket: each tick the change of the
     * player's motion (in the player's own frame, in pixels) pushes it the other way, a turn
     * swings it against the turn, and the spring pulls it back to rest. Its first tick in a hand
     * gives no push.
     */
    static final class Motion {
        /** Degrees the creature tilts per pixel it is pushed off its rest. */
        private static final float TILT = 8.0f;
        /**
         * Degrees per tick of sway velocity per degree of yaw change, applied against the turn.
         */
        private static final float SWAY = 0.3f;
        /**
         * Below this size, offset, velocity and sway all snap to zero, so the spring stops instead
         * of drifting forever.
         */
        private static final float REST = 0.005f;

        private final class_2960 item;
        private final float stiffness;
        private final float damping;
        private final float gain;
        private final Map<class_1306, Arm> arms = new EnumMap<>(class_1306.class);

        Motion(String item, float stiffness, float damping, float gain) {
            this.item = class_2960.method_60655("minecraft", item);
            this.stiffness = stiffness;
            this.damping = damping;
            this.gain = gain;
        }

        void tick(class_310 client) {
            class_746 player = client.field_1724;
            for (class_1306 arm : class_1306.values()) {
                // Without a player every arm counts as empty, which clears all states.
                class_1799 held = player == null ? class_1799.field_8037 : player.method_61420(arm);
                // Removing the state means the next time the bucket is held, the creature starts
                // again from rest.
                if (held.method_7960() || !this.item.equals(class_7923.field_41178.method_10221(held.method_7909()))) {
                    this.arms.remove(arm);
                    continue;
                }
                Arm state = this.arms.get(arm);
                if (state == null) {
                    // The first tick only records motion and yaw, so movement from before the
                    // bucket was held gives no push.
                    this.arms.put(arm, new Arm(player.method_18798(), player.method_36454()));
                } else {
                    state.step(player.method_18798(), player.method_36454());
                }
            }
        }

        Arm arm(class_1306 arm) {
            return arm == null ? null : this.arms.get(arm);
        }

        static Matrix4f matrix(Vector3f offset, Vector3f rotationDegrees) {
            return new Matrix4f().translate(offset).rotateZYX((float) Math.toRadians(rotationDegrees.z),
                    (float) Math.toRadians(rotationDegrees.y), (float) Math.toRadians(rotationDegrees.x));
        }

        final class Arm {
            private final Vector3f offset = new Vector3f();
            private final Vector3f prevOffset = new Vector3f();
            private final Vector3f velocity = new Vector3f();
            private float sway;
            private float prevSway;
            private float swayVelocity;
            private class_243 lastMotion;
            private float lastYaw;
            /** How hard the player's motion changed in the last tick, in blocks per tick. */
            private float jolt;

            private Arm(class_243 motion, float yaw) {
                this.lastMotion = motion;
                this.lastYaw = yaw;
            }

            private void step(class_243 motion, float yaw) {
                // Saved before anything changes, so offset(partialTicks) can blend from last
                // tick's values.
                this.prevOffset.set(this.offset);
                this.prevSway = this.sway;
                double dx = motion.field_1352 - this.lastMotion.field_1352;
                double dy = motion.field_1351 - this.lastMotion.field_1351;
                double dz = motion.field_1350 - this.lastMotion.field_1350;
                // Wraps the yaw change into [-180, 180). A turn from 350 to 10 gives (-340 % 360 +
                // 540) % 360 - 180 = 20 degrees, not -340.
                float turn = ((yaw - this.lastYaw) % 360.0f + 540.0f) % 360.0f - 180.0f;
                this.lastMotion = motion;
                this.lastYaw = yaw;
                this.jolt = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                double radians = Math.toRadians(yaw);
                // Rotates the world-space change into the player's frame. At yaw 0, speeding up by
                // 0.1 blocks per tick along z gives forward 0.1 and a push of 0.8 pixels toward
                // the player.
                float forward = (float) (-dx * Math.sin(radians) + dz * Math.cos(radians));
                float right = (float) (-dx * Math.cos(radians) - dz * Math.sin(radians));
                // Each part opposes the change: speeding up pushes the creature back, moving up
                // pushes it down, and moving right pushes it left.
                Vector3f push = new Vector3f(-right, (float) -dy, forward).mul(16.0f * Motion.this.gain);
                // Velocity is damped, pulled toward rest and pushed, then the new velocity moves
                // the offset.
                this.velocity.mul(1.0f - Motion.this.damping).sub(new Vector3f(this.offset).mul(Motion.this.stiffness)).add(push);
                this.offset.add(this.velocity);
                // A 20 degree turn adds -6 to the sway velocity, so the creature swings against
                // the turn.
                this.swayVelocity = this.swayVelocity * (1.0f - Motion.this.damping) - this.sway * Motion.this.stiffness - turn * SWAY;
                this.sway += this.swayVelocity;
                if (this.offset.length() < REST && this.velocity.length() < REST
                        && Math.abs(this.sway) < REST && Math.abs(this.swayVelocity) < REST) {
                    this.offset.zero();
                    this.velocity.zero();
                    this.sway = 0.0f;
                    this.swayVelocity = 0.0f;
                }
            }

            /**
             * Zero until the first step after the bucket is picked up.
             */
            float jolt() {
                return this.jolt;
            }

            Vector3f offset(float partialTicks) {
                // partialTicks 0 gives the previous tick's offset, and 1 gives the latest.
                return new Vector3f(this.prevOffset).lerp(this.offset, partialTicks);
            }

            /** Tilted away from its offset (pitch from z, roll from x) and swung by the turn. */
            Vector3f rotation(float partialTicks) {
                Vector3f offset = offset(partialTicks);
                // A z offset of 0.5 pixels pitches 4 degrees and an x offset of 0.5 rolls -4
                // degrees; Y comes from the sway of the last two ticks.
                return new Vector3f(offset.z * TILT, class_3532.method_16439(partialTicks, this.prevSway, this.sway), -offset.x * TILT);
            }
        }
    }
}
