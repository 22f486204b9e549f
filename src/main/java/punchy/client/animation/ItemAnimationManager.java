/*
 * Keeps, per hand, a map from animation type names to Boolean flags that state code sets and
 * clears and other layers query. Only a stored TRUE counts as active; a stored false or null reads
 * like an absent type.
 */
package punchy.client.animation;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_310;

/**
 * Animation types a hand holds on to while an item is in use (such as {@code useItem} while a
 * bow is drawn), which other layers ask about.
 */
public final class ItemAnimationManager {
    private static final String USE_ITEM = "useItem";
    private static final Map<class_1268, Map<String, Boolean>> PERSISTENT = new EnumMap<>(class_1268.class);

    private ItemAnimationManager() {
    }

    /**
     * Sets the hand's value for the type; with {@code replace} false an existing value is kept.
     */
    public static void setPersistentType(class_1268 hand, String type, Boolean value, boolean replace) {
        if (hand == null || type == null) {
            return;
        }
        Map<String, Boolean> types = PERSISTENT.computeIfAbsent(hand, h -> new HashMap<>());
        // containsKey means a stored false or null still blocks a non-replacing set. For example,
        // after setPersistentType(hand, useItem, false, true), a call with true and replace false
        // leaves false.
        if (replace || !types.containsKey(type)) {
            types.put(type, value);
        }
    }

    public static void clearPersistentType(class_1268 hand, String type) {
        Map<String, Boolean> types = PERSISTENT.get(hand);
        if (types != null) {
            types.remove(type);
        }
    }

    /** True when either hand holds the type as true. */
    public static boolean isTypeActive(String type) {
        for (Map<String, Boolean> types : PERSISTENT.values()) {
            if (Boolean.TRUE.equals(types.get(type))) {
                return true;
            }
        }
        return false;
    }

    /** An arm whose hand is using an item keeps its use pose instead of swimming. */
    public static boolean isSwimSuppressed(class_1306 arm) {
        // The arm is turned into a hand through the player's main arm, so the flag is read from
        // whichever hand that arm holds. With no player, the main hand is read.
        class_1268 hand = PunchyAnimationManager.getHandForArm(class_310.method_1551(), arm);
        Map<String, Boolean> types = PERSISTENT.get(hand);
        return types != null && Boolean.TRUE.equals(types.get(USE_ITEM));
    }
}
