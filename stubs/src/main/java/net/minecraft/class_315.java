/*
 * Every selected id is taken here, while the game's Options leaves out packs that are fixed in
 * position.
 */
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

import org.lwjgl.glfw.GLFW;

/** Stand-in for the game's options (Options): the key mappings and the settings the mod reads. */
public class class_315 {

    /** keyUp: walk forward. */
    public final class_304 field_1894 = new class_304("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    /** keyLeft */
    public final class_304 field_1913 = new class_304("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    /** keyRight */
    public final class_304 field_1849 = new class_304("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    /** keyDown: walk back. */
    public final class_304 field_1881 = new class_304("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    /** keyJump */
    public final class_304 field_1903 = new class_304("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    /** keyUse: use the held item. */
    public final class_304 field_1904 = new class_304("key.use", GLFW.GLFW_KEY_UNKNOWN, "key.categories.gameplay");
    /** keyAttack: attack, or destroy the block aimed at while held. */
    public final class_304 field_1886 = new class_304("key.attack", GLFW.GLFW_KEY_UNKNOWN, "key.categories.gameplay");
    /** keyMappings: every key mapping, the game's and the mods' registered ones. */
    public class_304[] field_1839 = KeyBindingHelper.withModKeys(new class_304[] {field_1894, field_1913, field_1849, field_1904});

    /** hideGui */
    public boolean field_1842;

    /** resourcePacks: the selected packs' ids, as last saved. */
    public final List<String> resourcePacks = new ArrayList<>();

    private final class_5498 cameraType = class_5498.field_26664;
    private final class_7172<Double> screenEffectScale = new class_7172<>(1.0);
    private final class_7172<Boolean> highContrast = new class_7172<>(false);
    private final class_7172<class_1306> mainHand = new class_7172<>(class_1306.field_6183);

    /** getCameraType */
    public class_5498 method_31044() {
        return this.cameraType;
    }

    /** screenEffectScale: how strong distortion effects are, 0 to 1. */
    public class_7172<Double> method_42453() {
        return this.screenEffectScale;
    }

    /** highContrast */
    public class_7172<Boolean> method_49600() {
        return this.highContrast;
    }

    /** mainHand */
    public class_7172<class_1306> method_42552() {
        return this.mainHand;
    }

    /**
     * updateResourcePacks: takes the repository's selection, saves the options and reloads the
     * resources when the selection changed.
     */
    public void method_49598(class_3283 packs) {
        List<String> before = List.copyOf(this.resourcePacks);
        this.resourcePacks.clear();
        this.resourcePacks.addAll(packs.method_29210());
        save();
        if (!before.equals(this.resourcePacks)) {
            class_310.method_1551().method_1521();
        }
    }

    /** save: writes {@code options.txt} in the game directory (the launcher's {@code fabric.gameDir}). */
    public void save() {
        Path file = Path.of(System.getProperty("fabric.gameDir", "."), "options.txt");
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Only the resourcePacks line is written, and it replaces the whole file; the game's
            // save writes every option.
            Files.writeString(file, this.resourcePacks.stream().map(id -> '"' + id + '"')
                .collect(Collectors.joining(",", "resourcePacks:[", "]\n")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
