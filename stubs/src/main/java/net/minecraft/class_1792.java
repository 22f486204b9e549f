package net.minecraft;

/** Stand-in for the game's item (Item); its id is its key in {@link class_7923#field_41178}. */
public class class_1792 {

    /** getDefaultInstance */
    public class_1799 method_7854() {
        return new class_1799(this);
    }

    @Override
    public String toString() {
        return class_7923.field_41178.method_10221(this).toString();
    }
}
