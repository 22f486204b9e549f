package net.minecraft;

import java.util.List;

/**
 * Stand-in for the game's blocks (Blocks): a vanilla subset registered by id in
 * {@link class_7923#field_41175}, with the climbable tag bound.
 */
public final class class_2246 {

    public static final class_2248 field_10124 = register("air", new class_2248(false, class_2248.none()));
    public static final class_2248 field_10382 = register("water", new class_2248(false, class_2248.none()));
    public static final class_2248 field_9983 = register("ladder", new class_2248(false, class_2248.none()));
    public static final class_2248 field_10034 = register("chest", new class_2248(true, class_2248.none()));
    public static final class_2248 field_10375 = register("tnt", new class_2248(true, class_2248.none()));

    static {
        register("stone", new class_2248(true, class_2248.none()));
        class_7923.field_41175.bindTag(class_2960.method_60655("minecraft", "climbable"), List.of(field_9983));
    }

    private class_2246() {
    }

    /** Makes sure the blocks are registered. */
    static void bootstrap() {
    }

    private static class_2248 register(String path, class_2248 block) {
        return class_7923.field_41175.register(class_2960.method_60655("minecraft", path), block);
    }
}
