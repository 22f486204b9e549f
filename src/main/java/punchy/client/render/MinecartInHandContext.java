/*
 * Keeps a stack of values for each draw, so nested held-minecart draws never overwrite each
 * other's speed or TNT lift. Callers push before a draw, set and read values, then pop.
 */
package punchy.client.render;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * What is known about the held-minecart draw in progress: the player's vertical speed and how far
 * the TNT contents are lifted. Draws nest, so each push opens a fresh frame that its pop drops.
 */
public final class MinecartInHandContext {

    private static final class Frame {
        double vy;
        float tntOffset;
    }

    private static final Deque<Frame> FRAMES = new ArrayDeque<>();

    private MinecartInHandContext() {
    }

    public static void push() {
        FRAMES.push(new Frame());
    }

    public static void pop() {
        // ArrayDeque.pop throws on an empty stack, so every pop must match an earlier push.
        FRAMES.pop();
    }

    public static void setVy(double vy) {
        // element() throws when no frame is open, so both setters are only valid between push and
        // pop.
        FRAMES.element().vy = vy;
    }

    public static void setTntOffset(float offset) {
        FRAMES.element().tntOffset = offset;
    }

    /** The current draw's TNT lift; 0 outside a draw. */
    public static float getTntOffset() {
        // peek returns null instead of throwing, which lets readers ask outside a draw.
        Frame frame = FRAMES.peek();
        return frame == null ? 0.0f : frame.tntOffset;
    }
}
