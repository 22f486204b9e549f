package net.minecraft;

/** Stand-in for the game's particle options (ParticleOptions): what a particle spawned in the level is. */
public interface class_2394 {
}
