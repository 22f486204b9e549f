/*
 * Watches every sound passed to method_4873 on class_1144 and, for a shield block sound close to
 * the local player, triggers the shield impact reaction. The arm comes from
 * ShieldImpactPhysics.resolveImpactArm, and that arm is then sent to both ShieldImpactPhysics and
 * MovementStateMachine. Nothing happens when arm physics or native item physics is disabled in
 * PunchyConfig.
 */
package punchy.mixin.client;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;
import net.minecraft.class_1306;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.render.ShieldImpactPhysics;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

@Mixin(class_1144.class)
public class ShieldSoundMixin {

    @Inject(method = "method_4873(Lnet/minecraft/class_1113;)Lnet/minecraft/class_1140$class_11518;", at = @At("HEAD"))
    private void punchy$onPlaySound(class_1113 sound, 
                                              CallbackInfoReturnable<class_1140.class_11518> cir) {
        if (PunchyConfig.disableArmPhysics() || PunchyConfig.disableNativeItemPhysics()) {
            return;
        }
        // The compared string is the method_12832 value of the sound's method_4775 result, so a
        // sound whose value differs from item.shield.block in any way is ignored.
        if (sound != null && sound.method_4775().method_12832().equals("item.shield.block")) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                double distSq = mc.field_1724.method_5649(sound.method_4784(), 
                                      sound.method_4779(), 
                                      sound.method_4778());
                // The squared distance must be under 4, so within 2 units: a sound 1.5 units away
                // gives 2.25 and triggers, one 2 units away gives exactly 4 and does not.
                if (distSq < 4.0) {
                    class_1306 arm = ShieldImpactPhysics.resolveImpactArm(mc.field_1724);
                    // When no arm can be resolved, neither system is triggered.
                    if (arm != null) {
                        ShieldImpactPhysics.get().trigger(arm);
                        MovementStateMachine.get().triggerShieldBlockImpact(arm);
                    }
                }
            }
        }
    }
}
