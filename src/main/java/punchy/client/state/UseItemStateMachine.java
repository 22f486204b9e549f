/*
 * Answers from the registry id of the item in the active hand whether a use is a goat horn,
 * comparing the id as its full namespaced string; a null player or hand answers false.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * The item-use animations (eating, drinking, blowing a horn): which of the game's item uses count
 * as using an item.
 */
public final class UseItemStateMachine {
    private static final String GOAT_HORN = "minecraft:goat_horn";

    private UseItemStateMachine() {
    }

    /**
     * True when the item used in that hand is a goat horn: blowing a horn does not count as
     * using an item.
     */
    public static boolean shouldMaskVanillaHornUse(class_746 player, class_1268 activeHand) {
        return player != null && activeHand != null
                && GOAT_HORN.equals(class_7923.field_41178.method_10221(player.method_5998(activeHand).method_7909()).toString());
    }
}
