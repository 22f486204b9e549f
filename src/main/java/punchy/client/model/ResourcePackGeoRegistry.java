/*
 * Keeps one static item-id to model-id map that load rebuilds from the packs on every call and the
 * two getters only read. load must run before lookups give answers; until then, and after a load
 * where every file fails, both getters see an empty map. getMappedModelIds hands out a fresh set,
 * so iterating it is unaffected by a later load replacing the map's entries.
 */
package punchy.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.Logger;

/**
 * The packs' item to model mapping: every {@code .json} under {@code punchy/model_parts_items/} in
 * every namespace (but {@code shading.json}, the glow rules) is
 * {@code {"items": ["minecraft:stick", ...], "model": "ns:geo/stick.json"}}; the model id is the
 * model file's full resource id, a bare path being in the mapping file's namespace. Files load in
 * id order, so a later file's mapping of an item wins. A broken file is skipped with a warning.
 */
public final class ResourcePackGeoRegistry {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ROOT = "punchy/model_parts_items";

    /**
     * Shared by load and both getters; a plain HashMap, so its value order is not meaningful.
     */
    private static final Map<class_2960, class_2960> MODEL_BY_ITEM = new HashMap<>();

    private ResourcePackGeoRegistry() {
    }

    /** Replaces the mapping with the one in {@code manager}'s packs. */
    public static void load(class_3300 manager) {
        // Cleared first so an item whose mapping file was removed or broke no longer keeps its old
        // model.
        MODEL_BY_ITEM.clear();
        // The shading exclusion matches any folder depth, including a shading.json placed directly
        // under the root folder.
        Map<class_2960, class_3298> files = manager.method_14488(ROOT,
                id -> id.method_12832().endsWith(".json") && !id.method_12832().endsWith("/shading.json"));
        for (Map.Entry<class_2960, class_3298> file : files.entrySet()) {
            try (Reader reader = file.getValue().method_43039()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String model = json.get("model").getAsString();
                // A bare path takes the mapping file's namespace: model "geo/stick.json" in a file
                // with namespace "mypack" becomes "mypack:geo/stick.json", while "ns:geo/x.json"
                // is kept as given.
                class_2960 modelId = class_2960.method_60654(model.contains(":") ? model : file.getKey().method_12836() + ":" + model);
                // Items are gathered apart and merged only at the end, so a bad item id partway
                // through the list drops the whole file rather than half of it.
                Map<class_2960, class_2960> mapped = new HashMap<>();
                for (JsonElement item : json.getAsJsonArray("items")) {
                    mapped.put(class_2960.method_60654(item.getAsString()), modelId);
                }
                MODEL_BY_ITEM.putAll(mapped);
            } catch (Exception e) {
                // Catches every failure, including a missing "model" or "items" key, which makes
                // json.get or getAsJsonArray return null and the next call throw.
                LOGGER.warn("Punchy model mapping {} is broken and was skipped ({})", file.getKey(), e.toString());
            }
        }
    }

    /** The model mapped to the item id, or null. */
    public static class_2960 getModelId(class_2960 itemId) {
        return MODEL_BY_ITEM.get(itemId);
    }

    /** Every mapped model id, once each. */
    public static Iterable<class_2960> getMappedModelIds() {
        // Several items sharing one model give that model once; the set is a copy, built in the
        // map's unordered value order.
        return new LinkedHashSet<>(MODEL_BY_ITEM.values());
    }
}
