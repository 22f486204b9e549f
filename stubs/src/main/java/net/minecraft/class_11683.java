package net.minecraft;

/** Stand-in for the game's model feature renderer (ModelFeatureRenderer); here only its type. */
public class class_11683 {

    /** Stand-in for ModelFeatureRenderer.CrumblingOverlay: a block's breaking overlay (never drawn here). */
    public static final class class_11792 {
    }
}
