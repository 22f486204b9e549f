/*
 * Overrides where the fishing line starts. The game's own computation is skipped only when the
 * player is a class_746 and FishingLineAttachment gives an anchor for it; any other player, or no
 * anchor, lets the game's method run unchanged.
 */
package punchy.mixin.client;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_746;
import net.minecraft.class_906;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.render.FishingLineAttachment;

/** The local player's fishing line starts at the rod tip as it was drawn in first person. */
@Mixin(class_906.class)
public class FishingHookRendererMixin {

    @Inject(method = "method_61126(Lnet/minecraft/class_1657;F)Lnet/minecraft/class_243;", at = @At("HEAD"), cancellable = true)
    private void punchy$startAtRodTip(class_1657 player, float partialTick, CallbackInfoReturnable<class_243> cir) {
        if (player instanceof class_746 local) {
            // The anchor is looked up with the value class_906.method_65567 gives for the same
            // player.
            class_243 anchor = FishingLineAttachment.getWorldAnchor(local, class_906.method_65567(player));
            // Leaving the return value unset lets the game's own method compute the start as
            // usual.
            if (anchor != null) {
                cir.setReturnValue(anchor);
            }
        }
    }
}
