package punchy.client.menu.punchy;

import punchy.client.menu.core.ItemKey;

/** An item of the catalogue: its id, shown name, its mod's name (null: none) and icon (null: the item). */
public record CatalogEntry(String id, String name, String modName, ItemKey icon) {
}
