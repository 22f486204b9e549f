/*
 * Turns one resource-pack JSON object into a tree of held-item definitions: the base definition,
 * plus a child definition per state and per enchantment variant. Each child is built by the same
 * constructor from the base JSON with the variant's keys laid over it, so every node is a full
 * definition that can be drawn on its own. loadAll lists and parses every file in id order.
 * loadResources must then run to read each node's geometry, children included, before the renderer
 * reads it through the package-private getters. resolveEnchantmentVariant and resolveStateVariant
 * pick which node applies to a stack or state.
 */
package punchy.client.bedrockitems;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

import org.joml.Vector3f;
import org.slf4j.Logger;

import punchy.client.model.ItemModelDefinition;
import punchy.client.model.SimpleBedrockGeo;
import punchy.config.PunchyTuningConfig;

/**
 * One resource-pack held-item definition: a JSON file under {@code punchy/bedrock_items/} of any
 * namespace. It names the items it applies to ({@code items}: ids or {@code #tag}s), optionally a
 * {@code custom_name} the stack must carry, the Bedrock {@code geometry} and the {@code texture}
 * it is drawn with, a first-person {@code display} per hand, its {@code model_parts_animation}
 * entries (as the tuning's custom animation entries), its {@code bone_physics} and its
 * {@code particle_effects} (particle scripts emitted from its bones). Its
 * {@code states} ({@code using}, {@code fishing_rod_cast}) and {@code enchantments} variants are
 * objects laid over it key by key; an enchantment variant applies when the stack carries one of
 * its {@code enchantments} (any enchantment when it lists none).
 */
public final class BedrockItemDefinition {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private static final String ROOT = "punchy/bedrock_items";
    /**
     * Index 0 maps to field_6183 and index 1 to field_6182 in the constructor's display loop, so
     * this order must stay in step with that mapping.
     */
    private static final List<String> HANDS = List.of("firstperson_righthand", "firstperson_lefthand");

    /** A bone's physics: slime wobble (its spring's stiffness and damping) and bucket feedback. */
    public record BonePhysicsSpec(boolean enableSlimePhysics, float stiffness, float damping, boolean feedback) {
    }

    private final class_2960 id;
    private final List<String> items;
    private final String customName;
    private final class_2960 geometryId;
    private final class_2960 texture;
    /**
     * Only hands whose key appears under display get an entry, so getDisplay gives null for the
     * others.
     */
    private final Map<class_1306, ItemModelDefinition.DisplayTransform> display = new EnumMap<>(class_1306.class);
    /**
     * Null when the key is absent, unlike items and particleEffects, which default to an empty
     * list.
     */
    private final List<PunchyTuningConfig.CustomAnimationEntry> modelPartsAnimation;
    private final Map<String, BonePhysicsSpec> bonePhysics;
    private final List<String> particleEffects;
    /**
     * State name to a child built from this definition's JSON, without states and enchantments,
     * with the state's object laid over it; the insertion order follows the JSON.
     */
    private final Map<String, BedrockItemDefinition> states = new LinkedHashMap<>();
    /**
     * Each enchantment child to the enchantment ids it requires. The keys have no equals of their
     * own, so each child is its own entry, and insertion order decides which variant
     * resolveEnchantmentVariant tries first.
     */
    private final Map<BedrockItemDefinition, List<class_2960>> enchantmentVariants = new LinkedHashMap<>();
    /**
     * Not final: null until loadResources runs, and set back to null when the geometry fails to
     * load.
     */
    private SimpleBedrockGeo geometry;

    /** Parses a definition; throws on a file that is not a definition. */
    static BedrockItemDefinition parse(class_2960 id, JsonObject json) {
        return new BedrockItemDefinition(id, json, true);
    }

    private BedrockItemDefinition(class_2960 id, JsonObject json, boolean withEnchantments) {
        this.id = id;
        // List.copyOf rejects null elements, so a JSON null among the items makes parse throw and
        // loadAll skip the file.
        this.items = json.has("items") ? List.copyOf(GSON.fromJson(json.get("items"), new TypeToken<List<String>>() {}.getType())) : List.of();
        // Stripped here and on the stack's name in matchesCustomName, so surrounding spaces on
        // either side never affect a match.
        this.customName = json.has("custom_name") ? json.get("custom_name").getAsString().strip() : null;
        // geometry and texture are required: when a key is absent, json.get gives null and the
        // call throws, which is how parse rejects a file that is not a definition.
        this.geometryId = class_2960.method_60654(json.get("geometry").getAsString());
        this.texture = class_2960.method_60654(json.get("texture").getAsString());
        JsonObject displays = json.has("display") ? json.getAsJsonObject("display") : new JsonObject();
        for (int hand = 0; hand < HANDS.size(); hand++) {
            if (displays.has(HANDS.get(hand))) {
                JsonObject transform = displays.getAsJsonObject(HANDS.get(hand));
                // Each transform field has its own default: no rotation or translation gives zero,
                // no scale gives one, so a hand object of {} gives the identity transform.
                this.display.put(hand == 0 ? class_1306.field_6183 : class_1306.field_6182, new ItemModelDefinition.DisplayTransform(
                        vec(transform, "rotation", 0.0f), vec(transform, "translation", 0.0f), vec(transform, "scale", 1.0f)));
            }
        }
        this.modelPartsAnimation = json.has("model_parts_animation") ? GSON.fromJson(json.get("model_parts_animation"),
                new TypeToken<List<PunchyTuningConfig.CustomAnimationEntry>>() {}.getType()) : null;
        this.bonePhysics = parseBonePhysics(json.has("bone_physics") ? json.getAsJsonObject("bone_physics") : null);
        this.particleEffects = json.has("particle_effects") ? List.copyOf(GSON.fromJson(json.get("particle_effects"),
                new TypeToken<List<String>>() {}.getType())) : List.of();
        // The base for variants is a copy without states and enchantments, so a state child built
        // from it has no nested states or enchantment variants of its own.
        JsonObject base = json.deepCopy();
        base.remove("states");
        base.remove("enchantments");
        if (json.has("states")) {
            for (Map.Entry<String, JsonElement> state : json.getAsJsonObject("states").entrySet()) {
                // Children are built with withEnchantments false, and with the base stripped they
                // find no states either, so nesting stops at one level.
                this.states.put(state.getKey(), new BedrockItemDefinition(id, overlay(base, state.getValue().getAsJsonObject()), false));
            }
        }
        if (withEnchantments && json.has("enchantments")) {
            // States are added back only after the state loop, so each enchantment child parses
            // them itself: its state variants get the enchantment's overrides first and the
            // state's on top. A variant's own states key replaces the whole states object, since
            // overlay works key by key at the top level.
            if (json.has("states")) {
                base.add("states", json.get("states"));
            }
            for (JsonElement element : json.getAsJsonArray("enchantments")) {
                JsonObject variant = element.getAsJsonObject();
                List<class_2960> wanted = new ArrayList<>();
                if (variant.has("enchantments")) {
                    // A missing or empty list is kept as empty, which resolveEnchantmentVariant
                    // treats as matching any enchanted stack.
                    variant.getAsJsonArray("enchantments").forEach(e -> wanted.add(class_2960.method_60654(e.getAsString())));
                }
                JsonObject laid = overlay(base, variant);
                laid.remove("enchantments");
                this.enchantmentVariants.put(new BedrockItemDefinition(id, laid, false), wanted);
            }
        }
    }

    /** {@code base} with each key of {@code over} put over it. */
    private static JsonObject overlay(JsonObject base, JsonObject over) {
        // A deep copy, so neither base nor the other variants built from it see this variant's
        // keys. Nested objects are replaced whole, not merged: a variant display holding only
        // firstperson_lefthand drops the base's righthand transform.
        JsonObject laid = base.deepCopy();
        over.entrySet().forEach(e -> laid.add(e.getKey(), e.getValue()));
        return laid;
    }

    private static Vector3f vec(JsonObject json, String key, float fallback) {
        if (!json.has(key)) {
            return new Vector3f(fallback);
        }
        JsonArray array = json.getAsJsonArray(key);
        // The array needs at least three elements; extra ones are ignored, and fewer throw, which
        // skips the file in loadAll.
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    /**
     * Every definition in the packs, in id order; a file that can't be read or parsed is left out
     * with a warning, the others still load.
     */
    public static Collection<BedrockItemDefinition> loadAll(class_3300 manager) {
        List<BedrockItemDefinition> loaded = new ArrayList<>();
        // Copied into a TreeMap so files load sorted by id rather than in the order the manager
        // returns them.
        Map<class_2960, class_3298> files = new TreeMap<>(manager.method_14488(ROOT, id -> id.method_12832().endsWith(".json")));
        for (Map.Entry<class_2960, class_3298> file : files.entrySet()) {
            try (Reader reader = file.getValue().method_43039()) {
                loaded.add(parse(file.getKey(), JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Punchy Bedrock item definition {} could not be read ({})", file.getKey(), e.toString());
            }
        }
        return loaded;
    }

    /**
     * Reads the geometry of this definition and of its variants; one that fails to load leaves
     * its definition without a model (drawn by the game), with a warning.
     */
    public void loadResources(class_3300 manager) {
        // getResourceOrThrow throws on a missing file, which lands in the same catch as a parse
        // failure.
        try (Reader reader = manager.getResourceOrThrow(this.geometryId).method_43039()) {
            this.geometry = SimpleBedrockGeo.parse(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            // Reset explicitly so a failed reload does not keep the geometry of an earlier
            // successful load.
            this.geometry = null;
            LOGGER.warn("Punchy Bedrock item {}: geometry {} could not be read ({})", this.id, this.geometryId, e.toString());
        }
        // Every child reads its geometry again, even when its geometry id is the base's;
        // enchantment children load their own state children through the same recursion.
        this.states.values().forEach(state -> state.loadResources(manager));
        this.enchantmentVariants.keySet().forEach(variant -> variant.loadResources(manager));
    }

    /** The item ids and {@code #tag}s; always the same list. */
    public List<String> getItems() {
        return this.items;
    }

    /** The variant for that state ({@code using}, {@code fishing_rod_cast}), else this one. */
    public BedrockItemDefinition resolveStateVariant(String state) {
        return this.states.getOrDefault(state, this);
    }

    /** The first enchantment variant the stack's enchantments call for, else this one. */
    public BedrockItemDefinition resolveEnchantmentVariant(class_1799 stack) {
        class_9304 enchantments = stack == null ? null : stack.method_58694(class_9334.field_49633);
        // A stack with no enchantments never gets a variant, not even one with an empty list.
        if (enchantments == null || enchantments.method_57534().isEmpty()) {
            return this;
        }
        for (Map.Entry<BedrockItemDefinition, List<class_2960>> variant : this.enchantmentVariants.entrySet()) {
            // An empty list matches any enchanted stack; otherwise one held enchantment whose key
            // equals one listed id is enough. Variants are tried in file order, so an empty-list
            // variant placed first shadows all later ones.
            if (variant.getValue().isEmpty() || enchantments.method_57534().stream().anyMatch(holder -> variant.getValue().stream()
                    .anyMatch(id -> holder.method_40225(class_5321.method_29179(class_7924.field_41265, id))))) {
                return variant.getKey();
            }
        }
        return this;
    }

    public boolean hasCustomName() {
        // An empty custom_name string counts as none, so such a definition never matches by name.
        return this.customName != null && !this.customName.isEmpty();
    }

    /** True when the stack was given exactly this definition's custom name. */
    public boolean matchesCustomName(class_1799 stack) {
        class_2561 name = stack == null ? null : stack.method_58694(class_9334.field_49631);
        // The comparison is exact and case sensitive after stripping: a definition naming Blade
        // matches a stack named " Blade " but not one named blade.
        return hasCustomName() && name != null && this.customName.equals(name.getString().strip());
    }

    /** The model-parts animation entries, or null when the definition has none. */
    public List<PunchyTuningConfig.CustomAnimationEntry> getModelPartsAnimation() {
        return this.modelPartsAnimation;
    }

    /** The {@code particle(...)} scripts of its {@code particle_effects}; empty when it has none. */
    public List<String> getParticleEffects() {
        return this.particleEffects;
    }

    public boolean hasStateModel(String state) {
        return this.states.containsKey(state);
    }

    /** True when one of its bones wobbles with slime physics. */
    public boolean hasSlimeBonePhysics() {
        // Looks only at the definition's own bone_physics; the per-stack overrides that the
        // renderer merges in are not counted here.
        return this.bonePhysics.values().stream().anyMatch(BonePhysicsSpec::enableSlimePhysics);
    }

    /**
     * Bone physics by bone name, from an object of per-bone objects with
     * {@code enable_slime_physics}, {@code stiffness} (default 0.2), {@code damping} (default 0.25)
     * and {@code feedback}; entries that are not objects are skipped. Empty for null.
     */
    public static Map<String, BonePhysicsSpec> parseBonePhysics(JsonObject spec) {
        Map<String, BonePhysicsSpec> bones = new LinkedHashMap<>();
        if (spec == null) {
            return bones;
        }
        for (Map.Entry<String, JsonElement> bone : spec.entrySet()) {
            if (bone.getValue().isJsonObject()) {
                JsonObject physics = bone.getValue().getAsJsonObject();
                // Missing flags are false and missing numbers take the defaults, so {} for a bone
                // gives both physics off, stiffness 0.2 and damping 0.25.
                bones.put(bone.getKey(), new BonePhysicsSpec(flag(physics, "enable_slime_physics"),
                        number(physics, "stiffness", 0.2f), number(physics, "damping", 0.25f), flag(physics, "feedback")));
            }
        }
        return bones;
    }

    private static boolean flag(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    private static float number(JsonObject json, String key, float fallback) {
        return json.has(key) ? json.get(key).getAsFloat() : fallback;
    }

    /** The bone physics of this definition by bone name. */
    Map<String, BonePhysicsSpec> getBonePhysics() {
        return this.bonePhysics;
    }

    /** The loaded geometry, or null when it failed to load. */
    SimpleBedrockGeo getGeometry() {
        return this.geometry;
    }

    class_2960 getTexture() {
        return this.texture;
    }

    /** The display transform for that arm's hand, or null. */
    ItemModelDefinition.DisplayTransform getDisplay(class_1306 arm) {
        return this.display.get(arm);
    }

    @Override
    public String toString() {
        // Warnings show the definition by its file id; children share their parent's id, so they
        // print the same.
        return this.id.toString();
    }
}
