/*
 * Checks ToolKindResolver's mapping from a stack to a tool kind: items with a kind get it, other
 * items get the fallback passed in, and a null stack gets EMPTY_HAND regardless of the fallback.
 * The item layer and the arm layer have separate ToolKind enums, and each has its own resolve
 * method.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

public class ToolKindResolverTest {

    /** A stack of the item with that id. */
    public static class_1799 stack(String id) {
        // The stack is public and static so other tests can build stacks from a bare id, which is
        // resolved through the item registry.
        return new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id)));
    }

    @Test
    void itemsResolveToTheirKindAndOthersToTheFallback() {
        assertEquals(ToolKind.SWORD, ToolKindResolver.resolveItemKind(stack("diamond_sword"), ToolKind.INGREDIENT));
        assertEquals(ToolKind.SPEAR, ToolKindResolver.resolveItemKind(stack("iron_spear"), ToolKind.INGREDIENT));
        assertEquals(ToolKind.BOW, ToolKindResolver.resolveItemKind(stack("bow"), ToolKind.INGREDIENT));
        assertEquals(ToolKind.TRIDENT, ToolKindResolver.resolveItemKind(stack("trident"), ToolKind.INGREDIENT));
        assertEquals(ToolKind.INGREDIENT, ToolKindResolver.resolveItemKind(stack("stick"), ToolKind.INGREDIENT));
        // A null stack is not given the fallback; it resolves to EMPTY_HAND.
        assertEquals(ToolKind.EMPTY_HAND, ToolKindResolver.resolveItemKind(null, ToolKind.INGREDIENT));
        // resolveArmKind returns the arm layer's enum, and it falls back in the same way: a stick
        // yields whatever fallback is passed, here AXE.
        assertEquals(PlayerArmModelLayer.ToolKind.AXE,
                ToolKindResolver.resolveArmKind(stack("stick"), PlayerArmModelLayer.ToolKind.AXE));
    }
}
