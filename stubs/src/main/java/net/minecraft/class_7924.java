package net.minecraft;

/** Stand-in for the game's registry keys (Registries). */
public final class class_7924 {

    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.registry("item");
    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.registry("block");
    public static final class_5321<class_2378<class_3611>> field_41270 = class_5321.registry("fluid");
    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.registry("worldgen/biome");
    public static final class_5321<class_2378<class_1887>> field_41265 = class_5321.registry("enchantment");

    private class_7924() {
    }
}
