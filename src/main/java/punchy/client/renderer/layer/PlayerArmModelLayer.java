/*
 * Lists the kinds an arm can be posed for. ToolKindResolver.resolveArmKind matches these to item
 * kinds by constant name, so the names must stay the same as the item kinds'.
 */
package punchy.client.renderer.layer;

/**
 * The first-person arm layer; here only its tool kinds.
 */
public final class PlayerArmModelLayer {

    private PlayerArmModelLayer() {
    }

    /**
     * What the arm is posed for. Names match {@link VanillaFirstPersonItemLayer.ToolKind} where
     * they mean the same; other items have no arm kind of their own.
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
        MAP
    }
}
