package net.minecraft;

/** Stand-in for the game's tag key (TagKey): a registry and a tag id. */
public record class_6862<T>(class_5321<? extends class_2378<T>> registry, class_2960 location) {

    /** create */
    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return new class_6862<>(registry, id);
    }

    /** location */
    public class_2960 comp_327() {
        return this.location;
    }
}
