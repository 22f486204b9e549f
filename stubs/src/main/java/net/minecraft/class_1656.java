package net.minecraft;

/** Stand-in for the game's player abilities (Abilities). */
public class class_1656 {

    public boolean field_7479;
    public boolean field_7477;
}
