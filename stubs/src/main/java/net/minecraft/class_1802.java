package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's items (Items): a vanilla subset registered by id in
 * {@link class_7923#field_41178}, with the tool tags bound. Items the mod names have their
 * intermediary fields; the others are reached by id through the registry.
 */
public final class class_1802 {

    public static final class_1792 field_8162 = register("air", new class_1792());
    public static final class_1792 field_8107 = register("arrow", new class_1792());
    public static final class_1792 field_8378 = register("fishing_rod", new class_1792());

    static {
        register("bow", new class_1753());
        register("crossbow", new class_1764());
        register("shield", new class_1819());
        register("mace", new class_9362());
        register("minecart", new class_1808());
        register("chest_minecart", new class_1808());
        register("tnt_minecart", new class_1808());
        for (String plain : List.of("trident", "filled_map", "map", "stick", "apple", "bread", "potion",
                "milk_bucket", "honey_bottle", "goat_horn", "torch", "totem_of_undying", "water_bucket",
                "axolotl_bucket", "pufferfish_bucket", "compass", "spyglass", "brush", "ender_pearl",
                "snowball", "egg", "book", "carrot_on_a_stick", "oak_boat", "wheat", "diamond", "iron_ingot")) {
            register(plain, new class_1792());
        }
        for (String tool : List.of("sword", "axe", "pickaxe", "shovel", "hoe", "spear")) {
            List<class_1792> tagged = new ArrayList<>();
            for (String material : List.of("wooden", "stone", "copper", "iron", "golden", "diamond", "netherite")) {
                tagged.add(register(material + "_" + tool, tool.equals("axe") ? new class_1743() : new class_1792()));
            }
            class_7923.field_41178.bindTag(class_2960.method_60655("minecraft", tool + "s"), tagged);
        }
    }

    private class_1802() {
    }

    /** Makes sure the items are registered. */
    static void bootstrap() {
    }

    private static <T extends class_1792> T register(String path, T item) {
        return class_7923.field_41178.register(class_2960.method_60655("minecraft", path), item);
    }
}
