/*
 * At the head of the cart renderer's submit method, puts the stored light on the state before any
 * drawing reads it.
 */
package punchy.mixin.client;

import net.minecraft.class_10045;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_889;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.MinecartLightState;

/** A cart whose state carries a stored light (a held cart) is drawn with that light. */
@Mixin(class_889.class)
public class MinecartRendererMixin {

    @Inject(method = "method_3936(Lnet/minecraft/class_10045;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V",
            at = @At("HEAD"))
    private void punchy$useStoredLight(class_10045 state, class_4587 poseStack, class_11659 collector, class_12075 camera, CallbackInfo ci) {
        // The cast holds for every class_10045, because MinecartRenderStateMixin makes that class
        // implement MinecartLightState.
        int light = ((MinecartLightState) state).punchy$getLight();
        // A negative value, including the default -1, keeps the light the state already had; zero
        // is a valid packed light and is applied.
        if (light >= 0) {
            // The state object itself is overwritten, so the new light stays on that state after
            // this call.
            state.field_61820 = light;
        }
    }
}
