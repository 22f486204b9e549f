/*
 * Reports block-mining actions on class_636 to MiningActionTracker. For method_2910 and
 * method_2902, a HEAD hook records whether the target position holds a trackable block. A RETURN
 * hook then reports start, attempt or continue, using the call's boolean result and a hit location
 * taken from the client's current hit result. Any call to method_2925 reports a stop, with no
 * conditions. The capture flags are per-instance fields written at HEAD and read at RETURN of the
 * same method, so each pair depends on that order.
 */
package punchy.mixin.client;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.MiningActionTracker;

@Mixin(class_636.class)
public class MultiPlayerGameModeMiningMixin {
    /**
     * Read before method_2910 runs, because the call itself may change the block at pos and a
     * check at return could see a different state.
     */
    @Unique
    private boolean punchy$startTargetWasTrackable;

    @Unique
    private boolean punchy$continueTargetWasTrackable;

    @Inject(method = "method_2910(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z", at = @At("HEAD"))
    private void punchy$captureStartDestroy(
        class_2338 pos,
        class_2350 direction,
        CallbackInfoReturnable<Boolean> cir
    ) {
        this.punchy$startTargetWasTrackable = this.punchy$isTrackableMiningTarget(pos);
    }

    @Inject(method = "method_2910(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z", at = @At("RETURN"))
    private void punchy$onStartDestroy(
        class_2338 pos,
        class_2350 direction,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!this.punchy$startTargetWasTrackable) {
            return;
        }
        // May be null when the crosshair hit does not match pos and direction; the tracker
        // receives that null as it is.
        class_243 hitLocation = this.punchy$resolveHitLocation(pos, direction);
        // A true result counts as a start and anything else as an attempt, but only for targets
        // that were trackable at HEAD.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            MiningActionTracker.recordStart(pos, direction, hitLocation);
        } else {
            MiningActionTracker.recordAttempt(pos, direction, hitLocation);
        }
    }

    @Inject(method = "method_2902(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z", at = @At("HEAD"))
    private void punchy$captureContinueDestroy(
        class_2338 pos,
        class_2350 direction,
        CallbackInfoReturnable<Boolean> cir
    ) {
        this.punchy$continueTargetWasTrackable = this.punchy$isTrackableMiningTarget(pos);
    }

    @Inject(method = "method_2902(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z", at = @At("RETURN"))
    private void punchy$onContinueDestroy(
        class_2338 pos,
        class_2350 direction,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Continue events need both a true result and a target that was trackable before the call.
        if (Boolean.TRUE.equals(cir.getReturnValue()) && this.punchy$continueTargetWasTrackable) {
            MiningActionTracker.recordContinue(pos, direction, this.punchy$resolveHitLocation(pos, direction));
        }
    }

    @Inject(method = "method_2925()V", at = @At("HEAD"))
    private void punchy$onStopDestroy(CallbackInfo ci) {
        MiningActionTracker.recordStop();
    }

    @Unique
    private boolean punchy$isTrackableMiningTarget(class_2338 pos) {
        class_310 client = class_310.method_1551();
        // A missing client, missing world or null pos makes the target untrackable, so none of the
        // RETURN hooks report anything.
        if (client == null || client.field_1687 == null || pos == null) {
            return false;
        }
        class_2680 state = client.field_1687.method_8320(pos);
        // Trackable means the world returns a state and method_26215 is false for it.
        return state != null && !state.method_26215();
    }

    @Unique
    private class_243 punchy$resolveHitLocation(class_2338 pos, class_2350 direction) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1765 == null || pos == null) {
            return null;
        }
        class_239 hit = client.field_1765;
        if (!(hit instanceof class_3965 blockHit)
            || hit.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        if (!pos.equals(blockHit.method_17777())) {
            return null;
        }
        if (direction != null && blockHit.method_17780() != direction) {
            return null;
        }
        return blockHit.method_17784();
    }
}
