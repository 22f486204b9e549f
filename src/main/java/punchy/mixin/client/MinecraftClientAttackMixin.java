/*
 * Brackets the client's attack method. At HEAD it opens a gesture and settles the critical
 * candidate from the current crosshair target. At RETURN it records a main-hand attack, so the
 * candidate is always settled before recordAttack sees the press.
 */
package punchy.mixin.client;

import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_3966;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.AttackActionTracker;

/**
 * Reports each attack press to AttackActionTracker: a new input gesture, whether a hit on an
 * entity counts as critical (judged before the attack spends the player's attack strength), and
 * the attack itself with the main hand.
 */
@Mixin(class_310.class)
public class MinecraftClientAttackMixin {

    @Inject(method = "method_1536()Z", at = @At("HEAD"))
    private void punchy$beforeAttack(CallbackInfoReturnable<Boolean> cir) {
        class_310 client = (class_310) (Object) this;
        AttackActionTracker.beginInputGesture();
        // Only a class_3966 target records a candidate. Any other target, or null, clears a
        // pending critical, so none from an earlier press carries over.
        if (client.field_1765 instanceof class_3966) {
            AttackActionTracker.recordCriticalCandidate(client);
        } else {
            AttackActionTracker.clearPendingCritical();
        }
    }

    @Inject(method = "method_1536()Z", at = @At("RETURN"))
    private void punchy$afterAttack(CallbackInfoReturnable<Boolean> cir) {
        // RETURN fires on every return of method_1536, whatever boolean it gives, so each call
        // records one attack with field_5808.
        AttackActionTracker.recordAttack(class_1268.field_5808);
    }
}
