/*
 * Hooks the Iris shader mod's HandRenderer by name; @Pseudo lets this mixin load even when that
 * class is absent. At the head of setupGlState it computes a hand field of view through
 * ParticleGameRendererAccessor. It then passes the projection built from that fov by method_22973
 * to ParticleSpaceTransform.hand, so particle code can use the same projection as the hand pass.
 */
package punchy.mixin.client;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.modelparts.ParticleSpaceTransform;
import punchy.mixin.client.accessor.ParticleGameRendererAccessor;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/pathways/HandRenderer")
public class ParticleIrisHandMixin {
    /**
     * remap = false because setupGlState is named in Iris's own code, and require = 1 makes the
     * injection fail loudly if that method cannot be found.
     */
    @Inject(
        method = "setupGlState",
        at = @At("HEAD"),
        remap = false,
        require = 1
    )
    private void punchy$captureParticleProjection(
        class_757 renderer,
        class_4184 camera,
        Matrix4fc view,
        float partialTick,
        CallbackInfoReturnable<class_4587> cir
    ) {
        float fov = ((ParticleGameRendererAccessor)renderer).punchy$particleHandFov(camera, partialTick, false);
        ParticleSpaceTransform.hand(renderer.method_22973(fov));
    }
}
