package net.minecraft;

/** Stand-in for the game's local player (LocalPlayer); not final, the mod casts it. */
public class class_746 extends class_1657 {

    public class_746(class_1937 level) {
        super(level);
    }
}
