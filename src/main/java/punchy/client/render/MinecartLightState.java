/*
 * Lets the minecart render state carry a packed light value for a cart drawn in hand, through a
 * setter and a getter.
 */
package punchy.client.render;

/**
 * Added to the minecart render state: the light a held cart is drawn with, which the minecart
 * renderer uses in place of the light it worked out for the cart's place in the level.
 */
public interface MinecartLightState {

    void punchy$setLight(int packedLight);

    /** The stored light, or -1 when none was stored. */
    int punchy$getLight();
}
