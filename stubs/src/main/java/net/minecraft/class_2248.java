package net.minecraft;

import java.util.Map;

/** Stand-in for the game's block (Block): solid or not, and its properties with defaults. */
public class class_2248 {

    /**
     * One flag for solidity; the game's blocks have per-state shapes.
     */
    private final boolean solid;
    private final class_2680 defaultState;

    public class_2248(boolean solid, Map<class_2769<?>, Comparable<?>> defaults) {
        this.solid = solid;
        this.defaultState = new class_2680(this, defaults);
    }

    /** defaultBlockState */
    public class_2680 method_9564() {
        return this.defaultState;
    }

    boolean solid() {
        return this.solid;
    }

    static Map<class_2769<?>, Comparable<?>> none() {
        return Map.of();
    }
}
