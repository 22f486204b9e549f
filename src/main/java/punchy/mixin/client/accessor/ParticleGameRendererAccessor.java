/*
 * Invoker that calls the game renderer's method_3196 on a renderer cast to this interface.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Asks the game renderer for its field of view, as its hand pass does, for the particles. */
@Mixin(class_757.class)
public interface ParticleGameRendererAccessor {

    /**
     * Camera, partial tick and flag go to method_3196 unchanged, and its float comes back as is.
     */
    @Invoker("method_3196")
    float punchy$particleHandFov(class_4184 camera, float partialTick, boolean useFovSetting);
}
