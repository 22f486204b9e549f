/*
 * Wraps an item registry id string; of is a plain factory with no validation.
 */
package punchy.client.menu.core;

/** An item, by its registry id ({@code minecraft:iron_sword}). */
public record ItemKey(String id) {

    public static ItemKey of(String itemId) {
        return new ItemKey(itemId);
    }
}
