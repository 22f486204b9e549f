package net.minecraft;

/** Stand-in for the game's entity render state (EntityRenderState); not final, the mod adds to it. */
public class class_10017 {

    public int field_61820;

    /** Stand-in for EntityRenderState.LeashState; here only its type. */
    public static class class_10018 {
    }

    /** Stand-in for EntityRenderState.ShadowPiece; here only its type. */
    public static class class_11680 {
    }
}
