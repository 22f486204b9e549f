package net.minecraft;

/** Stand-in for the game's sound instance (SoundInstance). */
public interface class_1113 {

    /** getLocation */
    class_2960 method_4775();

    /** getX */
    double method_4784();

    /** getY */
    double method_4779();

    /** getZ */
    double method_4778();
}
