package punchy.client.menu.mc;

import java.net.URI;
import java.nio.file.Path;

import net.minecraft.class_1068;
import net.minecraft.class_1074;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_2477;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import punchy.client.fixes.OpenFolder;
import punchy.client.menu.api.MenuLog;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.MenuHost;
import punchy.client.menu.core.TexKey;
import punchy.platform.Services;

/** The bridge from the window to the game and the platform. */
final class HostImpl implements MenuHost {

    /** Volume of the menu's click sound. */
    static final float CLICK_VOLUME = 0.25f;

    /**
     * The host keeps this reference only to reach the game; it never replaces it.
     */
    private final class_310 minecraft;
    /** The real menu screen the host belongs to, used to open links over it. */
    private final MenuScreen screen;
    /** The keyboard event behind the key currently being handled, if any. */
    private class_11908 currentKey;

    HostImpl(class_310 minecraft, MenuScreen screen) {
        this.minecraft = minecraft;
        this.screen = screen;
    }

    /** Names the key being handled for the next rebind-matching call. */
    void setCurrentKey(class_11908 event) {
        // Set only while one key is being sent. MenuScreen clears it to null in a finally block,
        // so it never outlives that key.
        this.currentKey = event;
    }

    @Override
    public long nanos() {
        // A monotonic clock: only differences between two readings mean anything, not the value
        // itself.
        return System.nanoTime();
    }

    @Override
    public int guiScale() {
        return minecraft.method_22683().method_4495();
    }

    @Override
    public int guiWidth() {
        return minecraft.method_22683().method_4486();
    }

    @Override
    public int guiHeight() {
        return minecraft.method_22683().method_4502();
    }

    @Override
    public String tr(String key, Object... args) {
        return class_1074.method_4662(key, args);
    }

    @Override
    public boolean hasTr(String key) {
        return class_2477.method_10517().method_4678(key);
    }

    @Override
    public boolean modLoaded(String namespace) {
        return Services.PLATFORM.isModLoaded(namespace);
    }

    @Override
    public String modVersion(String namespace) {
        // Null when no loader knows the mod.
        return ModVersions.of(namespace);
    }

    @Override
    public void click(float pitch) {
        // The caller picks the pitch. The volume is always CLICK_VOLUME, so every menu click plays
        // at the same level.
        minecraft.method_1483().method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), pitch, CLICK_VOLUME));
    }

    @Override
    public void openLink(String url) {
        // A link may be malformed (spaces, missing scheme), so validate it
        // before asking to open it.
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException error) {
            MenuLog.warn("Punchy menu: '" + url + "' is not a link (" + error + ")", error);
            return;
        }
        // With no menu screen, there is nothing to open the confirmation over, so a valid link is
        // dropped without a message.
        if (screen == null) {
            return;
        }
        // The confirmation screen covers the menu, so suspend the menu first.
        screen.coveredByChild();
        class_407.method_61033(screen, uri);
    }

    @Override
    public void copy(String text) {
        minecraft.field_1774.method_1455(text);
    }

    @Override
    public boolean distortionEffectsOff() {
        // Any value of zero or below counts as off.
        return minecraft.field_1690.method_42453().method_41753() <= 0.0;
    }

    @Override
    public boolean highContrast() {
        return minecraft.field_1690.method_49600().method_41753();
    }

    private class_304 mapping(String id) {
        // A linear search by id. The first binding with that id wins, and an unknown id gives
        // null.
        for (class_304 key : minecraft.field_1690.field_1839) {
            if (key.method_1431().equals(id)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public String keyLabel(String id) {
        // A key with no binding is not the key "Unbound": the editor draws
        // that state itself, so the host says there is nothing to show.
        class_304 key = mapping(id);
        // Null covers both an unknown id and a key with no binding.
        return key != null && !key.method_1415() ? key.method_16007().getString() : null;
    }

    @Override
    public boolean keyMatches(String id, InputEvent.Key event) {
        class_304 key = mapping(id);
        // The raw event is used only when it belongs to the same native key as the neutral event.
        // Outside a key dispatch currentKey is null, so this returns false.
        if (key == null || currentKey == null || currentKey.comp_4795() != event.nativeKey()) {
            return false;
        }
        return key.method_1417(currentKey);
    }

    @Override
    public void setScreen(Object next) {
        // next must be null or a class_437; anything else throws ClassCastException here.
        class_437 target = (class_437) next;
        // Returning to the parent is no cover; any other screen opening on top
        // covers the menu, so the menu behind it is suspended.
        if (screen != null && target != null && target != screen.parentScreen()) {
            screen.coveredByChild();
        }
        minecraft.method_1507(target);
    }

    @Override
    public Object menuScreen() {
        return screen;
    }

    @Override
    public TexKey playerSkin() {
        class_8685 skin = skin();
        return new TexKey(skin.comp_1626().comp_3627().toString());
    }

    @Override
    public boolean slimArms() {
        return skin().comp_1629() == class_7920.field_41122;
    }

    @Override
    public boolean windowFocused() {
        return minecraft.method_1569();
    }

    private class_8685 skin() {
        // When field_1724 is null, the skin comes from class_1068 instead, so playerSkin and
        // slimArms work either way.
        if (minecraft.field_1724 != null) {
            return minecraft.field_1724.method_52814();
        }
        return class_1068.method_4648(minecraft.method_1548().method_44717());
    }

    @Override
    public void openFolder(Path dir) {
        // Reports a folder that could not be opened.
        if (!OpenFolder.open(dir)) {
            MenuLog.warn("Punchy menu: the folder " + dir + " could not be opened");
        }
    }
}
