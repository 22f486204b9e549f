package net.minecraft;

/** Stand-in for the game's buffer source (MultiBufferSource): a vertex consumer per render type. */
@FunctionalInterface
public interface class_4597 {

    /** getBuffer */
    class_4588 method_73477(class_1921 renderType);
}
