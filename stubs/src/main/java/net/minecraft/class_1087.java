package net.minecraft;

/** Stand-in for the game's block state model (BlockStateModel); here only its type. */
public interface class_1087 {
}
