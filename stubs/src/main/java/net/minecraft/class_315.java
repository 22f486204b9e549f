package net.minecraft;

/** Stand-in for the game's options (Options): the key mappings the mod reads. */
public class class_315 {

    /** keyUp: walk forward. */
    public final class_304 field_1894 = new class_304();
    /** keyLeft */
    public final class_304 field_1913 = new class_304();
    /** keyRight */
    public final class_304 field_1849 = new class_304();
    /** keyUse: use the held item. */
    public final class_304 field_1904 = new class_304();
}
