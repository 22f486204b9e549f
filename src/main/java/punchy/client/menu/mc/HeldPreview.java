package punchy.client.menu.mc;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Hands Minecraft's item-in-hand render a preview stack in place of the real one, for the local player's main arm.
 * Set each frame by {@link HandFrame} and read through the renderStack graft; a stack goes stale after
 * {@link #STALE_NANOS}.
 */
public final class HeldPreview {

    /** How long a set stack stays in force. */
    static final long STALE_NANOS = 250_000_000L;

    private static class_1799 stack;
    private static long setAt;
    /** Last time the preview stack was handed out. */
    private static long askedAt;

    private HeldPreview() {
    }

    /**
     * Returns the preview stack for the local player's main arm and an empty stack for the other arm. Returns null
     * when no stack was set recently, when the player or arm is null, or when the player is not the local player.
     * @param player The player holding the stacks
     * @param arm The arm the stack is being drawn in
     * @return null, an empty stack, or the preview stack
     */
    public static class_1799 stackFor(class_1657 player, class_1306 arm) {
        // Read once, so the checks and the return see the same stack.
        class_1799 preview = stack;
        if (preview == null || player == null || arm == null
                || System.nanoTime() - setAt > STALE_NANOS) {
            return null;
        }
        if (player != class_310.method_1551().field_1724) {
            return null;
        }
        // Stamped only when a stack is handed out; HandFrame compares this with the start of its
        // held run.
        askedAt = System.nanoTime();
        // The other arm gets the empty stack, not null.
        return arm == player.method_6068() ? preview : class_1799.field_8037;
    }

    /**
     * Stores the given stack so that {@link #stackFor} returns it for the next {@link #STALE_NANOS}.
     * @param previewed The stack to be set
     */
    static void set(class_1799 previewed) {
        stack = previewed;
        setAt = System.nanoTime();
    }

    /**
     * Drops the preview stack, so {@link #stackFor} returns null.
     */
    static void clear() {
        // setAt is left as is; a null stack alone makes stackFor return null.
        stack = null;
    }

    static long askedAt() {
        return askedAt;
    }
}
