package net.minecraft;

/**
 * Stand-in for the game's particle type (ParticleType). Every type here takes no options, so each
 * is its own options (as the game's simple particle types are).
 */
public class class_2396<T extends class_2394> implements class_2394 {
}
