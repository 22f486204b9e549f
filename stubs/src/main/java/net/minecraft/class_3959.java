package net.minecraft;

/** Stand-in for the game's ray-cast settings (ClipContext): a segment and what stops it. */
public class class_3959 {

    final class_243 from;
    final class_243 to;

    public class_3959(class_243 from, class_243 to, class_3960 block, class_242 fluid, class_1297 entity) {
        // Block, fluid and entity are ignored here; the game's ClipContext keeps them to decide
        // what stops the ray.
        this.from = from;
        this.to = to;
    }

    /** Stand-in for ClipContext.Block: solid blocks stop the ray. */
    public enum class_3960 {
        field_17558
    }

    /** Stand-in for ClipContext.Fluid: fluids don't stop it. */
    public enum class_242 {
        field_1348
    }
}
