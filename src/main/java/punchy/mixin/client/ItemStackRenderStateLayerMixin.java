/*
 * Hooks the moment an item render layer passes its quads to the submit collector. At that point
 * FishingLineAttachment gets the layer and the matrix it is queued with. Deciding which layers
 * matter is left to capture.
 */
package punchy.mixin.client;

import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.FishingLineAttachment;

/**
 * Shows each item layer to the fishing line as it is submitted, with the pose it is submitted at
 * (its model space to view space); only a held rod's draw is captured.
 */
@Mixin(class_10444.class_10446.class)
public class ItemStackRenderStateLayerMixin {

    /**
     * The injection point is the INVOKE of method_73480, so the pose stack is read in the state in
     * which it is passed to that call.
     */
    @Inject(method = "method_65615(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;III)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_11659;method_73480(Lnet/minecraft/class_4587;Lnet/minecraft/class_811;III[ILjava/util/List;Lnet/minecraft/class_1921;Lnet/minecraft/class_10444$class_10445;)V"))
    private void punchy$captureRodTip(class_4587 poseStack, class_11659 collector, int light, int overlay, int outline, CallbackInfo ci) {
        // The cast goes through Object because at compile time the mixin class is not the target
        // type. method_23760().method_23761() gives the top pose entry's model matrix, which is
        // handed over as is; this call makes no copy.
        FishingLineAttachment.capture((class_10444.class_10446) (Object) this, poseStack.method_23760().method_23761());
    }
}
