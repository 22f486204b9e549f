package net.minecraft;

/** Stand-in for the game's registry holder (Holder): a value, its key and its tags. */
public interface class_6880<T> {

    /** value */
    T comp_349();

    /** is(TagKey) */
    boolean method_40220(class_6862<T> tag);

    /** is(ResourceKey) */
    boolean method_40225(class_5321<T> key);

    /** direct: a holder of a value in no registry, so with no key and no tags. */
    static <T> class_6880<T> method_40223(T value) {
        return new class_6880<>() {
            @Override
            public T comp_349() {
                return value;
            }

            @Override
            public boolean method_40220(class_6862<T> tag) {
                return false;
            }

            @Override
            public boolean method_40225(class_5321<T> key) {
                return false;
            }
        };
    }
}
