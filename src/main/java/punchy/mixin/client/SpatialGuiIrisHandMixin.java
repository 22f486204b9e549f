/*
 * Holds back the early hand pass of the Iris HandRenderer while a shader pack is in use and
 * SpatialGuiCompat is handling the current screen. It cancels renderSolid and renderTranslucent at
 * their heads, and SpatialGuiShaderHandMixin draws the hand later under the same two conditions.
 */
package punchy.mixin.client;

import net.minecraft.class_11661;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.glow.GlowIris;
import punchy.compat.SpatialGuiCompat;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/pathways/HandRenderer")
public class SpatialGuiIrisHandMixin {
    @Shadow
    private class_11661 submitNodeCollector;

    /**
     * Checked fresh on each call, so the decision follows the current shader pack and screen state
     * every frame.
     */
    private static boolean punchy$useLateHand() {
        return GlowIris.shaderPackInUse()
            && SpatialGuiCompat.isHandlingScreen(class_310.method_1551());
    }

    @Inject(method = "renderSolid", at = @At("HEAD"), cancellable = true, require = 1)
    private void punchy$skipEarlySolidHand(CallbackInfo ci) {
        if (punchy$useLateHand()) {
            ci.cancel();
        }
    }

    @Inject(method = "renderTranslucent", at = @At("HEAD"), cancellable = true, require = 1)
    private void punchy$skipEarlyTranslucentHand(CallbackInfo ci) {
        if (punchy$useLateHand()) {
            // The translucent path still calls method_72954 on the collector before cancelling,
            // which the solid path does not.
            this.submitNodeCollector.method_72954();
            ci.cancel();
        }
    }
}
