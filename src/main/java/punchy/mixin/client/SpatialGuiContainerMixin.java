/*
 * Reports container screen interactions on class_465 to SpatialGuiCompat. Handled clicks from the
 * super method_25402 call are reported as interface control clicks. Drags are tracked by copying
 * the quick-craft slot set at the head of method_25403 and reporting each slot added by the time
 * it returns. Slot clicks in method_2383 store the cursor stack at HEAD and pass it with the
 * cursor at RETURN. class_481 instances are skipped in the click hooks, because
 * SpatialGuiCreativeContainerMixin reports their clicks through its own path.
 */
package punchy.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_11909;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_465;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.compat.SpatialGuiCompat;

@Mixin(class_465.class)
public abstract class SpatialGuiContainerMixin {
    @Shadow
    protected class_1703 field_2797;

    @Shadow
    @Final
    protected Set<class_1735> field_2793;

    /**
     * Holds the cursor stack taken at the head of the last non-creative slot click; field_8037
     * until the first click.
     */
    @Unique
    private class_1799 punchy$cursorBefore = class_1799.field_8037;

    /**
     * Starts empty and is replaced at the head of every drag call.
     */
    @Unique
    private Set<class_1735> punchy$quickCraftBefore = Set.of();

    @ModifyExpressionValue(
        method = "method_25402(Lnet/minecraft/class_11909;Z)Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_437;method_25402(Lnet/minecraft/class_11909;Z)Z"
        )
    )
    private boolean punchy$onContainerControlClick(boolean handled) {
        // Only handled clicks are reported, and the value is returned unchanged, so the screen's
        // own handling is not affected.
        if (handled) {
            SpatialGuiCompat.onInterfaceControlClicked();
        }
        return handled;
    }
    @Inject(method = "method_25403(Lnet/minecraft/class_11909;DD)Z", at = @At("HEAD"))
    private void punchy$beforeSpatialDrag(class_11909 event, double horizontal, double vertical, CallbackInfoReturnable<Boolean> cir) {
        // field_2793 is final and changes in place, so a new set is needed; keeping the reference
        // would make the before and after sets identical.
        this.punchy$quickCraftBefore = new HashSet<>(this.field_2793);
    }

    @Inject(method = "method_25403(Lnet/minecraft/class_11909;DD)Z", at = @At("RETURN"))
    private void punchy$afterSpatialDrag(class_11909 event, double horizontal, double vertical, CallbackInfoReturnable<Boolean> cir) {
        // Leaves early when the set did not grow. This also means a drag that removes one slot and
        // adds another at the same size reports nothing.
        if (this.field_2793.size() <= this.punchy$quickCraftBefore.size()) {
            return;
        }
        for (class_1735 slot : this.field_2793) {
            if (!this.punchy$quickCraftBefore.contains(slot)) {
                // Called once for each new slot, passing the current cursor stack rather than the
                // slot. For example, a set growing from 2 to 4 slots gives two calls.
                SpatialGuiCompat.onDragSlotAdded((class_465)(Object)this, this.field_2797.method_34255());
            }
        }
    }

    @Inject(method = "method_2383(Lnet/minecraft/class_1735;IILnet/minecraft/class_1713;)V", at = @At("HEAD"))
    private void punchy$beforeSpatialClick(class_1735 slot, int slotId, int button, class_1713 action, CallbackInfo ci) {
        if ((Object)this instanceof class_481) {
            return;
        }
        // Taken before the click runs, so it can be compared at RETURN with the cursor the click
        // left behind.
        this.punchy$cursorBefore = this.field_2797.method_34255().method_7972();
    }

    @Inject(method = "method_2383(Lnet/minecraft/class_1735;IILnet/minecraft/class_1713;)V", at = @At("RETURN"))
    private void punchy$afterSpatialClick(class_1735 slot, int slotId, int button, class_1713 action, CallbackInfo ci) {
        if ((Object)this instanceof class_481) {
            return;
        }
        // Every non-creative click is reported, even when the cursor did not change;
        // SpatialGuiCompat receives both stacks and the click action.
        SpatialGuiCompat.onCursorChanged(
            (class_465)(Object)this,
            slot,
            this.punchy$cursorBefore,
            this.field_2797.method_34255(),
            action
        );
    }
}
