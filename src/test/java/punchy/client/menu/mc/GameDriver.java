package punchy.client.menu.mc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.client.DrawLog;

import org.lwjgl.glfw.GLFW;

import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * A player at the game stand-in, holding an item, with the test pack: each key press, click or
 * text typed is followed by a tick and a frame, so the open screen's texts are those it drew last.
 */
final class GameDriver {

    static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("punchy");

    final class_310 client;

    GameDriver(String heldItem) {
        // Runs one tick on a separate instance, and resets the pose handler's pose and secondary
        // clip, before the driver's own client is built, so animation left by an earlier test does
        // not carry over.
        new class_310().method_1574();
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        this.client = new class_310();
        this.client.joinLevel();
        // Puts the item named by heldItem, looked up by id, in hand field_5808.
        this.client.field_1724.method_6122(class_1268.field_5808,
            new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(heldItem))));
        this.client.resourcePacks.add(Path.of("src/test/resources/testpack"));
        // Reloads the resources so the test pack is in use from the first step.
        this.client.method_1521();
    }

    /** A tick, then a frame. */
    void step() {
        this.client.method_1574();
        // The tick runs first, so a screen opened by it is already drawn in this frame and its
        // texts can be read.
        this.client.method_1523(true);
    }

    /** Presses and lets go the menu key. */
    void pressMenuKey() {
        press(GLFW.GLFW_KEY_O);
    }

    /** Presses and lets go a GLFW key. */
    void press(int key) {
        this.client.field_1774.press(key);
        this.client.field_1774.release(key);
        step();
    }

    /** Clicks just inside where the text starting with {@code label} was drawn. */
    void click(String label) {
        DrawLog.Text text = text(label);
        // Three pixels right and down from where the text starts, so the click lands inside the
        // label.
        click(text.x() + 3, text.y() + 3);
    }

    void click(float x, float y) {
        this.client.field_1729.moveTo(x, y);
        this.client.field_1729.click(0);
        step();
    }

    void type(String text) {
        this.client.field_1774.type(text);
        step();
    }

    /** The text starting with {@code label} the last frame drew. */
    DrawLog.Text text(String label) {
        return DrawLog.texts().stream().filter(t -> t.text().startsWith(label)).findFirst()
            .orElseGet(() -> fail("no text " + label + " among " + DrawLog.texts().stream().map(DrawLog.Text::text).toList()));
    }

    boolean shows(String label) {
        return DrawLog.texts().stream().anyMatch(t -> t.text().startsWith(label));
    }

    /** Drops what the menu saved (config, profiles, menu preferences) and reads the defaults again. */
    static void forgetSaved() throws IOException {
        Files.deleteIfExists(CONFIG.resolve("config.json"));
        Files.deleteIfExists(CONFIG.resolve("menu_prefs.json"));
        if (Files.isDirectory(CONFIG.resolve("profiles"))) {
            // The directory listing is closed by try-with-resources and collected into a list
            // before anything is deleted.
            try (Stream<Path> profiles = Files.list(CONFIG.resolve("profiles"))) {
                for (Path profile : profiles.toList()) {
                    Files.delete(profile);
                }
            }
        }
        // Reloads both configs so later code reads defaults and not what the deleted files held.
        PunchyConfig.load();
        PunchyTuningConfig.reload(null);
    }
}
