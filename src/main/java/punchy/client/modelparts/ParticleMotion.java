/*
 * Helpers for moving a small particle: a clamped cubic hit box, a velocity that stops on blocked
 * axes after collision, and an exact update of displacement and velocity under per-tick drag and
 * constant gravity for a fractional number of ticks.
 */
package punchy.client.modelparts;

import net.minecraft.class_238;
import net.minecraft.class_243;

final class ParticleMotion {
    record Step(class_243 displacement, class_243 velocity) {
    }

    static class_238 bounds(class_243 position, float radius) {
        // Half the box side is clamped to 0.005 through 0.25, so a radius of 1 gives a box 0.5
        // wide.
        double halfSize = Math.max(0.005, Math.min(0.25, radius));
        return new class_238(
                position.field_1352 - halfSize,
                position.field_1351 - halfSize,
                position.field_1350 - halfSize,
                position.field_1352 + halfSize,
                position.field_1351 + halfSize,
                position.field_1350 + halfSize
        );
    }

    static class_243 collideVelocity(class_243 velocity, class_243 movement, class_243 allowedMovement, double tickDelta) {
        // An axis counts as blocked when the allowed movement differs from the requested one by
        // more than 1e-7.
        boolean xCollision = Math.abs(allowedMovement.field_1352 - movement.field_1352) > 1e-7;
        boolean yCollision = Math.abs(allowedMovement.field_1351 - movement.field_1351) > 1e-7;
        boolean zCollision = Math.abs(allowedMovement.field_1350 - movement.field_1350) > 1e-7;
        // Friction applies only when downward y motion was stopped, and it scales x and z by 0.68
        // per tick, e.g. 0.4624 over 2 ticks; blocked axes are zeroed instead.
        double groundedFriction = yCollision && movement.field_1351 < 0.0 ? Math.pow(0.68, tickDelta) : 1.0;
        return new class_243(
                xCollision ? 0.0 : velocity.field_1352 * groundedFriction,
                yCollision ? 0.0 : velocity.field_1351,
                zCollision ? 0.0 : velocity.field_1350 * groundedFriction
        );
    }

    // Closed-form integration of exponential drag with constant gravity over tickDelta ticks.
    static Step integrate(class_243 velocity, float drag, float gravity, double tickDelta) {
        // Gravity is divided by 20 and added to y as given, so its sign sets the pull direction.
        double gravityPerTick = gravity / 20.0;
        // A zero or negative step gives no displacement and leaves velocity unchanged.
        if (tickDelta <= 0.0) {
            return new Step(class_243.field_1353, velocity);
        }

        // Clamping drag to 1e-6 through 1.2 keeps its logarithm finite; values above 1 make speed
        // grow over time.
        double clampedDrag = Math.max(1.0e-6, Math.min(1.2, drag));
        double lambda = Math.log(clampedDrag);
        // With drag near 1 the formulas below would divide by nearly zero, so plain
        // constant-acceleration motion is used instead.
        if (Math.abs(lambda) < 1.0e-7) {
            return new Step(
                    velocity.method_1021(tickDelta).method_1031(0.0, gravityPerTick * tickDelta * tickDelta * 0.5, 0.0),
                    velocity.method_1031(0.0, gravityPerTick * tickDelta, 0.0)
            );
        }

        // Velocity after tickDelta ticks is velocity times drag to that power, e.g. drag 0.5 over
        // 1 tick halves it.
        double decay = Math.exp(lambda * tickDelta);
        // The integral of that decay over the step, taken with expm1 to keep precision for small
        // arguments; drag 0.5 over 1 tick gives (0.5 - 1) / ln 0.5, about 0.721.
        double distanceFactor = Math.expm1(lambda * tickDelta) / lambda;
        return new Step(
                velocity.method_1021(distanceFactor).method_1031(0.0, gravityPerTick * (distanceFactor - tickDelta) / lambda, 0.0),
                velocity.method_1021(decay).method_1031(0.0, gravityPerTick * distanceFactor, 0.0)
        );
    }

}
