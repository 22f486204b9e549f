/*
 * Mixin accessor that reads field_7513 from a player cast to this interface.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_1536;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The fishing hook a player has cast, or null. */
@Mixin(class_1657.class)
public interface PlayerFishingAccessor {

    @Accessor("field_7513")
    class_1536 punchy$getFishing();
}
