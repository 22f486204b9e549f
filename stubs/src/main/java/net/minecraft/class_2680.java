package net.minecraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game's block state (BlockState): a block and its property values. */
public class class_2680 {

    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    /** getBlock */
    public class_2248 method_26204() {
        return this.block;
    }

    /** isAir */
    public boolean method_26215() {
        return this.block == class_2246.field_10124;
    }

    /** is(Block) */
    public boolean method_27852(class_2248 block) {
        return this.block == block;
    }

    /** is(TagKey) */
    public boolean method_26164(class_6862<class_2248> tag) {
        return class_7923.field_41175.isInTag(this.block, tag);
    }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property.method_11899());
        }
        return (T) this.values.get(property);
    }

    /** setValue: the same block with the property at that value. */
    public <T extends Comparable<T>> class_2680 method_11657(class_2769<T> property, T value) {
        // Any property is added, with any value, while the game's setValue throws for a property
        // the block lacks or a value it doesn't allow, and it returns a shared state rather than a
        // new one.
        Map<class_2769<?>, Comparable<?>> changed = new HashMap<>(this.values);
        changed.put(property, value);
        return new class_2680(this.block, changed);
    }

    /** getProperties */
    public Collection<class_2769<?>> method_28501() {
        return this.values.keySet();
    }

    /** isSolid */
    public boolean method_51366() {
        return this.block.solid();
    }

    @Override
    public boolean equals(Object other) {
        // Compares states by block and values, because setValue builds new objects here; the game
        // keeps one shared state per combination.
        return other instanceof class_2680 state && state.block == this.block && state.values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.block.hashCode() * 31 + this.values.hashCode();
    }
}
