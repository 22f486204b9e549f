package punchy.mixin.client;

import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.ShieldImpactPhysics;

/**
 * Poses the first-person arm parts from the animation handlers, then adds a blocked hit's shield
 * kick, after the model set up its own pose and before the arms are drawn.
 */
@Mixin(class_759.class)
public class ItemInHandRendererMixin {

    @Inject(method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_746;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_591;method_2819(Lnet/minecraft/class_746;)V", shift = At.Shift.AFTER))
    private void punchy$poseArms(float partialTick, class_4587 poseStack, class_746 player, int light, CallbackInfo ci) {
        class_759 self = (class_759) (Object) this;
        PunchyAnimationManager.applyArmPose(Map.of("right_arm", self.model.field_3401, "left_arm", self.model.field_27433), partialTick);
        ShieldImpactPhysics.get().applyToArm(class_1306.field_6183, self.model.field_3401, partialTick);
        ShieldImpactPhysics.get().applyToArm(class_1306.field_6182, self.model.field_27433, partialTick);
    }
}
