/*
 * The boundary through which the menu core reaches everything outside it: time, GUI metrics,
 * translations, mod queries, sound, links, clipboard, accessibility settings, key bindings,
 * screens, the player skin and window focus. Screens pass as Object, so the interface names no
 * game types.
 */
package punchy.client.menu.core;

import java.nio.file.Path;

/** What the menu asks of the game and the platform it runs on. */
public interface MenuHost {

    /** A monotonic clock; only differences between two readings mean anything. */
    long nanos();

    /**
     * The GUI scale factor; Layout.zoom's AUTO size divides its pixel target by this.
     */
    int guiScale();

    /** The GUI's width and height in GUI pixels. */
    int guiWidth();

    int guiHeight();

    /** The translation of {@code key} in the game's language, with {@code args} filled in. */
    String tr(String key, Object... args);

    boolean hasTr(String key);

    boolean modLoaded(String namespace);

    /** The mod's version, or null when no loader knows the mod. */
    String modVersion(String namespace);

    /** Plays the interface click at the given pitch. */
    void click(float pitch);

    void openLink(String url);

    /** Puts {@code text} on the clipboard. */
    void copy(String text);

    /** True when the player turned distortion effects off, a hint to reduce motion. */
    boolean distortionEffectsOff();

    boolean highContrast();

    /** The label of the key bound to the key mapping {@code keyId}, or null when unbound or unknown. */
    String keyLabel(String keyId);

    /** True when the key event is the one bound to the key mapping {@code keyId}. */
    boolean keyMatches(String keyId, InputEvent.Key event);

    /** Shows a game screen (null: none). */
    void setScreen(Object screenOrNull);

    /** The game screen the window is shown in. */
    Object menuScreen();

    TexKey playerSkin();

    boolean slimArms();

    boolean windowFocused();

    void openFolder(Path dir);
}
