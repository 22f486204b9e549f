package net.minecraft;

/** Stand-in for the game's data component type (DataComponentType): a key of a stack's components. */
public final class class_9331<T> {

    private final String name;

    class_9331(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
