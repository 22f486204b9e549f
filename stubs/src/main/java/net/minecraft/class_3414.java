package net.minecraft;

/** Stand-in for the game's sound event (SoundEvent): a sound id. */
public record class_3414(class_2960 id) {

    /** createVariableRangeEvent */
    public static class_3414 method_47908(class_2960 id) {
        return new class_3414(id);
    }

    /** location */
    public class_2960 method_14833() {
        return this.id;
    }
}
