package net.minecraft;

/** Stand-in for the game's fluid (Fluid); its state is {@link #method_15785}. */
public class class_3611 {

    private final class_3610 state = new class_3610(this);

    /** defaultFluidState */
    public class_3610 method_15785() {
        return this.state;
    }
}
