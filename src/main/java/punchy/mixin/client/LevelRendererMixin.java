/*
 * Runs at the head of the level render method, so each frame the fishing line and the particle
 * space transform get this frame's camera, view and projection before the rest of the method
 * draws. The released particles are then stepped by the partial tick and submitted to the same
 * collector.
 */
package punchy.mixin.client;

import net.minecraft.class_11659;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ParticleSpaceTransform;
import punchy.client.render.FishingLineAttachment;

/**
 * Hands the level's camera, view and projection to the fishing line and the particles as the level
 * is drawn; the particles released from the hands move on and are drawn in the level.
 */
@Mixin(class_761.class)
public class LevelRendererMixin {

    /**
     * HEAD means these four calls run once per level render, ahead of everything else in the
     * method.
     */
    @Inject(method = "method_22710(Lnet/minecraft/class_4184;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;FLnet/minecraft/class_11659;)V",
            at = @At("HEAD"))
    private void punchy$beginWorld(class_4184 camera, Matrix4f view, Matrix4f projection, float partialTick, class_11659 collector, CallbackInfo ci) {
        FishingLineAttachment.beginWorld(camera, view, projection);
        ParticleSpaceTransform.world(view, projection);
        // Advancing comes before rendering, so the released particles are drawn at this frame's
        // positions.
        ModelPartsParticleSystem.advanceWorldParticles(class_310.method_1551(), partialTick);
        // A new pose stack starts from identity, so the particles get no transform from any stack
        // the level uses.
        ModelPartsParticleSystem.renderReleasedParticlesInWorld(class_310.method_1551(), collector, new class_4587());
    }
}
