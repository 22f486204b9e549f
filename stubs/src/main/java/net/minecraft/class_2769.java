package net.minecraft;

import java.util.List;

/** Stand-in for the game's block state property (Property): a name and its possible values. */
public class class_2769<T extends Comparable<T>> {

    /**
     * Properties compare by identity here, unlike the game's Property, which compares by name and
     * value class.
     */
    private final String name;
    private final List<T> values;

    public class_2769(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    /** getName */
    public String method_11899() {
        return this.name;
    }

    public List<T> values() {
        return this.values;
    }
}
