package net.minecraft;

/** Stand-in for one of the game's options (OptionInstance): its value. */
public class class_7172<T> {

    private T value;

    public class_7172(T value) {
        this.value = value;
    }

    /** get */
    public T method_41753() {
        return this.value;
    }
}
