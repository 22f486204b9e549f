/*
 * Merges two maps from group name to item ids. The first is the groups of the current tuning, read
 * fresh on each call. The second is the player's own groups, loaded lazily from a JSON file into a
 * static map on first use. Lookups ignore case but return the stored spelling. put and remove
 * change only the own map and rewrite the whole file each time, reporting whether the write
 * succeeded; the change in memory stays even when the write fails.
 */
package punchy.client.tuning;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

import punchy.config.PunchyTuningConfig;

/**
 * Named item groups for the hand editor: the packs' groups (the tuning's {@code customGroups})
 * and the player's own, kept in {@code config/punchy/custom_groups.json}. An own group replaces
 * a pack group of the same name (names compare without case); pack groups can't be removed.
 */
final class CustomGroups {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The player's own groups, read on first use. */
    private static Map<String, List<String>> own;

    private CustomGroups() {
    }

    /** Every group by its stored name: the packs' ones not replaced, then the own ones. */
    static Map<String, List<String>> live() {
        // A linked map keeps pack groups first, then own groups in their insertion order. Because
        // shadowed pack groups are skipped before putAll, a name never appears twice in different
        // cases.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : pack().entrySet()) {
            if (find(own(), e.getKey()) == null) {
                out.put(e.getKey(), e.getValue());
            }
        }
        out.putAll(own());
        return out;
    }

    /** True when a pack offers a group of this name. */
    static boolean fromPack(String name) {
        return find(pack(), name) != null;
    }

    /** True when the player saved a group of this name. */
    static boolean own(String name) {
        return find(own(), name) != null;
    }

    /** The stored name of the group called {@code name} in any case, or null. */
    static String existing(String name) {
        return find(live(), name);
    }

    /** Removes the own group of this name; false when there is none (pack groups stay). */
    static boolean remove(String name) {
        String stored = find(own(), name);
        if (stored == null) {
            return false;
        }
        // The own() call above has loaded the map, so the field is not null here.
        own.remove(stored);
        return write();
    }

    /** Stores an own group (replacing one of the same name in any case) and writes the file. */
    static boolean put(String name, List<String> itemIds) {
        // Removing the old spelling first keeps one entry per name: saving "Tools" over "tools"
        // leaves only "Tools".
        String stored = find(own(), name);
        if (stored != null) {
            own.remove(stored);
        }
        // Stored as a copy, so later changes to the caller's list do not reach the group.
        own.put(name, new ArrayList<>(itemIds));
        return write();
    }

    private static String find(Map<String, List<String>> groups, String name) {
        for (String stored : groups.keySet()) {
            // The first match in iteration order wins; null keys are skipped, and a null name
            // matches nothing.
            if (stored != null && stored.equalsIgnoreCase(name)) {
                return stored;
            }
        }
        return null;
    }

    private static Map<String, List<String>> pack() {
        Map<String, List<String>> groups = PunchyTuningConfig.current().customGroups;
        return groups == null ? Map.of() : groups;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("punchy").resolve("custom_groups.json");
    }

    private static Map<String, List<String>> own() {
        // Loaded only once per run, so later edits to the file are not picked up. An unreadable or
        // malformed file leaves the map empty.
        if (own == null) {
            own = new LinkedHashMap<>();
            Path file = file();
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    Map<String, List<String>> read = GSON.fromJson(in, new TypeToken<LinkedHashMap<String, List<String>>>() { }.getType());
                    // An empty file parses to null, which leaves no own groups.
                    if (read != null) {
                        own.putAll(read);
                    }
                } catch (IOException | JsonParseException e) {
                    LOGGER.warn("Punchy custom groups {} could not be read ({})", file, e.toString());
                }
            }
        }
        return own;
    }

    private static boolean write() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // Writes the whole own map, pretty-printed, over the file.
            Files.writeString(file, GSON.toJson(own), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOGGER.warn("Punchy custom groups {} could not be written ({})", file, e.toString());
            return false;
        }
    }
}
