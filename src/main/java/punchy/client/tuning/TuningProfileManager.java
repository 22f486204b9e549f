/*
 * Resolves the configured profile name to its file under the config directory. It answers null
 * when the name is not plain or the file does not exist, so callers treat both cases as no
 * profile.
 */
package punchy.client.tuning;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import punchy.config.PunchyConfig;

/**
 * Tuning profiles: saved tunings in {@code config/punchy/profiles/<name>.json}; the config names
 * the one in use.
 */
public final class TuningProfileManager {

    private TuningProfileManager() {
    }

    /** The file of the profile in use, or null when none is set or its file is missing. */
    public static Path getActiveProfileFilePath() {
        String name = PunchyConfig.get().activeTuningProfile;
        // Only a plain file name, so the path stays inside the profiles folder.
        if (name == null || !name.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        Path file = FabricLoader.getInstance().getConfigDir()
                .resolve("punchy").resolve("profiles").resolve(name + ".json");
        // Checked on every call, so a file deleted while the game runs makes the profile read as
        // unset.
        return Files.isRegularFile(file) ? file : null;
    }
}
