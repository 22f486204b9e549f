/*
 * Ties the mod to two points of the client. At the tail of each tick it passes the client to
 * PunchyClient.onClientTick. Around the reload method, the head opens a reload for the
 * missing-pack warnings. The tail hands the new resource manager to the animation, model parts,
 * bedrock item and glow systems, clears all particles, and closes the warnings with the loaded
 * resources.
 */
package punchy.mixin.client;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.PunchyClient;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.glow.GlowRender;
import punchy.client.gui.MissingAnimationPackWarnings;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;

/**
 * Joins the mod to the client's loop: the end of each tick, and the start and end of a resource
 * reload.
 */
@Mixin(class_310.class)
public class MinecraftClientMixin {

    @Inject(method = "method_1574()V", at = @At("TAIL"))
    private void punchy$afterTick(CallbackInfo ci) {
        PunchyClient.onClientTick((class_310) (Object) this);
    }

    @Inject(method = "method_1521()V", at = @At("HEAD"))
    private void punchy$beforeResourceReload(CallbackInfo ci) {
        MissingAnimationPackWarnings.beginReload();
    }

    @Inject(method = "method_1521()V", at = @At("TAIL"))
    private void punchy$afterResourceReload(CallbackInfo ci) {
        PunchyAnimationManager.onResourceReload(((class_310) (Object) this).method_1478());
        ModelPartsSystem.get().onResourceReload(((class_310) (Object) this).method_1478());
        BedrockItemSystem.get().onResourceReload(((class_310) (Object) this).method_1478());
        GlowRender.reload(((class_310) (Object) this).method_1478());
        // The reset runs after every system has reloaded and before the warnings are closed.
        ModelPartsParticleSystem.resetAll();
        // Runs last, so it sees the resources after all systems have taken them; it closes the
        // reload that beginReload opened at HEAD.
        MissingAnimationPackWarnings.resourcesLoaded(((class_310) (Object) this).method_1478());
    }
}
