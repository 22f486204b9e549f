/*
 * Holds the mod's client settings as one shared Data object that get() loads lazily from the JSON
 * file and that every accessor reads. load() replaces that object wholesale from disk, and save()
 * writes whatever get() returns. All three are static synchronized, so a load can't interleave
 * with a save. The accessors only read fields, so a setting is changed by editing the Data from
 * get() and then calling save(). getAnimationSpeed and isHandBlacklisted add guards for values the
 * file can leave out of range or null.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.slf4j.Logger;

/**
 * The mod's switches and values, kept in {@code config/punchy/config.json} in the game directory.
 * Read on first use; a missing or broken file gives the defaults.
 */
public final class PunchyConfig {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing keeps the saved file readable and hand-editable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The timeline speed that leaves clips unchanged. */
    private static final float DEFAULT_ANIMATION_SPEED = 5.5f;

    /**
     * Null until the first get() or load(); afterwards it is always a non-null Data, and load()
     * swaps in a new one.
     */
    private static Data data;

    private PunchyConfig() {
    }

    /** The config file's content; each field's initial value is its default. */
    public static final class Data {
        public boolean modEnabled = true;
        public boolean enableParticles = true;
        public boolean enableModelPartsGlow = true;
        public boolean enableBlurGlowAtDark = true;
        public boolean enableSwimAnimation = true;
        public boolean disableResourcePackModelParts = false;
        public boolean disableArmPhysics = false;
        public boolean disableNativeItemPhysics = false;
        public boolean disableEnhancedFireArmEffects = false;
        /** Timeline speed; 5.5 plays clips as authored, 11 twice as fast. */
        public float animationSpeed = DEFAULT_ANIMATION_SPEED;
        /** Item ids ({@code minecraft:stick}) whose hand gets no custom animation. */
        public List<String> itemBlacklist = new ArrayList<>();
        /** Name of the tuning profile in use (a file in {@code config/punchy/profiles}), or null. */
        public String activeTuningProfile;
    }

    /** The current values, read from the file on first use. */
    public static synchronized Data get() {
        // The first caller triggers the file read, so the file is never touched until a setting is
        // needed.
        if (data == null) {
            load();
        }
        return data;
    }

    /** Reads the file again; the defaults replace a missing or unreadable file. */
    public static synchronized Data load() {
        Data read = null;
        Path file = file();
        // A missing file, or a directory at that path, skips reading, and the defaults are used.
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson builds Data through its no-arg constructor, so keys absent from the file
                // keep their initial values; an empty file makes fromJson return null.
                read = GSON.fromJson(in, Data.class);
            } catch (IOException | JsonParseException e) {
                LOGGER.warn("Punchy config {} could not be read, using the defaults ({})", file, e.toString());
            }
        }
        // A null result, from a missing, empty or broken file, becomes a fresh Data; the broken
        // file itself is left on disk until the next save().
        data = read != null ? read : new Data();
        return data;
    }

    /** Writes the current values to the file. */
    public static synchronized void save() {
        Path file = file();
        try {
            // Creates config/punchy on the first save, so writing works on a fresh game directory.
            Files.createDirectories(file.getParent());
            // get() loads first if nothing was loaded, so a save before any read writes the file's
            // own values or the defaults.
            Files.writeString(file, GSON.toJson(get()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Punchy config {} could not be written ({})", file, e.toString());
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("punchy").resolve("config.json");
    }

    public static boolean isModEnabled() {
        return get().modEnabled;
    }

    public static boolean enableParticles() {
        return get().enableParticles;
    }

    public static boolean enableModelPartsGlow() {
        return get().enableModelPartsGlow;
    }

    public static boolean enableBlurGlowAtDark() {
        return get().enableBlurGlowAtDark;
    }

    public static boolean enableSwimAnimation() {
        return get().enableSwimAnimation;
    }

    public static boolean disableResourcePackModelParts() {
        return get().disableResourcePackModelParts;
    }

    public static boolean disableArmPhysics() {
        return get().disableArmPhysics;
    }

    public static boolean disableNativeItemPhysics() {
        return get().disableNativeItemPhysics;
    }

    public static boolean disableEnhancedFireArmEffects() {
        return get().disableEnhancedFireArmEffects;
    }

    /** The timeline speed; a value that is not a positive number counts as the default 5.5. */
    public static float getAnimationSpeed() {
        float speed = get().animationSpeed;
        // Guards against a hand-edited file: NaN, infinity, 0 or -2 all give 5.5, while 11 is
        // returned as 11.
        return Float.isFinite(speed) && speed > 0f ? speed : DEFAULT_ANIMATION_SPEED;
    }

    /** True when the item in the player's hand is on the item blacklist. */
    public static boolean isHandBlacklisted(class_746 player, class_1268 hand) {
        // A null player or hand never counts as blacklisted.
        if (player == null || hand == null) {
            return false;
        }
        class_1799 stack = player.method_5998(hand);
        List<String> blacklist = get().itemBlacklist;
        // An empty stack never matches; the list can be null when the file sets it so, and that is
        // treated as an empty list.
        if (stack == null || stack.method_7960() || blacklist == null) {
            return false;
        }
        // Exact, case-sensitive match of the id string against the list, so an entry must be
        // written in full, for example minecraft:stick.
        return blacklist.contains(class_7923.field_41178.method_10221(stack.method_7909()).toString());
    }
}
