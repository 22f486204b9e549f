/*
 * Serves the mod's config directory and config data, and reads and writes mix-pack choices for
 * slots. A slot id starts with "kind:" or "specific:", which picks the current tuning's kinds or
 * items map, and the text after the first colon is the entry key. Reads take the option list from
 * the current tuning's mix pack and the chosen option from the slot entries. setMixOption first
 * changes the live entry, then merges the choice into the profile's JSON file on disk. A failed
 * file write is only logged and leaves the live change in place.
 */
package punchy.client.menu.punchy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

import punchy.client.tuning.TuningProfileManager;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * The backend over the mod's config and tuning statics. A mix choice goes into the live tuning at
 * once and into the tuning profile in use, so it stays after the tuning is read again; with no
 * profile in use, {@value #PROFILE} becomes the one.
 */
public final class PunchyStatics implements PunchyBackend {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Keeps nulls: a null choice in the profile hides the packs' own. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    /** The profile mix choices start when none is in use; the hand editor suggests the same name. */
    static final String PROFILE = "hand_poses";
    /**
     * Selects the tuning's kinds map here and the "kinds" group in the profile JSON.
     */
    private static final String KIND = "kind:";
    /**
     * Selects the tuning's items map here and the "items" group in the profile JSON.
     */
    private static final String SPECIFIC = "specific:";

    @Override
    public Path configDirectory() {
        // Also the base of the fallback profile path built in setMixOption.
        return FabricLoader.getInstance().getConfigDir().resolve("punchy");
    }

    @Override
    public PunchyConfig.Data config() {
        return PunchyConfig.get();
    }

    @Override
    public void saveConfig() {
        PunchyConfig.save();
    }

    private static Map<String, Map<String, List<PunchyTuningConfig.MixClip>>> slots() {
        PunchyTuningConfig.MixPack mix = PunchyTuningConfig.current().mixPack;
        // Falls back to an empty map, so callers never check for a missing mix pack or missing
        // slots.
        return mix == null || mix.slots == null ? Map.of() : mix.slots;
    }

    @Override
    public List<String> mixSlots() {
        // A snapshot in the map's own key order, so later tuning reloads don't change a list
        // already handed out.
        return List.copyOf(slots().keySet());
    }

    @Override
    public List<String> mixOptions(String slot) {
        Map<String, List<PunchyTuningConfig.MixClip>> options = slots().get(slot);
        // An unknown slot gives an empty list, not null.
        return options == null ? List.of() : List.copyOf(options.keySet());
    }

    @Override
    public String mixOption(String slot) {
        // Null when the slot has neither prefix, has no entry, or its entry sets no option.
        Map<String, PunchyTuningConfig.Slot> group = group(PunchyTuningConfig.current(), slot);
        PunchyTuningConfig.Slot tuning = group == null ? null : group.get(key(slot));
        return tuning == null ? null : tuning.mix_pack_option;
    }

    /** The tuning's kinds or items, as the slot id names. */
    private static Map<String, PunchyTuningConfig.Slot> group(PunchyTuningConfig tuning, String slot) {
        // Any other prefix gives null, which makes reads return null and setMixOption do nothing.
        return slot.startsWith(KIND) ? tuning.kinds : slot.startsWith(SPECIFIC) ? tuning.items : null;
    }

    private static String key(String slot) {
        // The key is everything after the first colon, so "specific:minecraft:stick" gives
        // "minecraft:stick"; group has already checked that a colon is there.
        return slot.substring(slot.indexOf(':') + 1);
    }

    @Override
    public void setMixOption(String slot, String option) {
        Map<String, PunchyTuningConfig.Slot> live = group(PunchyTuningConfig.current(), slot);
        if (live == null) {
            return;
        }
        // Creates the slot entry when it is missing, so the choice takes effect at once, before
        // the file is touched; a null option is stored as null.
        live.computeIfAbsent(key(slot), k -> new PunchyTuningConfig.Slot()).mix_pack_option = option;
        Path file = TuningProfileManager.getActiveProfileFilePath();
        // With no active profile, the config is switched to PROFILE and saved before the file is
        // written, so the next tuning load reads the file written below.
        if (file == null) {
            PunchyConfig.get().activeTuningProfile = PROFILE;
            PunchyConfig.save();
            file = configDirectory().resolve("profiles").resolve(PROFILE + ".json");
        }
        try {
            JsonObject json = new JsonObject();
            // Reading the existing file keeps its other settings. A root that is not a JSON
            // object, or unparsable text, throws into the catch below, and then nothing is
            // written.
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(in).getAsJsonObject();
                }
            }
            String name = slot.startsWith(KIND) ? "kinds" : "items";
            if (!json.has(name)) {
                json.add(name, new JsonObject());
            }
            JsonObject group = json.getAsJsonObject(name);
            // Only mix_pack_option is replaced; the entry's other fields stay.
            if (!group.has(key(slot))) {
                group.add(key(slot), new JsonObject());
            }
            // A null choice is written as an explicit JSON null rather than a removed field.
            group.getAsJsonObject(key(slot)).add("mix_pack_option", option == null ? JsonNull.INSTANCE : new JsonPrimitive(option));
            // Creates the profiles folder the first time a profile file is made.
            Files.createDirectories(file.getParent());
            // Rewrites the whole file with the merged object.
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Punchy: the mix choice could not be kept in {} ({})", file, e.toString());
        }
    }
}
