package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Stand-in for the game's language (Language): the game's own English texts that its screens here
 * use, then those of every namespace's {@code lang/en_us.json} in the loaded packs, upper packs
 * over lower ones.
 */
public final class class_2477 {

    /** The game's own texts (its language files are not here). */
    private static final Map<String, String> GAME_TEXTS = new HashMap<>(Map.of(
        "gui.done", "Done",
        "controls.keybinds.title", "Key Binds",
        "chat.link.confirmTrusted", "Do you want to open this link or copy it to your clipboard?",
        "key.keyboard.unknown", "Not Bound",
        "key.categories.movement", "Movement",
        "key.categories.gameplay", "Gameplay",
        "key.forward", "Walk Forwards",
        "key.left", "Strafe Left",
        "key.right", "Strafe Right",
        "key.use", "Use Item/Place Block"));

    static {
        GAME_TEXTS.put("gui.close", "Close");
        GAME_TEXTS.put("gui.ok", "OK");
        GAME_TEXTS.put("container.chest", "Chest");
    }

    private static class_2477 instance = new class_2477(GAME_TEXTS);

    private final Map<String, String> texts;

    private class_2477(Map<String, String> texts) {
        this.texts = texts;
    }

    /** getInstance */
    public static class_2477 method_10517() {
        return instance;
    }

    /** has */
    public boolean method_4678(String key) {
        return this.texts.containsKey(key);
    }

    /** getOrDefault: the text for {@code key}, or the key itself. */
    public String get(String key) {
        // Only the dozen or so game texts set above are known before a reload, so most of the
        // game's own keys come back as the key itself.
        return this.texts.getOrDefault(key, key);
    }

    /** Reads the language files of the resource manager's packs and makes them the language. */
    public static void load(class_3300 resources) {
        Map<String, String> texts = new HashMap<>(GAME_TEXTS);
        resources.method_29213().forEach(pack -> {
            for (String namespace : pack.method_14406(class_3264.field_14188)) {
                class_7367<InputStream> file = pack.method_14405(class_3264.field_14188,
                    class_2960.method_60655(namespace, "lang/en_us.json"));
                if (file == null) {
                    continue;
                }
                try (InputStream in = file.get()) {
                    for (Entry<String, JsonElement> entry : JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                        // Keeps each value as written, while the game's Language also turns
                        // unsupported %d and %f placeholders into %s when it loads a file.
                        texts.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    LogUtils.getLogger().warn("Skipped the language file of {} in {} ({})", namespace, pack.method_14409(), e.toString());
                }
            }
        });
        instance = new class_2477(texts);
    }
}
