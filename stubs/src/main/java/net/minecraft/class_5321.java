package net.minecraft;

/** Stand-in for the game's registry key (ResourceKey): a registry id and an id in it. */
public record class_5321<T>(class_2960 registry, class_2960 location) {

    /** create */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return new class_5321<>(registry.location(), id);
    }

    /** The key naming a registry itself. */
    static <T> class_5321<class_2378<T>> registry(String path) {
        return new class_5321<>(class_2960.method_60655("minecraft", "root"), class_2960.method_60655("minecraft", path));
    }
}
