package net.minecraft;

/** Stand-in for the game's chest block entity (ChestBlockEntity): how far its lid stands open. */
public class class_2595 extends class_2586 {

    private float openness;

    public class_2595(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    /** getOpenNess: 0 closed, 1 open. */
    public float method_11274(float partialTick) {
        // Ignores partialTick, and nothing here sets openness, so this is always 0; the game's
        // chest interpolates its lid between ticks.
        return this.openness;
    }
}
