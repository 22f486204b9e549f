package punchy.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_310;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import punchy.client.modelparts.ParticleSpaceTransform;
import punchy.client.render.CustomItemModelRenderer;
import punchy.client.render.FishingLineAttachment;

/**
 * Hands the projection the hands are drawn with to the fishing line and the particles, and lights
 * the hands by the held resource-pack models.
 */
@Mixin(class_757.class)
public class GameRendererMixin {

    @ModifyExpressionValue(method = "method_3172(FZLorg/joml/Matrix4f;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_757;method_22973(F)Lorg/joml/Matrix4f;"))
    private Matrix4f punchy$handProjection(Matrix4f projection) {
        FishingLineAttachment.handProjection(projection);
        ParticleSpaceTransform.hand(projection);
        return projection;
    }

    @ModifyExpressionValue(method = "method_3172(FZLorg/joml/Matrix4f;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_898;method_23839(Lnet/minecraft/class_1297;F)I"))
    private int punchy$heldModelLight(int light) {
        return CustomItemModelRenderer.heldItemLight(class_310.method_1551().field_1724, light);
    }
}
