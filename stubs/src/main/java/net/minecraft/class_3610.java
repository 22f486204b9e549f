package net.minecraft;

/** Stand-in for the game's fluid state (FluidState). */
public class class_3610 {

    private final class_3611 fluid;

    class_3610(class_3611 fluid) {
        this.fluid = fluid;
    }

    /** is(TagKey) */
    public boolean method_15767(class_6862<class_3611> tag) {
        return class_7923.field_41173.isInTag(this.fluid, tag);
    }
}
