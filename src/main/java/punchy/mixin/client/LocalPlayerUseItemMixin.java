/*
 * Wraps the living-entity start-using-item method with a HEAD and TAIL pair. The head stores
 * whether an item was already in use, and the tail compares that with the state afterwards. The
 * mixin applies to every living entity, so the tail keeps only class_746 instances.
 */
package punchy.mixin.client;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.UseActionTracker;

/**
 * Records each item use the local player starts with UseActionTracker: a call that finds an item
 * already in use, or starts none, is not a new use.
 */
@Mixin(class_1309.class)
public class LocalPlayerUseItemMixin {
    /**
     * A per-entity scratch flag, written at HEAD and read at TAIL of the same call; it means
     * nothing outside that pair.
     */
    @Unique
    private boolean punchy$wasUsingItem;

    @Inject(method = "method_6019(Lnet/minecraft/class_1268;)V", at = @At("HEAD"))
    private void punchy$beforeStartUsingItem(class_1268 hand, CallbackInfo ci) {
        this.punchy$wasUsingItem = ((class_1309) (Object) this).method_6115();
    }

    @Inject(method = "method_6019(Lnet/minecraft/class_1268;)V", at = @At("TAIL"))
    private void punchy$afterStartUsingItem(class_1268 hand, CallbackInfo ci) {
        class_1309 self = (class_1309) (Object) this;
        // Example: not using before and using after records a use. Using before and after, or not
        // using after, records nothing.
        if (self instanceof class_746 && !this.punchy$wasUsingItem && self.method_6115()) {
            UseActionTracker.recordUse(hand);
        }
    }
}
