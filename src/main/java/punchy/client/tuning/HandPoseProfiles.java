/*
 * Saves the editor's current poses into a named profile file and switches the config to that
 * profile. saveFromEditor checks the name, reads any existing JSON object from the file, merges in
 * a pose-only snapshot of the current tuning, and writes the result back. The config's active
 * profile is set and saved only after a successful write. The snapshot copies just the pose and
 * mix-pack fields of each slot into fresh slots before Gson serializes them, so other slot
 * settings are not written.
 */
package punchy.client.tuning;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Hand-pose profiles: the live held-item, arm and fishing-line poses saved as a tuning profile
 * ({@code config/punchy/profiles/<name>.json}), which then becomes the profile in use.
 */
final class HandPoseProfiles {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private HandPoseProfiles() {
    }

    /** The name of the profile in use, or null when none is set or its file is missing. */
    static String inUse() {
        // Goes through TuningProfileManager, so a set name that is not a plain name, or whose file
        // is gone, reads as none.
        return TuningProfileManager.getActiveProfileFilePath() == null ? null : PunchyConfig.get().activeTuningProfile;
    }

    /**
     * Writes the live poses into the profile {@code name} (other keys of an existing file stay)
     * and makes it the one in use; false for a name that isn't a plain file name or when the file
     * can't be read or written.
     */
    static boolean saveFromEditor(String name) {
        // The same rule TuningProfileManager applies, so a saved profile can be found there again:
        // at least one letter, digit, underscore or hyphen, and nothing else.
        if (name == null || !name.matches("[A-Za-z0-9_-]+")) {
            return false;
        }
        Path file = FabricLoader.getInstance().getConfigDir()
                .resolve("punchy").resolve("profiles").resolve(name + ".json");
        try {
            JsonObject out = new JsonObject();
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    // A file whose top level is not an object throws here and is caught below as a
                    // RuntimeException, so nothing is written.
                    out = JsonParser.parseReader(in).getAsJsonObject();
                }
            }
            PunchyTuningConfig.merge(out, poses(PunchyTuningConfig.current()));
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(out), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Punchy hand-pose profile {} could not be saved ({})", file, e.toString());
            return false;
        }
        // Changed only after the write succeeded, so a failed save leaves the previous profile in
        // use.
        PunchyConfig.get().activeTuningProfile = name;
        PunchyConfig.save();
        return true;
    }

    /** The poses of the tuning: global, per kind and per item, and the fishing lines. */
    private static JsonObject poses(PunchyTuningConfig tuning) {
        JsonObject out = new JsonObject();
        out.add("global", GSON.toJsonTree(pose(tuning.global)));
        out.add("kinds", poses(tuning.kinds));
        out.add("items", poses(tuning.items));
        out.add("fishingLine", GSON.toJsonTree(tuning.fishingLine));
        return out;
    }

    /**
     * A null slot value is written as a slot with default fields.
     */
    private static JsonObject poses(Map<String, PunchyTuningConfig.Slot> slots) {
        JsonObject out = new JsonObject();
        slots.forEach((key, slot) -> out.add(key, GSON.toJsonTree(pose(slot))));
        return out;
    }

    /** The slot's pose fields and mix-pack option only. */
    private static PunchyTuningConfig.Slot pose(PunchyTuningConfig.Slot slot) {
        // A fresh slot, so every field outside the pose stays at its default in the written JSON.
        PunchyTuningConfig.Slot p = new PunchyTuningConfig.Slot();
        if (slot != null) {
            p.kind = slot.kind;
            p.armKind = slot.armKind;
            p.right = slot.right;
            p.left = slot.left;
            p.armRight = slot.armRight;
            p.armLeft = slot.armLeft;
            p.mix_pack_option = slot.mix_pack_option;
        }
        return p;
    }
}
