/*
 * Mixin accessor for two fields of an item render layer, read by casting the layer to this
 * interface.
 */
package punchy.mixin.client.accessor;

import java.util.List;

import net.minecraft.class_10444;
import net.minecraft.class_777;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads an item render layer's quads and whether they are lit as a block. */
@Mixin(class_10444.class_10446.class)
public interface ItemStackRenderStateLayerAccessor {

    /**
     * Returns the layer's own list reference, so changes made through it reach the layer.
     */
    @Accessor("field_55344")
    List<class_777> punchy$getQuads();

    @Accessor("field_55345")
    boolean punchy$usesBlockLight();
}
