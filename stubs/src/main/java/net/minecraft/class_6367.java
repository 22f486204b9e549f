package net.minecraft;

/** Stand-in for the game's texture target (TextureTarget): a render target of its own. */
public class class_6367 extends class_276 {

    public class_6367(String label, int width, int height, boolean useDepth) {
        // useDepth is ignored, unlike the game's TextureTarget.
        super(label, width, height);
    }
}
