/*
 * Redirects the call to method_23070 inside method_23067 so the fire overlay sprite is drawn only
 * when the mod is off or its enhanced fire arm effects are turned off. Otherwise the call is
 * dropped.
 */
package punchy.mixin.client;

import net.minecraft.class_1058;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import punchy.config.PunchyConfig;

@Mixin(class_4603.class)
public class ScreenEffectRendererMixin {

    /**
     * The body only runs if the invoker was never applied; Mixin replaces it with a call to
     * method_23070.
     */
    @Invoker("method_23070")
    private static void punchy$renderFire(class_4587 poseStack, class_4597 buffer, class_1058 sprite) {
        throw new AssertionError();
    }

    @Redirect(
        method = "method_23067(ZFLnet/minecraft/class_11659;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4603;method_23070(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;" +
                "Lnet/minecraft/class_1058;)V"
        )
    )
    private void punchy$skipFireOverlay(class_4587 poseStack, class_4597 buffer, class_1058 sprite) {
        // When this condition is false nothing is drawn. Since the redirect replaces the call
        // itself, leaving this branch out would also remove the overlay when the mod is disabled.
        if (!PunchyConfig.isModEnabled() || PunchyConfig.disableEnhancedFireArmEffects()) {
            punchy$renderFire(poseStack, buffer, sprite);
        }
    }
}
