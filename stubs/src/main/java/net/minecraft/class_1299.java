package net.minecraft;

import java.util.function.Function;

/**
 * Stand-in for the game's entity type (EntityType): makes its entities; the minecarts are
 * registered by id in {@link class_7923#field_41177}.
 */
public class class_1299<T extends class_1297> {

    /** MINECART; a wildcard type, as the mod tests what it makes against the minecart class. */
    public static final class_1299<?> field_6096 = register("minecart", level -> new class_1688(level, class_2246.field_10124));

    static {
        register("chest_minecart", level -> new class_1688(level, class_2246.field_10034));
        register("tnt_minecart", level -> new class_1688(level, class_2246.field_10375));
    }

    private final Function<class_1937, T> factory;

    private class_1299(Function<class_1937, T> factory) {
        this.factory = factory;
    }

    /** Makes sure the entity types are registered. */
    static void bootstrap() {
    }

    private static <T extends class_1297> class_1299<T> register(String path, Function<class_1937, T> factory) {
        return class_7923.field_41177.register(class_2960.method_60655("minecraft", path), new class_1299<>(factory));
    }

    /** create */
    public T method_5883(class_1937 level, class_3730 reason) {
        // The spawn reason is ignored and the result is never null, unlike the game, which returns
        // null when the type's feature is disabled.
        return this.factory.apply(level);
    }
}
