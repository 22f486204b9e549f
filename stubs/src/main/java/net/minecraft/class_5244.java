package net.minecraft;

/** Stand-in for the game's common texts (CommonComponents). */
public final class class_5244 {

    /** GUI_OK */
    public static final class_2561 field_44914 = class_2561.method_43471("gui.ok");

    private class_5244() {
    }
}
