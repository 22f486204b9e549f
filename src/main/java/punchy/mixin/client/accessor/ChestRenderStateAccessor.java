/*
 * Mixin accessor that writes field_62684 on a chest render state cast to this interface.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_11959;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets how far a chest render state's lid stands open (0 closed, 1 open). */
@Mixin(class_11959.class)
public interface ChestRenderStateAccessor {

    @Accessor("field_62684")
    void punchy$setOpen(float open);
}
