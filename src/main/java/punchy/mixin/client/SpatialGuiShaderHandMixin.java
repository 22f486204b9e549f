/*
 * Draws the hand late in method_3172 of class_757, just before the popMatrix call on the matrix
 * stack, while a shader pack is in use and SpatialGuiCompat is handling the screen. This is the
 * later draw for the hand that SpatialGuiIrisHandMixin cancels under the same two conditions. It
 * uses the pose stack held in local slot 4 and draws through field_4012.method_22976.
 */
package punchy.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1934;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.glow.GlowIris;
import punchy.compat.SpatialGuiCompat;

@Mixin(class_757.class)
public class SpatialGuiShaderHandMixin {
    @Inject(
        method = "method_3172(FZLorg/joml/Matrix4f;)V",
        at = @At(
            value = "INVOKE",
            target = "Lorg/joml/Matrix4fStack;popMatrix()Lorg/joml/Matrix4fStack;"
        ),
        require = 1
    )
    private void punchy$renderHandAfterSpatialGui(
        float partialTick,
        boolean sleeping,
        Matrix4f modelView,
        CallbackInfo ci,
        @Local(index = 4) class_4587 poseStack
    ) {
        class_310 client = class_310.method_1551();
        // Any one failing check skips the draw: sleeping, no player or game mode, the method_31034
        // check on the camera setting, field_1842 set, game mode field_9219, no shader pack, or a
        // screen that SpatialGuiCompat is not handling.
        if (sleeping
            || client.field_1724 == null
            || client.field_1761 == null
            || !client.field_1690.method_31044().method_31034()
            || client.field_1690.field_1842
            || client.field_1761.method_2920() == class_1934.field_9219
            || !GlowIris.shaderPackInUse()
            || !SpatialGuiCompat.isHandlingScreen(client)) {
            return;
        }
        ((class_757)(Object)this).field_4012.method_22976(
            partialTick,
            poseStack,
            ((class_757)(Object)this).method_72910(),
            client.field_1724,
            client.method_1561().method_23839(client.field_1724, partialTick)
        );
    }
}
