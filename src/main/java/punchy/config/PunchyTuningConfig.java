/*
 * Builds the live tuning in layers: the bundled defaults, then pack files, then the active
 * profile. Each layer is merged as a raw JsonObject, and only the result is converted by Gson into
 * this class. reload keeps the pack-merged base in loadedDefaults, so a profile switch can rebuild
 * from it without reading packs again. Every build starts from a deep copy, so the base never
 * absorbs a profile. build fills in missing maps and mirrors missing left poses. The queries
 * resolve per-stack values item slot first, then tool kind, and compare mix-pack option ids and
 * entry types in normalized form.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7923;

import org.slf4j.Logger;

import punchy.client.fixes.OpenFolder;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.tuning.TuningProfileManager;

/**
 * The tuning: one JSON document (this class; keys are the field names) built from the mod's
 * defaults ({@code assets/punchy/tuning/defaults.json}), the resource packs' files
 * ({@code minecraft:punchy/compat/*.json} and {@code punchy:compat/*.json}) and the active profile
 * file, each laid over the ones before it (objects merge key by key, other values replace).
 * The live document is what {@link ToolTuning}, {@link ArmToolTuning} and
 * {@link FishingLineProxyTuning} read and the hand editor changes.
 */
public final class PunchyTuningConfig {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Also used only to check each file's shape in read() and to convert in build().
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Leading slash makes getResourceAsStream look it up from the classpath root, not this class's
     * package.
     */
    private static final String DEFAULTS = "/assets/punchy/tuning/defaults.json";

    /** The defaults and the packs' files, merged; the base under every profile. */
    private static JsonObject loadedDefaults;
    /**
     * Mod defaults alone, with no packs or profile; built lazily by getDefaultGlobalArmBase and
     * never reset by reload.
     */
    private static PunchyTuningConfig builtIn;
    /**
     * Replaced as a whole by reload, applyLoadedDefaultsOnly and applyProfileFromFileLight, so
     * changes made to this object last only until the next of those calls.
     */
    private static PunchyTuningConfig current;

    /** Global poses (item and arm), for every stack without a kind or item pose. */
    public Slot global;
    /** Per tool kind, by lower-case kind name ({@code axe}, {@code empty_hand}). */
    public Map<String, Slot> kinds;
    /** Per item, by item id; an item's values win over its kind's. */
    public Map<String, Slot> items;
    /** Custom animation entries that apply to every item, after the item's own. */
    public List<CustomAnimationEntry> customAnimation;
    /**
     * May stay null after build; getSpatialGuiCompatTuning returns it as is.
     */
    public EmptyHandEntry spatialGuiCompat;
    /** Fishing line poses, by lower-case {@link FishingLineProxyTuning.Kind} name. */
    public Map<String, Line> fishingLine;
    /**
     * May stay null when no layer defines it; every mix query checks for that.
     */
    public MixPack mixPack;
    /** Named item groups the packs offer the hand editor: group name → item ids. */
    public Map<String, List<String>> customGroups;
    /** Chest poses inside what carries them, by lower-case {@link ChestProxyTuning.Kind} name. */
    public Map<String, ChestProxyTuning.Profile> chestProxy;

    /** The tuning of the global pose, a tool kind or one item. */
    public static class Slot {
        /** Items only: the tool kind the item's poses were made for (lower-case name). */
        public String kind;
        /** Items only: the arm kind the item's arm poses were made for. */
        public String armKind;
        /** Item poses; a missing left is the right one mirrored. */
        public ToolTuning.Profile right;
        /**
         * Filled by completeHands when null, so after build a slot with a right pose always has a
         * left one.
         */
        public ToolTuning.Profile left;
        /** Arm poses; a missing left is the right one mirrored. */
        public ArmToolTuning.Profile armRight;
        /**
         * Filled from armRight by completeHands when null.
         */
        public ArmToolTuning.Profile armLeft;
        /** The mix-pack option chosen for this slot. */
        public String mix_pack_option;
        public List<CustomAnimationEntry> customAnimation;
        public List<BetterCombatEntry> betterCombat;
        /** Items only: bone physics per bone, as the held-item definitions write them. */
        public JsonObject bonePhysics;
        /**
         * Boxed so null means not set, letting pick fall through from the item slot to the kind
         * slot.
         */
        public Boolean disable_swimming;
        public Boolean disable_mace_fall_animation;
    }

    /** The fishing line poses of one kind; a missing left is the right one mirrored. */
    public static class Line {
        public FishingLineProxyTuning.Profile right;
        /**
         * Mirrored from right in build when null.
         */
        public FishingLineProxyTuning.Profile left;
    }

    /** Mix-pack options: which clips each option offers per menu slot, and how options rank. */
    public static class MixPack {
        /** Option used for global hand-equip types when the slot chose none. */
        public String priorityOption;
        /** Options whose entries are dropped when another option is preferred. */
        public List<String> compatOptions;
        /** Menu slot ({@code kind:axe}, {@code specific:minecraft:bow}) → option → its clips. */
        public Map<String, Map<String, List<MixClip>>> slots;
    }

    /** One clip an option offers in a slot: the clip, its entry type and field, a title. */
    public record MixClip(String name, String type, String field, String title) {
    }

    /** A custom animation: which clips play for an entry type, and when. */
    public static class CustomAnimationEntry {
        /**
         * Compared through typeKey in the mix-pack queries, so case, underscores, dashes and
         * spaces don't matter there.
         */
        public String type;
        public String name;
        public String animation;
        public String start;
        public String looping;
        public String keep_looping;
        public String end;
        public String critical_hit;
        public String var_1;
        public String var_2;
        public String var_3;
        public String mix_pack_option;
        /** Item ids or {@code #tag}s; null or empty matches any stack. */
        public List<String> items;
        /** Block property → required value. */
        public JsonObject blockState;
        public List<AnimationVariation> variations;
        public Float loop_speed_max;
        public Float loop_speed_ramp;
        public Boolean stop_immediate;
        public Boolean skip_blend_in;
        public Boolean skip_blend_out;
        public Boolean skip_hand_equip;
        public Boolean blend_from_current_origin;
        public Boolean disable_all_particles;
        public Boolean in_water;
        public Boolean inside_water;
        public CustomFlags customFlags;
        public BlockDetection block_detection;
        public WeatherDetection weather_detection;
        public TimeDetection time_detection;
        public BiomeDetection biome_detection;
    }

    /** A clip that replaces an entry's clip while all its conditions hold. */
    public static class AnimationVariation {
        public String name;
        public String state;
        public String direction;
        public List<String> states;
        public List<String> not_states;
        public Integer priority;
        public Float health_below;
        public Float health_above;
        public Float health_percent_below;
        public Integer food_below;
        public Integer food_above;
        public Float min_fall_distance;
        public Boolean in_water;
        public Boolean inside_water;
        public BlockDetection block_detection;
        public WeatherDetection weather_detection;
        public TimeDetection time_detection;
        public BiomeDetection biome_detection;
    }

    public static class EmptyHandEntry {
        public List<CustomAnimationEntry> customAnimation;
    }

    /** Better Combat attack clips, one per combo step. */
    public static class BetterCombatEntry {
        public String type;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
    }

    public static class BlockDetection {
        public String block;
        public List<String> blocks;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static class BiomeDetection {
        public String biome;
        public List<String> biomes;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    /** Day time window; a range of two or more values overrides min and max. */
    public static class TimeDetection {
        public Integer min;
        public Integer max;
        public List<Integer> range;
    }

    public static class WeatherDetection {
        public Boolean clear;
        public Boolean raining;
        public Boolean thundering;
    }

    /** Named flags of an entry, kept as written and handed to the pose handler. */
    public static class CustomFlags extends LinkedHashMap<String, JsonElement> {
    }

    // ---- loading ----

    /** The live tuning; the mod's defaults and the active profile on first use. */
    public static synchronized PunchyTuningConfig current() {
        // With no resource manager, only the bundled defaults and the active profile are used
        // until a real reload.
        if (current == null) {
            reload(null);
        }
        return current;
    }

    /**
     * Reloads the tuning: the mod's defaults, then every pack's tuning file in {@code manager}
     * (none when null), then the active profile. Call at the end of each resource reload.
     */
    public static synchronized void reload(class_3300 manager) {
        // Starts from a fresh read each time, so a pack that was removed stops contributing.
        JsonObject merged = readDefaults();
        if (manager != null) {
            // A TreeMap orders the files by id, so the merge order is the same on every reload;
            // later files win on conflicting keys.
            Map<class_2960, class_3298> files = new TreeMap<>(manager.method_14488("punchy/compat",
                    id -> id.method_12836().equals("minecraft") && id.method_12832().endsWith(".json")));
            // Both namespaces land in the same sorted map; the two filters never accept the same
            // id, so putAll drops nothing.
            files.putAll(manager.method_14488("compat",
                    id -> id.method_12836().equals("punchy") && id.method_12832().endsWith(".json")));
            for (Map.Entry<class_2960, class_3298> file : files.entrySet()) {
                // Each file has its own try, so one bad file is logged and skipped while the rest
                // still merge.
                try (Reader in = file.getValue().method_43039()) {
                    // read() checks the shape before merging, so a file that parses but doesn't
                    // fit is skipped whole rather than half-applied.
                    merge(merged, read(in));
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Punchy tuning {} could not be read ({})", file.getKey(), e.toString());
                }
            }
        }
        // Stored before the profile is applied, because applyProfileFromFileLight builds on it.
        loadedDefaults = merged;
        Path active = TuningProfileManager.getActiveProfileFilePath();
        // An unreadable profile falls back to the base alone, not to the previous live tuning.
        if (active == null || !applyProfileFromFileLight(active)) {
            applyLoadedDefaultsOnly();
        }
    }

    /** Replaces the live tuning with the loaded defaults, dropping the profile and any edits. */
    public static synchronized void applyLoadedDefaultsOnly() {
        // When no reload has happened yet, the bundled defaults alone serve as the base.
        if (loadedDefaults == null) {
            loadedDefaults = readDefaults();
        }
        // build works on a copy, so loadedDefaults stays the unchanged base for later profile
        // switches.
        current = build(loadedDefaults.deepCopy());
    }

    /**
     * Replaces the live tuning with the loaded defaults plus the profile file, without reading
     * the packs again; false (nothing changed) when the file can't be read.
     */
    public static synchronized boolean applyProfileFromFileLight(Path file) {
        JsonObject profile;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // The profile is read first; on failure the method returns before current is touched,
            // so the live tuning stays as it was.
            profile = read(in);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Punchy tuning profile {} could not be read ({})", file, e.toString());
            return false;
        }
        if (loadedDefaults == null) {
            loadedDefaults = readDefaults();
        }
        // merge changes its first argument, so without this copy the profile's values would stay
        // in the base after switching to another profile.
        JsonObject merged = loadedDefaults.deepCopy();
        merge(merged, profile);
        current = build(merged);
        return true;
    }

    private static JsonObject readDefaults() {
        try (InputStream in = PunchyTuningConfig.class.getResourceAsStream(DEFAULTS)) {
            if (in != null) {
                // Only the stream is closed by try-with-resources; the reader wraps it and needs
                // no separate close.
                return read(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            LOGGER.warn("Punchy tuning defaults {} are missing", DEFAULTS);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Punchy tuning defaults could not be read ({})", e.toString());
        }
        // A missing or broken defaults file gives an empty base; build still supplies the global
        // right poses, so queries keep working.
        return new JsonObject();
    }

    /** A tuning file's JSON; throws when it is not JSON or does not fit the document's shape. */
    private static JsonObject read(Reader in) {
        // A top level that is not an object throws here (IllegalStateException), which callers
        // catch as a RuntimeException.
        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
        // The result is discarded: this only checks the shape, so a string where an object belongs
        // throws before any merge.
        GSON.fromJson(json, PunchyTuningConfig.class);
        return json;
    }

    /** Lays {@code top} over {@code base}: objects merge key by key, anything else replaces. */
    public static void merge(JsonObject base, JsonObject top) {
        // Example: base {"global":{"right":R}} with top {"global":{"left":L}} gives
        // {"global":{"right":R,"left":L}}, while a top array such as customAnimation replaces the
        // base's list rather than extending it.
        for (Map.Entry<String, JsonElement> e : top.entrySet()) {
            JsonElement below = base.get(e.getKey());
            // A JSON null, array or primitive on top is not an object, so it replaces whatever was
            // below.
            if (below != null && below.isJsonObject() && e.getValue().isJsonObject()) {
                merge(below.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                // Copied so that later merges into base never change the top document.
                base.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    /** The document of {@code json}, every missing left pose mirrored from its right one. */
    private static PunchyTuningConfig build(JsonObject json) {
        PunchyTuningConfig doc;
        try {
            doc = GSON.fromJson(json, PunchyTuningConfig.class);
        } catch (JsonParseException e) {
            // Each layer passed read(), but the merged whole can still fail here; an empty
            // document then keeps the game running.
            LOGGER.warn("Punchy tuning does not fit its shape, using an empty one ({})", e.toString());
            doc = new PunchyTuningConfig();
        }
        // These defaults make global, kinds, items, fishingLine and chestProxy non-null, which the
        // queries rely on; customAnimation, spatialGuiCompat, mixPack and customGroups can still
        // be null.
        if (doc.global == null) doc.global = new Slot();
        if (doc.kinds == null) doc.kinds = new LinkedHashMap<>();
        if (doc.items == null) doc.items = new LinkedHashMap<>();
        if (doc.fishingLine == null) doc.fishingLine = new LinkedHashMap<>();
        if (doc.chestProxy == null) doc.chestProxy = new LinkedHashMap<>();
        // A global item pose always exists, so completeHands can mirror it into a left one.
        if (doc.global.right == null) doc.global.right = new ToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        if (doc.global.armRight == null) doc.global.armRight = new ArmToolTuning.Profile();
        completeHands(doc.global);
        doc.kinds.values().forEach(PunchyTuningConfig::completeHands);
        doc.items.values().forEach(PunchyTuningConfig::completeHands);
        for (Line line : doc.fishingLine.values()) {
            // Map values can be null when a file writes null, so each line is checked before
            // mirroring.
            if (line != null && line.right != null && line.left == null) {
                line.left = FishingLineProxyTuning.mirror(line.right);
            }
        }
        return doc;
    }

    private static void completeHands(Slot slot) {
        // Map values from JSON can be null.
        if (slot == null) return;
        // An explicit left pose is kept; only a missing one is mirrored.
        if (slot.right != null && slot.left == null) slot.left = slot.right.mirror();
        if (slot.armRight != null && slot.armLeft == null) slot.armLeft = slot.armRight.mirror();
        // Runs after mirroring, so a mirrored left pose gets recomputeRadians too.
        if (slot.right != null) slot.right.recomputeRadians();
        if (slot.left != null) slot.left.recomputeRadians();
        if (slot.armRight != null) slot.armRight.recomputeRadians();
        if (slot.armLeft != null) slot.armLeft.recomputeRadians();
    }

    /**
     * Writes the live tuning to {@code config/punchy/dev_tuning_helper/tuning_helper_dev.json}
     * and asks the system to open it; false when either fails (e.g. with no desktop).
     */
    public static boolean exportTuningHelperDevAndOpen() {
        Path file = FabricLoader.getInstance().getConfigDir()
                .resolve("punchy").resolve("dev_tuning_helper").resolve("tuning_helper_dev.json");
        try {
            Files.createDirectories(file.getParent());
            // current() may trigger the first reload, so this also works before any resource
            // reload.
            Files.writeString(file, GSON.toJson(current()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Punchy tuning helper {} could not be written ({})", file, e.toString());
            return false;
        }
        // The file is already written even when this returns false.
        return OpenFolder.open(file);
    }

    // ---- queries ----

    /** The global arm pose of the mod's own defaults (a copy), the base of global arm edits. */
    public static synchronized ArmToolTuning.Profile getDefaultGlobalArmBase(boolean left) {
        // Built once from the bundled defaults only, so packs and profiles never change the base
        // that global arm edits start from.
        if (builtIn == null) {
            builtIn = build(readDefaults());
        }
        // build always sets global.armRight and completeHands mirrors armLeft, so base is non-null
        // on both sides.
        ArmToolTuning.Profile base = left ? builtIn.global.armLeft : builtIn.global.armRight;
        ArmToolTuning.Profile copy = new ArmToolTuning.Profile();
        // A copy, so the caller's edits never reach builtIn.
        copy.copyFrom(base);
        return copy;
    }

    /** The first value {@code field} gives for the stack: from its item's slot, else its kind's. */
    public static <T> T pick(class_1799 stack, Function<Slot, T> field) {
        // Example: the item slot's disable_swimming is null and its kind's is true, so the result
        // is true; an item value of false would win and give false.
        Slot item = itemSlot(stack);
        T value = item == null ? null : field.apply(item);
        if (value != null) return value;
        // Reached also for stacks without an item slot, so every stack falls back to its tool
        // kind's slot.
        Slot kind = current().kinds.get(kindName(stack));
        return kind == null ? null : field.apply(kind);
    }

    /** The item's own slot, or null for an empty stack or an item without one. */
    public static Slot itemSlot(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        return current().items.get(class_7923.field_41178.method_10221(stack.method_7909()).toString());
    }

    private static String kindName(class_1799 stack) {
        // The lower-cased enum name matches the kinds map keys, such as axe.
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT)
                .name().toLowerCase(Locale.ROOT);
    }

    /** True when the stack's slot turns the swim animation off for its arm. */
    public static boolean isSwimmingDisabledForStack(class_1799 stack) {
        // Boolean.TRUE.equals turns null (no slot sets it) into false.
        return Boolean.TRUE.equals(pick(stack, s -> s.disable_swimming));
    }

    /** True when the stack's slot turns the falling mace tilt off. */
    public static boolean isMaceFallAnimationDisabledForStack(class_1799 stack) {
        return Boolean.TRUE.equals(pick(stack, s -> s.disable_mace_fall_animation));
    }

    /** The entries played for spatial-GUI compatibility, or null. */
    public static EmptyHandEntry getSpatialGuiCompatTuning() {
        return current().spatialGuiCompat;
    }

    /** The option chosen for the stack's slot (its item's, else its kind's), lower case, or null. */
    public static String getMixPreferredOptionForStack(class_1799 stack) {
        // option() inside the lambda turns a blank item option into null, so a blank option falls
        // through to the kind; the outer call passes null through.
        return option(pick(stack, s -> option(s.mix_pack_option)));
    }

    /**
     * The stack's preferred option if it serves {@code type}: an option that lists clips for the
     * slot serves only their types, one that lists none serves all.
     */
    public static String getMixPreferredOptionForType(class_1799 stack, String type) {
        Slot item = itemSlot(stack);
        String slot;
        String option;
        // The item's option is used only when non-blank; the slot key then names the item, as in
        // specific:minecraft:bow, otherwise it is kind: plus the kind name.
        if (item != null && option(item.mix_pack_option) != null) {
            slot = "specific:" + class_7923.field_41178.method_10221(stack.method_7909());
            option = option(item.mix_pack_option);
        } else {
            Slot kind = current().kinds.get(kindName(stack));
            slot = "kind:" + kindName(stack);
            option = kind == null ? null : option(kind.mix_pack_option);
        }
        if (option == null) return null;
        List<MixClip> clips = clips(slot, option);
        // An option that lists no clips for this slot serves every type.
        if (clips == null) return option;
        for (MixClip clip : clips) {
            // Example: a clip of type Mining_V2 and an entry type mining both give the key mining,
            // so they match.
            if (clip != null && typeKey(clip.type()).equals(typeKey(type))) return option;
        }
        // The option lists clips here, but none of this type.
        return null;
    }

    /** The entry's own option, else the stack's preferred option for the entry's type. */
    public static String getMixPreferredOptionForEntry(class_1799 stack, CustomAnimationEntry entry) {
        // No entry means no type to check, so the stack's plain option is used.
        if (entry == null) return getMixPreferredOptionForStack(stack);
        // An entry's own non-blank option always wins over the slot's.
        if (option(entry.mix_pack_option) != null) return option(entry.mix_pack_option);
        return entry.type == null ? getMixPreferredOptionForStack(stack) : getMixPreferredOptionForType(stack, entry.type);
    }

    /** The option that ranks first everywhere, lower case, or null. */
    public static String getGlobalMixPriorityOptionId() {
        MixPack mix = current().mixPack;
        return mix == null ? null : option(mix.priorityOption);
    }

    /** True when the option is listed as a compat option. */
    public static boolean isMixCompatOption(String optionId) {
        MixPack mix = current().mixPack;
        String wanted = option(optionId);
        if (mix == null || mix.compatOptions == null || wanted == null) return false;
        for (String compat : mix.compatOptions) {
            // Both sides are normalized, so " Compat" and "compat" are the same option.
            if (wanted.equals(option(compat))) return true;
        }
        return false;
    }

    /** The clips the option offers in the menu slot (empty when none). */
    public static List<MixClip> getMixPackSlotClips(String slot, String option) {
        List<MixClip> clips = clips(slot, option);
        // Null clips from JSON are dropped; the result, and the empty case, are unmodifiable
        // lists.
        return clips == null ? List.of() : clips.stream().filter(Objects::nonNull).toList();
    }

    /** The names of the clips the option offers in the menu slot. */
    public static List<String> getMixPackSlotClipNames(String slot, String option) {
        List<String> names = new ArrayList<>();
        for (MixClip clip : getMixPackSlotClips(slot, option)) {
            // Blank names are skipped and the rest trimmed, so names are never empty.
            if (clip.name() != null && !clip.name().isBlank()) names.add(clip.name().trim());
        }
        return names;
    }

    /** The option's clip list in the slot, or null when the pack lists none. */
    private static List<MixClip> clips(String slot, String option) {
        MixPack mix = current().mixPack;
        String wanted = option(option);
        // The slot key must match exactly; only option ids are normalized.
        Map<String, List<MixClip>> options = mix == null || mix.slots == null || slot == null ? null : mix.slots.get(slot);
        if (options == null || wanted == null) return null;
        for (Map.Entry<String, List<MixClip>> e : options.entrySet()) {
            // If two keys normalize to the same id, the first in map order is used.
            if (wanted.equals(option(e.getKey()))) return e.getValue();
        }
        return null;
    }

    /** An option id as compared: trimmed, lower case; null when blank. */
    private static String option(String id) {
        // Example: "  Vanilla " becomes "vanilla", and "" or "  " become null, which every caller
        // treats as no option.
        return id == null || id.isBlank() ? null : id.trim().toLowerCase(Locale.ROOT);
    }

    /** An entry type as compared: lower case without {@code _ -} and spaces; mining_v2 is mining. */
    private static String typeKey(String type) {
        if (type == null) return "";
        // Example: "Mining V2", "mining_v2" and "mining-v2" all become "miningv2", which maps to
        // "mining".
        String key = type.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
        return key.equals("miningv2") ? "mining" : key;
    }
}
