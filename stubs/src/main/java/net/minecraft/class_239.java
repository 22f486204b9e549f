package net.minecraft;

/** Stand-in for the game's hit result (HitResult): where a ray ended and what it met. */
public abstract class class_239 {

    private final class_243 location;

    protected class_239(class_243 location) {
        this.location = location;
    }

    /** getType */
    public abstract class_240 method_17783();

    /** getLocation */
    public class_243 method_17784() {
        return this.location;
    }

    /** Stand-in for HitResult.Type. */
    public enum class_240 {
        field_1333,
        field_1332,
        field_1331
    }
}
