/*
 * Gives the pages access to the stored config and to the mix pack's per-slot choices. Config edits
 * stay in memory until saveConfig, while setMixOption keeps its choice by itself.
 */
package punchy.client.menu.punchy;

import java.nio.file.Path;
import java.util.List;

import punchy.config.PunchyConfig;

/** The mod's stored settings as the pages read and change them. */
public interface PunchyBackend {

    /** The mod's config folder. */
    Path configDirectory();

    /** The config's current values; change them, then {@link #saveConfig()}. */
    PunchyConfig.Data config();

    /**
     * Stores the values that config() currently holds.
     */
    void saveConfig();

    /** The mix pack's slots ({@code kind:sword}, {@code specific:minecraft:bow}). */
    List<String> mixSlots();

    /** The options the mix pack offers in the slot. */
    List<String> mixOptions(String slot);

    /** The option chosen for the slot, or null. */
    String mixOption(String slot);

    /** Chooses the option for the slot (null: none) and keeps the choice. */
    void setMixOption(String slot, String option);
}
