package net.minecraft;

/** Stand-in for the game's direction (Direction): the six faces, each on an axis. */
public enum class_2350 {
    field_11033(class_2351.field_11052),
    field_11036(class_2351.field_11052),
    field_11043(class_2351.field_11051),
    field_11035(class_2351.field_11051),
    field_11039(class_2351.field_11048),
    field_11034(class_2351.field_11048);

    private final class_2351 axis;

    class_2350(class_2351 axis) {
        this.axis = axis;
    }

    /** getAxis */
    public class_2351 method_10166() {
        return this.axis;
    }

    /** getOpposite */
    public class_2350 method_10153() {
        return values()[ordinal() ^ 1];
    }

    /** getRandom */
    public static class_2350 method_10162(class_5819 random) {
        return values()[random.method_43048(6)];
    }

    /** Stand-in for Direction.Axis. */
    public enum class_2351 {
        field_11048,
        field_11052,
        field_11051
    }
}
