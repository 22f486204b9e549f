/*
 * Mixin accessor that returns field_3661 from a model part cast to this interface.
 */
package punchy.mixin.client.accessor;

import java.util.Map;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a model part's children by name. */
@Mixin(class_630.class)
public interface ModelPartAccessor {

    /**
     * Gives the map object the part holds.
     */
    @Accessor("field_3661")
    Map<String, class_630> punchy$getChildren();
}
