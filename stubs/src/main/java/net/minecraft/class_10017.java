package net.minecraft;

/** Stand-in for the game's entity render state (EntityRenderState); not final, the mod adds to it. */
public class class_10017 {

    public int field_61820;
}
