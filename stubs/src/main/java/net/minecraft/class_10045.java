package net.minecraft;

/** Stand-in for the game's minecart render state (MinecartRenderState): the block it carries. */
public class class_10045 extends class_10017 {

    public class_2680 displayBlockState = class_2246.field_10124.method_9564();
}
