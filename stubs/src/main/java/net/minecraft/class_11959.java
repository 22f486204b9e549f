package net.minecraft;

/** Stand-in for the game's chest render state (ChestRenderState); not final, the mod casts it. */
public class class_11959 extends class_11954 {

    /** open: 0 closed, 1 open. */
    private float field_62684;

    float open() {
        return this.field_62684;
    }

    void setOpen(float open) {
        this.field_62684 = open;
    }
}
