package net.minecraft;

/** Stand-in for the game's built-in registries (BuiltInRegistries). */
public final class class_7923 {

    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_2960.method_60655("minecraft", "air"));

    static {
        class_1802.bootstrap();
    }

    private class_7923() {
    }
}
