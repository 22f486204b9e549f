/*
 * Declares the pose kinds for held items. Saved tuning refers to them by name, so a renamed
 * constant no longer matches its stored key, and kindOf then falls back to resolving the item.
 */
package punchy.client.renderer.layer;

/**
 * The first-person held-item layer; here only its tool kinds.
 */
public final class VanillaFirstPersonItemLayer {

    private VanillaFirstPersonItemLayer() {
    }

    /**
     * What a held item is posed as. The lower-case name is the kind's id in tuning files and menu
     * slots ({@code kind:axe}).
     */
    public enum ToolKind {
        EMPTY_HAND,
        SWORD,
        AXE,
        PICKAXE,
        SHOVEL,
        HOE,
        SPEAR,
        TRIDENT,
        MACE,
        BOW,
        CROSSBOW,
        SHIELD,
        FISHING_ROD,
        MAP,
        /** Any other item. */
        INGREDIENT
    }
}
