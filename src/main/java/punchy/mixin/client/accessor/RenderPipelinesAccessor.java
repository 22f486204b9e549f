/*
 * Static invoker and accessor on class_10799: one registers a pipeline through method_67887, the
 * other reads the snippet held in field_60130.
 */
package punchy.mixin.client.accessor;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Registers the mod's own render pipelines, and reads the snippet entity pipelines start from. */
@Mixin(class_10799.class)
public interface RenderPipelinesAccessor {

    @Invoker("method_67887")
    static RenderPipeline punchy$register(RenderPipeline pipeline) {
        // Mixin replaces this body when it applies the interface, so the AssertionError is reached
        // only if the mixin did not apply.
        throw new AssertionError();
    }

    @Accessor("field_60130")
    static RenderPipeline.Snippet punchy$getMatricesFogLightDirSnippet() {
        // Replaced the same way as the invoker above.
        throw new AssertionError();
    }
}
