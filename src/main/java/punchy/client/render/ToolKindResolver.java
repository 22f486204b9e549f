/*
 * Maps a held stack to a first-person pose kind and, by constant name, to an arm kind.
 * resolveItemKind runs the spear check, then the five item tags, then the item-class checks, then
 * three fixed registry ids. When a stack matches several tests, the earliest one wins.
 * resolveArmKind reuses that result and looks for the arm constant with the same name.
 */
package punchy.client.render;

import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9362;

import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.client.state.SpearStateMachine;

/**
 * Tells which tool kind a stack is posed as: by item tag, item class or item id.
 */
public final class ToolKindResolver {

    /**
     * The five tag keys are built once, when the class loads, in the "minecraft" namespace. A tag
     * that no loaded data fills never matches.
     */
    private static final class_6862<class_1792> SWORDS = tag("swords");
    private static final class_6862<class_1792> AXES = tag("axes");
    private static final class_6862<class_1792> PICKAXES = tag("pickaxes");
    private static final class_6862<class_1792> SHOVELS = tag("shovels");
    private static final class_6862<class_1792> HOES = tag("hoes");

    private ToolKindResolver() {
    }

    private static class_6862<class_1792> tag(String path) {
        return class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", path));
    }

    /**
     * The stack's kind: EMPTY_HAND for a null or empty stack, the fallback (INGREDIENT when null)
     * for an item of no known kind.
     */
    public static ToolKind resolveItemKind(class_1799 stack, ToolKind fallback) {
        if (stack == null || stack.method_7960()) {
            return ToolKind.EMPTY_HAND;
        }
        class_1792 item = stack.method_7909();
        // The spear check runs before the tags, so a stack it accepts is SPEAR even when it also
        // carries the swords tag or any later tag.
        if (SpearStateMachine.isSpearStack(stack)) return ToolKind.SPEAR;
        if (stack.method_31573(SWORDS)) return ToolKind.SWORD;
        // An item outside the axes tag still counts as AXE when it is a class_1743.
        if (stack.method_31573(AXES) || item instanceof class_1743) return ToolKind.AXE;
        if (stack.method_31573(PICKAXES)) return ToolKind.PICKAXE;
        if (stack.method_31573(SHOVELS)) return ToolKind.SHOVEL;
        if (stack.method_31573(HOES)) return ToolKind.HOE;
        if (item instanceof class_9362) return ToolKind.MACE;
        if (item instanceof class_1753) return ToolKind.BOW;
        if (item instanceof class_1764) return ToolKind.CROSSBOW;
        if (item instanceof class_1819) return ToolKind.SHIELD;
        // Only the text of the registry id is compared, so each id must include its namespace, as
        // in "minecraft:trident".
        return switch (class_7923.field_41178.method_10221(item).toString()) {
            case "minecraft:trident" -> ToolKind.TRIDENT;
            case "minecraft:fishing_rod" -> ToolKind.FISHING_ROD;
            case "minecraft:filled_map" -> ToolKind.MAP;
            default -> fallback != null ? fallback : ToolKind.INGREDIENT;
        };
    }

    /** The arm kind of the same name as the stack's item kind, else the fallback. */
    public static PlayerArmModelLayer.ToolKind resolveArmKind(class_1799 stack, PlayerArmModelLayer.ToolKind fallback) {
        // INGREDIENT has no arm constant, so every item of no known kind falls through the loop to
        // the fallback.
        String name = resolveItemKind(stack, ToolKind.INGREDIENT).name();
        for (PlayerArmModelLayer.ToolKind kind : PlayerArmModelLayer.ToolKind.values()) {
            if (kind.name().equals(name)) {
                return kind;
            }
        }
        return fallback;
    }
}
