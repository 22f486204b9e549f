package net.minecraft;

/** Stand-in for the game's built-in registries (BuiltInRegistries). */
public final class class_7923 {

    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197, class_2960.method_60655("minecraft", "air"));
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_2960.method_60655("minecraft", "air"));
    public static final class_2378<class_3611> field_41173 = new class_2378<>(class_2960.method_60655("minecraft", "empty"));
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(null);
    public static final class_2378<class_2396<?>> field_41180 = new class_2378<>(null);

    static {
        class_1802.bootstrap();
        class_2246.bootstrap();
        class_3612.bootstrap();
        class_1299.bootstrap();
        class_2398.bootstrap();
    }

    private class_7923() {
    }
}
