package net.minecraft;

/** Stand-in for the game's block entity render state (BlockEntityRenderState). */
public class class_11954 {

    public int field_62676;
}
