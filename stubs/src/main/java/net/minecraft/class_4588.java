package net.minecraft;

/** Stand-in for the game's vertex consumer (VertexConsumer); parts are recorded, not drawn. */
public interface class_4588 {
}
