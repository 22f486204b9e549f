package net.minecraft;

/** Stand-in for the game's player (Player). */
public class class_1657 extends class_1309 {

    public class_1657(class_1937 level) {
        super(level);
    }
}
