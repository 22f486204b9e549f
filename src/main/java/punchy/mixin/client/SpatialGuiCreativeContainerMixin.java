/*
 * Gives creative screens (class_481) the same cursor reporting that SpatialGuiContainerMixin skips
 * for them. The cursor stack is read from the screen's menu, cast to class_481.class_483, at the
 * head and at the return of method_2383. It also reports tab switches to SpatialGuiCompat.
 */
package punchy.mixin.client;

import net.minecraft.class_11909;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.compat.SpatialGuiCompat;

@Mixin(class_481.class)
public abstract class SpatialGuiCreativeContainerMixin {
    /**
     * Set at the head of each creative slot click and read at its return; field_8037 before the
     * first click.
     */
    @Unique
    private class_1799 punchy$creativeCursorBefore = class_1799.field_8037;

    @Inject(method = "method_2383(Lnet/minecraft/class_1735;IILnet/minecraft/class_1713;)V", at = @At("HEAD"))
    private void punchy$beforeCreativeClick(class_1735 slot, int slotId, int button, class_1713 action, CallbackInfo ci) {
        class_481 self = (class_481)(Object)this;
        // The cursor is read through the class_481.class_483 menu from method_17577, the same cast
        // used again at RETURN.
        this.punchy$creativeCursorBefore = ((class_481.class_483) self.method_17577()).method_34255().method_7972();
    }

    @Inject(method = "method_2383(Lnet/minecraft/class_1735;IILnet/minecraft/class_1713;)V", at = @At("RETURN"))
    private void punchy$afterCreativeClick(class_1735 slot, int slotId, int button, class_1713 action, CallbackInfo ci) {
        class_481 self = (class_481)(Object)this;
        SpatialGuiCompat.onCursorChanged(
            self,
            slot,
            this.punchy$creativeCursorBefore,
            ((class_481.class_483) self.method_17577()).method_34255(),
            action
        );
    }

    /**
     * Runs just before each call to method_2466 inside method_25406, so the tab click is reported
     * before the tab change itself is made.
     */
    @Inject(
        method = "method_25406(Lnet/minecraft/class_11909;)Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_481;method_2466(Lnet/minecraft/class_1761;)V"
        )
    )
    private void punchy$onCreativeTabClick(class_11909 event, CallbackInfoReturnable<Boolean> cir) {
        SpatialGuiCompat.onTabClicked((class_481)(Object)this);
    }
}
