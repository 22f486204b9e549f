/*
 * Both hooks hang on the same shader-pack check, so each frame the hands come either from the
 * level-end Iris passes or from the game's own hand pass, never both.
 */
package net.irisshaders.iris.mixin;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.pathways.HandRenderer;
import net.minecraft.class_11659;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_759;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The Iris stand-in's hooks in the game renderer: with a shader pack in use, the hands are drawn by
 * {@link HandRenderer} at the end of the level, and the game's hand pass leaves them out.
 */
@Mixin(class_757.class)
public abstract class MixinGameRenderer {

    @Inject(method = "method_3188(F)V", at = @At("TAIL"))
    private void iris$renderHands(float partialTick, CallbackInfo ci) {
        if (!IrisApi.getInstance().isShaderPackInUse()) {
            return;
        }
        class_757 self = (class_757) (Object) this;
        class_4184 camera = self.method_19418();
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));
        HandRenderer.INSTANCE.renderSolid(view, partialTick, camera, self);
        HandRenderer.INSTANCE.renderTranslucent(view, partialTick, camera, self);
    }

    @WrapWithCondition(method = "method_3172(FZLorg/joml/Matrix4f;)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_759;method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_746;I)V"))
    private boolean iris$leaveOutGameHands(class_759 renderer, float partialTick, class_4587 poseStack, class_11659 collector,
                                           class_746 player, int light) {
        return !IrisApi.getInstance().isShaderPackInUse();
    }
}
