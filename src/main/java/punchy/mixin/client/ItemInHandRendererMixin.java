/*
 * Hooks the game's hand rendering in three places. method_22976 gets its light argument replaced,
 * and right after method_2819 sets up the model the arm parts are posed in layers before the
 * particles are emitted from the posed parts. In method_3228, each item draw is handed to
 * PunchyArmRenderer with a callback that still runs the game's own draw. The arm parts are always
 * model.field_3401 for field_6183 and model.field_27433 for field_6182.
 */
package punchy.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;

import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.render.CustomItemModelRenderer;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.render.ShieldImpactPhysics;

/**
 * Poses the first-person arm parts from the animation handlers and the arm tuning, then adds a
 * blocked hit's shield kick, after the model set up its own pose and before the arms are drawn;
 * draws each arm's held item through the mod; lights the hands by the held resource-pack models.
 */
@Mixin(class_759.class)
public class ItemInHandRendererMixin {

    /** The light the hands are drawn with, in the game's hand pass or a shader pack's. */
    @ModifyVariable(method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_746;I)V",
            at = @At("HEAD"), argsOnly = true)
    private int punchy$heldModelLight(int light, @Local(argsOnly = true) class_746 player) {
        // Replaces the light before the method body runs, so everything drawn in this call uses
        // the adjusted value.
        return CustomItemModelRenderer.heldItemLight(player, light);
    }

    @Inject(method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_746;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_591;method_2819(Lnet/minecraft/class_746;)V", shift = At.Shift.AFTER))
    private void punchy$poseArms(float partialTick, class_4587 poseStack, class_11659 collector, class_746 player, int light, CallbackInfo ci) {
        // Needed to reach the model field of the target class from inside the mixin.
        class_759 self = (class_759) (Object) this;
        // Order matters: the animation manager poses first, then the arm tuning, then the shield
        // kick, each on top of the pose left by the step before.
        PunchyAnimationManager.applyArmPose(Map.of("right_arm", self.model.field_3401, "left_arm", self.model.field_27433), partialTick);
        PunchyArmRenderer.poseArm(player, class_1306.field_6183, self.model.field_3401, partialTick);
        PunchyArmRenderer.poseArm(player, class_1306.field_6182, self.model.field_27433, partialTick);
        ShieldImpactPhysics.get().applyToArm(class_1306.field_6183, self.model.field_3401, partialTick);
        ShieldImpactPhysics.get().applyToArm(class_1306.field_6182, self.model.field_27433, partialTick);
        // The particles the arm clips' keyframes schedule, from the arm parts.
        class_310 client = class_310.method_1551();
        // Runs after all posing steps, so particles start from the final arm positions; each arm
        // gets its own call with only its own part.
        ModelPartsParticleSystem.emitPendingForParts(client, class_1306.field_6183, Map.of("right_arm", self.model.field_3401));
        ModelPartsParticleSystem.emitPendingForParts(client, class_1306.field_6182, Map.of("left_arm", self.model.field_27433));
    }

    /** The game's item draw, at the place it gives the arm's item, goes through the mod's. */
    @WrapOperation(method = "method_3228(Lnet/minecraft/class_746;FLnet/minecraft/class_1268;Lnet/minecraft/class_1799;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V"))
    private void punchy$drawHeldItem(class_759 self, class_1309 entity, class_1799 stack, class_811 context, class_4587 poseStack,
                                     class_11659 collector, int light, Operation<Void> gameDraw,
                                     @Local(argsOnly = true) class_746 player, @Local(argsOnly = true) float partialTick) {
        // Only field_4323 selects field_6182; any other context draws for field_6183.
        class_1306 arm = context == class_811.field_4323 ? class_1306.field_6182 : class_1306.field_6183;
        class_630 armPart = arm == class_1306.field_6182 ? self.model.field_27433 : self.model.field_3401;
        // The mod decides what to draw: the callback runs the game's draw with the stack it is
        // given, keeping the original entity, context, pose stack, collector and light.
        PunchyArmRenderer.renderHeldItem(player, arm, armPart, stack, poseStack, collector, light, partialTick,
                drawn -> gameDraw.call(self, entity, drawn, context, poseStack, collector, light));
    }
}
