/*
 * Picks an integer menu zoom from the player's size choice, the GUI scale and the GUI size,
 * keeping room for a minimum menu area.
 */
package punchy.client.menu.core;

/** How big the menu is drawn: the zoom from GUI pixels to menu pixels. */
public final class Layout {

    /** The menu size a player picks. */
    public enum Size { SMALLER, LARGER, AUTO }

    /** Screen pixels per menu pixel that {@link Size#AUTO} aims for. */
    static final int AUTO_PIXELS = 3;

    private Layout() {
    }

    /**
     * The zoom for the size: {@code SMALLER} draws a menu pixel as one GUI pixel, {@code LARGER}
     * takes the largest zoom that still leaves {@code minWidth} by {@code minHeight} menu pixels,
     * {@code AUTO} aims at {@link #AUTO_PIXELS} screen pixels per menu pixel within that.
     */
    public static int zoom(Size size, int guiScale, int guiWidth, int guiHeight, int minWidth, int minHeight) {
        // fit is how many whole times the minimum size fits across and down, never below 1. For
        // example, GUI 854x480 with a 320x240 minimum gives min(2, 2) = 2. The inner max(1, …)
        // guards against zero minimums.
        int fit = Math.max(1, Math.min(guiWidth / Math.max(1, minWidth), guiHeight / Math.max(1, minHeight)));
        return switch (size) {
            case SMALLER -> 1;
            case LARGER -> fit;
            // The target is divided by the GUI scale: scale 1 gives 3 (capped by fit), scale 3
            // gives 1, and scale 4 gives 0, which is raised to 1.
            case AUTO -> Math.max(1, Math.min(fit, AUTO_PIXELS / Math.max(1, guiScale)));
        };
    }
}
