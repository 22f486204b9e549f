package net.minecraft;

/** Stand-in for the game's fishing hook render state (FishingHookRenderState): where its line starts. */
public class class_10026 extends class_10017 {

    public class_243 lineStart = class_243.field_1353;
    public class_243 hookPosition = class_243.field_1353;
}
