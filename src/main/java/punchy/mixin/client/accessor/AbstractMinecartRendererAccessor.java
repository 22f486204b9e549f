/*
 * Mixin invoker that lets other code call the cart renderer's method_4064 on a renderer cast to
 * this interface.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_10045;
import net.minecraft.class_11659;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_889;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches the minecart renderer's protected submit of the block a cart carries. */
@Mixin(class_889.class)
public interface AbstractMinecartRendererAccessor {

    /**
     * The arguments pass straight through: cart state, block to draw, pose stack, queue and packed
     * light.
     */
    @Invoker("method_4064")
    void punchy$submitMinecartContents(class_10045 state, class_2680 blockState, class_4587 pose, class_11659 queue, int light);
}
