package punchy.client.menu.core.ui;

/** The page layer a shell is built with: the shell hands on its tick, its save and its end. */
public interface ShellExtension {

    /** Called on each game tick while the window is open. */
    default void tick() {
    }

    /** Saves what the pages hold; called when the window closes or before it gives up. */
    default void finish() {
    }

    /** The window is gone. */
    default void dispose() {
    }
}
