package net.minecraft;

/** Stand-in for the game's model (Model): posed from a render state, then written as vertices. */
public abstract class class_3879<S> {

    /** setupAnim */
    public abstract void method_2819(S state);

    /** renderToBuffer */
    public abstract void method_62100(class_4587 poseStack, class_4588 consumer, int light, int overlay, int color);
}
