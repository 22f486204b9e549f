/*
 * Reports recipe book clicks that class_507's method_25402 handled to SpatialGuiCompat as
 * interface control clicks.
 */
package punchy.mixin.client;

import net.minecraft.class_11909;
import net.minecraft.class_507;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.compat.SpatialGuiCompat;

@Mixin(class_507.class)
public abstract class SpatialGuiRecipeBookMixin {
    @Inject(
        method = "method_25402(Lnet/minecraft/class_11909;Z)Z",
        at = @At("RETURN")
    )
    private void punchy$onRecipeBookClick(class_11909 event, boolean previouslyPressed, CallbackInfoReturnable<Boolean> cir) {
        // Only a true return value is reported; unhandled clicks send nothing.
        if (cir.getReturnValue()) {
            SpatialGuiCompat.onInterfaceControlClicked();
        }
    }
}
