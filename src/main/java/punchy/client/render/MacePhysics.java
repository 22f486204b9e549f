/*
 * Tilts the held class_9362 item while the player falls far enough. tick runs each game tick: it
 * tracks where the fall began, casts a ray down to estimate how far is left to fall, and eases
 * pitch toward -50 or 0. applyTo blends the previous and current pitch by tickDelta and rotates
 * either a pose stack or a matrix, but only for an arm whose stack is a class_9362 that the config
 * does not exclude. One shared instance holds all of this state.
 */
package punchy.client.render;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_9362;

import org.joml.Matrix4f;

import punchy.config.PunchyTuningConfig;

public class MacePhysics {

    private static final MacePhysics INSTANCE = new MacePhysics();

    /**
     * pitch and prevPitch are kept one tick apart, so that applyTo can blend between them within a
     * frame.
     */
    private float pitch;
    private float prevPitch;
    private float targetPitch;
    
    private static final float FALL_THRESHOLD = -0.15f;
    private static final float TARGET_PITCH_UP = -50.0f;
    private static final float BLEND_SPEED = 0.25f;
    private static final double MIN_FALL_DIST = 5.0;
    /**
     * NaN means no fall is being tracked; the start height is set once, on the first falling tick.
     */
    private double fallStartY = Double.NaN;

    public static MacePhysics get() {
        return INSTANCE;
    }

    public void tick(class_746 player) {
        // prevPitch is copied before any early return, so that interpolation stays continuous even
        // when player is null.
        prevPitch = pitch;
        if (player == null) {
            this.pitch = 0.0f;
            this.targetPitch = 0.0f;
            this.fallStartY = Double.NaN; 
            return;
        }
        // Falling requires field_1351 of method_18798() to be below -0.15, with method_24828() and
        // method_5740() both false.
        boolean isFalling = player.method_18798().field_1351 < FALL_THRESHOLD && !player.method_24828() && !player.method_5740();
        if (isFalling) {
            if (Double.isNaN(this.fallStartY)) this.fallStartY = player.method_23318();
        } else {
            this.fallStartY = Double.NaN;
        }
        // Distance already fallen plus distance still to fall
        double currentFallDist = Double.isNaN(this.fallStartY) ? 0.0 : (this.fallStartY - player.method_23318());
        double distToGround = getDistanceToGround(player);
        double totalPotentialFall = currentFallDist + distToGround;
        boolean activeMace = isHoldingMace(player);
        if (activeMace && isFalling && totalPotentialFall > MIN_FALL_DIST) {
            this.targetPitch = TARGET_PITCH_UP;
        } else {
            this.targetPitch = 0.0f;
        }
        // Each tick moves a quarter of the way toward the target: from 0 toward -50 that gives
        // -12.5, then -21.875.
        this.pitch = class_3532.method_16439(BLEND_SPEED, this.pitch, this.targetPitch);
    }

    private double getDistanceToGround(class_746 player) {
        class_243 start = player.method_73189();
        // The ray reaches only 20 blocks down, so a miss counts as exactly 20, and the result can
        // never exceed 20.
        class_243 end = start.method_1031(0, -20, 0);
        class_3965 hitResult = player.method_73183().method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        if (hitResult.method_17783() == class_239.class_240.field_1333) {
            return 20.0;
        }
        return start.field_1351 - hitResult.method_17784().field_1351;
    }

    public void applyTo(class_4587 poseStack, class_746 player, class_1306 arm, float tickDelta) {
        float smoothPitch = class_3532.method_16439(tickDelta, prevPitch, pitch);
        // Angles below 0.01 degrees are skipped entirely rather than applied as a tiny rotation.
        if (player == null || Math.abs(smoothPitch) < 0.01f) return;
        if (!shouldApplyToArm(player, arm)) return;
        // Applies the same angle in degrees through field_40714 that the Matrix4f overload applies
        // in radians with rotateX; the two overloads should stay in step.
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(smoothPitch));
    }

    public void applyTo(Matrix4f matrix, class_746 player, class_1306 arm, float tickDelta) {
        float smoothPitch = class_3532.method_16439(tickDelta, prevPitch, pitch);
        if (player == null || Math.abs(smoothPitch) < 0.01f) return;
        if (!shouldApplyToArm(player, arm)) return;
        matrix.rotateX((float) Math.toRadians(smoothPitch));
    }

    private boolean isHoldingMace(class_746 player) {
        // Either hand is enough to start the tilt, but shouldApplyToArm still decides per arm
        // whether it is drawn.
        return player.method_6047().method_7909() instanceof class_9362 ||
               player.method_6079().method_7909() instanceof class_9362;
    }

    private boolean shouldApplyToArm(class_746 player, class_1306 arm) {
        class_1799 stack = getStackForArm(player, arm);
        if (stack.method_7960() || !(stack.method_7909() instanceof class_9362)) {
            return false;
        }
        return !PunchyTuningConfig.isMaceFallAnimationDisabledForStack(stack);
    }

    private class_1799 getStackForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) return class_1799.field_8037;
        boolean rightHanded = player.method_6068() == class_1306.field_6183;
        // The arm that equals the side chosen by rightHanded maps to field_5808, and the other arm
        // maps to field_5810; for example, with rightHanded false, field_6182 maps to field_5808.
        class_1268 hand = arm == (rightHanded ? class_1306.field_6183 : class_1306.field_6182)
            ? class_1268.field_5808 : class_1268.field_5810;
        return player.method_5998(hand);
    }
}
