/*
 * Static invoker for class_1921's method_75940, which builds a render type from a name and a
 * setup.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Makes render types of the mod's own render setups. */
@Mixin(class_1921.class)
public interface RenderTypeAccessor {

    @Invoker("method_75940")
    static class_1921 punchy$create(String name, class_12247 setup) {
        // Mixin replaces this body; reaching the throw means the mixin did not apply.
        throw new AssertionError();
    }
}
