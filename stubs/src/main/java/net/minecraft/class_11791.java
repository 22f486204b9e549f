package net.minecraft;

/** Stand-in for the game's moving block render state (MovingBlockRenderState); here only its type. */
public class class_11791 {
}
