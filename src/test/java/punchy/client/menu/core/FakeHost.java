package punchy.client.menu.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A menu host for tests: a settable clock and GUI size, translations as the key, records clicks and screens. */
public class FakeHost implements MenuHost {

    /**
     * Returned as is by nanos, so time moves only when a test changes it.
     */
    public long nanos;
    /**
     * Defaults are scale 2 with a 480 by 270 GUI.
     */
    public int guiScale = 2;
    public int guiWidth = 480;
    public int guiHeight = 270;
    public int clicks;
    public String copied;
    /**
     * Every screen passed to setScreen, nulls included, in call order.
     */
    public final List<Object> screens = new ArrayList<>();

    @Override
    public long nanos() {
        return nanos;
    }

    @Override
    public int guiScale() {
        return guiScale;
    }

    @Override
    public int guiWidth() {
        return guiWidth;
    }

    @Override
    public int guiHeight() {
        return guiHeight;
    }

    @Override
    public String tr(String key, Object... args) {
        // tr("a.b", 1, 2) gives "a.b[1, 2]" from the list's text; with no arguments it is the key
        // alone.
        return args.length == 0 ? key : key + List.of(args);
    }

    @Override
    public boolean hasTr(String key) {
        // Every key counts as translated.
        return true;
    }

    @Override
    public boolean modLoaded(String namespace) {
        return "punchy".equals(namespace);
    }

    @Override
    public String modVersion(String namespace) {
        // "1.0.0" for punchy and null for any other namespace.
        return modLoaded(namespace) ? "1.0.0" : null;
    }

    @Override
    public void click(float pitch) {
        // Pitch is ignored; only the count is kept.
        clicks++;
    }

    @Override
    public void openLink(String url) {
    }

    @Override
    public void copy(String text) {
        // Only the last copied text is kept.
        copied = text;
    }

    @Override
    public boolean distortionEffectsOff() {
        return false;
    }

    @Override
    public boolean highContrast() {
        return false;
    }

    @Override
    public String keyLabel(String keyId) {
        return null;
    }

    @Override
    public boolean keyMatches(String keyId, InputEvent.Key event) {
        return false;
    }

    @Override
    public void setScreen(Object screenOrNull) {
        screens.add(screenOrNull);
    }

    @Override
    public Object menuScreen() {
        return this;
    }

    @Override
    public TexKey playerSkin() {
        // Always the wide skin path, and slimArms is false to match.
        return new TexKey("minecraft:textures/entity/player/wide/steve.png");
    }

    @Override
    public boolean slimArms() {
        return false;
    }

    @Override
    public boolean windowFocused() {
        return true;
    }

    @Override
    public void openFolder(Path dir) {
    }
}
