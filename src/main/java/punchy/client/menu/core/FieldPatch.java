/*
 * Holds four reflected fields, made accessible once in the constructor, and tracks at most one
 * patched player together with its saved values. apply may be called again and again on the same
 * player and then overwrites only the live fields, because saving happens only when the target
 * changes. restore clears the player first, so a second call returns at once.
 */
package punchy.client.menu.core;

import java.lang.reflect.Field;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_746;

/**
 * Forces a player's use state (the item in use, its remaining ticks, whether it is in use, the
 * hand) through its fields, and rolls it back. The first {@link #apply} saves the player's own
 * values; {@link #restore} writes them back once and may be called at any time, again and again.
 */
public final class FieldPatch {

    private final Field useItem;
    private final Field useItemRemaining;
    private final Field usingItem;
    private final Field usedHand;

    /** The patched player, or null while nothing is patched. */
    private class_746 player;
    private Object savedItem;
    private Object savedRemaining;
    private Object savedUsing;
    private Object savedHand;

    public FieldPatch(Field useItem, Field useItemRemaining, Field usingItem, Field usedHand) {
        this.useItem = open(useItem);
        this.useItemRemaining = open(useItemRemaining);
        this.usingItem = open(usingItem);
        this.usedHand = open(usedHand);
    }

    private static Field open(Field field) {
        field.setAccessible(true);
        return field;
    }

    public void apply(class_746 target, class_1799 stack, int remainingTicks, boolean using, class_1268 hand)
            throws IllegalAccessException {
        // This is an identity comparison, so a new player instance counts as a new target even if
        // it stands for the same player.
        if (player != target) {
            // Another player's values go back first; the new player's are saved before any write.
            restore();
            savedItem = useItem.get(target);
            savedRemaining = useItemRemaining.get(target);
            savedUsing = usingItem.get(target);
            savedHand = usedHand.get(target);
            player = target;
        }
        useItem.set(target, stack);
        useItemRemaining.set(target, remainingTicks);
        usingItem.set(target, using);
        usedHand.set(target, hand);
    }

    public void restore() throws IllegalAccessException {
        class_746 target = player;
        if (target == null) {
            return;
        }
        // Cleared before the writes, so a repeated call to restore does nothing.
        player = null;
        useItem.set(target, savedItem);
        useItemRemaining.set(target, savedRemaining);
        usingItem.set(target, savedUsing);
        usedHand.set(target, savedHand);
        // Drops the saved references so the old stack and hand are not held after the rollback.
        savedItem = savedRemaining = savedUsing = savedHand = null;
    }
}
