package net.minecraft;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's blocks (Blocks): a vanilla subset registered by id in
 * {@link class_7923#field_41175}, with the climbable tag bound.
 */
public final class class_2246 {

    public static final class_2248 field_10124 = register("air", new class_2248(false, class_2248.none()));
    public static final class_2248 field_10382 = register("water", new class_2248(false, class_2248.none()));
    public static final class_2248 field_9983 = register("ladder", new class_2248(false, class_2248.none()));
    /** open: whether a chest stands open. */
    static final class_2769<Boolean> OPEN = new class_2769<>("open", List.of(false, true));
    /**
     * The game's chest has facing, type and waterlogged properties and no open one.
     */
    public static final class_2248 field_10034 = register("chest", new class_2248(true, Map.of(OPEN, false)));
    public static final class_2248 field_10375 = register("tnt", new class_2248(true, class_2248.none()));
    public static final class_2248 field_10164 = register("lava", new class_2248(false, class_2248.none()));
    public static final class_2248 field_37576 = register("mud", new class_2248(true, class_2248.none()));
    public static final class_2248 field_37556 = register("packed_mud", new class_2248(true, class_2248.none()));
    public static final class_2248 field_37557 = register("mud_bricks", new class_2248(true, class_2248.none()));
    public static final class_2248 field_37547 = register("muddy_mangrove_roots", new class_2248(true, class_2248.none()));

    static {
        register("stone", new class_2248(true, class_2248.none()));
        // The game's climbable tag also holds vines, scaffolding and others, loaded from data
        // packs.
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
