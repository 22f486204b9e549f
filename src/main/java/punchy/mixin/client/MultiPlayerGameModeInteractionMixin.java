/*
 * At every return of the block-use method, forwards the hand and the hit block's position to
 * InteractionStateMachine when the returned result qualifies.
 */
package punchy.mixin.client;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.InteractionStateMachine;

/** Reports each use of a block that did something (a chest opening) to InteractionStateMachine. */
@Mixin(class_636.class)
public class MultiPlayerGameModeInteractionMixin {

    @Inject(method = "method_2896(Lnet/minecraft/class_746;Lnet/minecraft/class_1268;Lnet/minecraft/class_3965;)Lnet/minecraft/class_1269;", at = @At("RETURN"))
    private void punchy$afterUseItemOn(class_746 player, class_1268 hand, class_3965 hit, CallbackInfoReturnable<class_1269> cir) {
        // Only results for which method_23665 is true are recorded; any other result leaves the
        // state machine untouched.
        if (cir.getReturnValue().method_23665()) {
            // method_17777 gives the block position of the hit, which the state machine is keyed
            // by.
            InteractionStateMachine.recordBlockUse(hand, hit.method_17777());
        }
    }
}
