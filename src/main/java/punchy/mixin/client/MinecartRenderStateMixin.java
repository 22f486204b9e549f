/*
 * Adds a stored packed light to every minecart render state through MinecartLightState. Other code
 * can then set it, and MinecartRendererMixin reads it.
 */
package punchy.mixin.client;

import net.minecraft.class_10045;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import punchy.client.render.MinecartLightState;

/** Gives each minecart render state room for the light a held cart is drawn with. */
@Mixin(class_10045.class)
public class MinecartRenderStateMixin implements MinecartLightState {

    /**
     * -1 is the "nothing stored" value; any value of zero or more is applied by the renderer
     * mixin.
     */
    @Unique
    private int punchy$light = -1;

    @Override
    public void punchy$setLight(int packedLight) {
        this.punchy$light = packedLight;
    }

    @Override
    public int punchy$getLight() {
        return this.punchy$light;
    }
}
