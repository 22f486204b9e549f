/*
 * Catches the projection matrix where the game creates it in method_3172 and shares that matrix
 * with FishingLineAttachment and ParticleSpaceTransform. The matrix is then returned to the game
 * so its own rendering goes on with it.
 */
package punchy.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import punchy.client.modelparts.ParticleSpaceTransform;
import punchy.client.render.FishingLineAttachment;

/**
 * Hands the projection the hands are drawn with to the fishing line and the particles.
 */
@Mixin(class_757.class)
public class GameRendererMixin {

    @ModifyExpressionValue(method = "method_3172(FZLorg/joml/Matrix4f;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_757;method_22973(F)Lorg/joml/Matrix4f;"))
    private Matrix4f punchy$handProjection(Matrix4f projection) {
        // Both receive the same matrix instance within a frame, so the line and the particles line
        // up with the drawn hands.
        FishingLineAttachment.handProjection(projection);
        ParticleSpaceTransform.hand(projection);
        // The same object is returned, so the game keeps drawing with it.
        return projection;
    }
}
