/*
 * Loads item models written as block-model-style JSON for the ids returned by
 * ResourcePackGeoRegistry.getMappedModelIds() and stores them by id for lookup through getModel.
 * load reads each resource and hands the parsed JSON to parseModel, which turns named groups and
 * each cube into bones, moves cube corners into the bone's local space, and collects faces,
 * textures, display transforms and a few extra flags into an ItemModelDefinition. parseGroups
 * fills shared maps that tie element indexes to their enclosing group before the elements are
 * read. A model that fails to read or parse is left out and does not stop the rest.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1306;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.joml.Vector3f;

public final class ResourcePackItemModelRegistry {

    /**
     * Rebuilt from empty on every load, so models from an earlier reload never linger; it holds
     * only ids whose model parsed to a non-null definition.
     */
    private static final Map<class_2960, ItemModelDefinition> MODELS = new HashMap<>();

    private ResourcePackItemModelRegistry() {
    }

    public static void load(class_3300 resourceManager) {
        // Clearing comes before the null check, so a null manager leaves the registry empty rather
        // than stale.
        MODELS.clear();
        if (resourceManager == null) {
            return;
        }
        for (class_2960 modelId : ResourcePackGeoRegistry.getMappedModelIds()) {
            if (modelId == null) {
                continue;
            }
            // Any failure for one id, whether a missing resource, invalid JSON, a non-object root
            // or a bad value inside parseModel, is swallowed here and only that id is dropped.
            try {
                class_3298 resource = resourceManager.getResourceOrThrow(modelId);
                try (InputStreamReader reader = new InputStreamReader(resource.method_14482())) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    ItemModelDefinition model = parseModel(modelId, json);
                    if (model != null) {
                        MODELS.put(modelId, model);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static ItemModelDefinition getModel(class_2960 modelId) {
        return modelId == null ? null : MODELS.get(modelId);
    }

    /**
     * Returns null when there is no "elements" key; otherwise group bones are registered first,
     * then one bone and one element per cube, so element names can be kept apart from group names.
     */
    private static ItemModelDefinition parseModel(class_2960 modelId, JsonObject json) {
        if (modelId == null || json == null || !json.has("elements")) {
            return null;
        }

        // Texture size defaults to 16 by 16 and is replaced only when "texture_size" has at least
        // two entries.
        int texWidth = 16;
        int texHeight = 16;
        if (json.has("texture_size")) {
            JsonArray texSize = json.getAsJsonArray("texture_size");
            if (texSize != null && texSize.size() >= 2) {
                texWidth = texSize.get(0).getAsInt();
                texHeight = texSize.get(1).getAsInt();
            }
        }

        Map<String, String> textures = new HashMap<>();
        if (json.has("textures")) {
            JsonObject texturesObj = json.getAsJsonObject("textures");
            for (Map.Entry<String, JsonElement> entry : texturesObj.entrySet()) {
                // Only primitive texture values are kept; nested objects or arrays are skipped
                // silently.
                if (!entry.getValue().isJsonPrimitive()) {
                    continue;
                }
                textures.put(entry.getKey(), entry.getValue().getAsString());
            }
        }

        // elementParents is keyed by an element's position in the "elements" array, which is the
        // same counter the element loop below keeps in index.
        Map<Integer, String> elementParents = new HashMap<>();
        Map<String, Vector3f> groupPivots = new HashMap<>();
        Map<String, Vector3f> groupRotations = new HashMap<>();
        Map<String, String> groupParents = new HashMap<>();
        Map<String, ItemModelDefinition.BoneDef> bones = new LinkedHashMap<>();
        Map<String, String> parentByBone = new HashMap<>();
        Set<String> usedNames = new HashSet<>();

        if (json.has("groups")) {
            parseGroups(json.getAsJsonArray("groups"), null, groupPivots, groupRotations, groupParents, elementParents);
            // Group names become bones with their group origin as pivot; top-level groups have no
            // entry in groupParents, so their parent is null.
            for (Map.Entry<String, Vector3f> entry : groupPivots.entrySet()) {
                String name = entry.getKey();
                String parent = groupParents.get(name);
                Vector3f rot = groupRotations.getOrDefault(name, new Vector3f());
                bones.put(name, new ItemModelDefinition.BoneDef(name, parent, entry.getValue(), rot));
                parentByBone.put(name, parent);
                usedNames.add(name);
            }
        }

        JsonArray elements = json.getAsJsonArray("elements");
        List<ItemModelDefinition.Element> modelElements = new ArrayList<>();
        if (elements != null) {
            int index = 0;
            for (JsonElement el : elements) {
                JsonObject elem = el.getAsJsonObject();
                // An unnamed cube gets "cube_" plus its position, and uniqueName then keeps it
                // apart from group names and earlier cubes.
                String rawName = elem.has("name") ? elem.get("name").getAsString() : "cube_" + index;
                String name = uniqueName(rawName, usedNames, index);
                Vector3f from = readVec3(elem, "from", new Vector3f(0.0f, 0.0f, 0.0f));
                Vector3f to = readVec3(elem, "to", new Vector3f(0.0f, 0.0f, 0.0f));
                // The default pivot is the box centre, e.g. from (0,0,0) and to (4,8,2) give
                // (2,4,1); a rotation origin replaces it below.
                Vector3f pivot = new Vector3f((from.x + to.x) * 0.5f, (from.y + to.y) * 0.5f, (from.z + to.z) * 0.5f);
                Vector3f rotation = new Vector3f(0.0f, 0.0f, 0.0f);
                // Only one axis is rotated, defaulting to y; an axis other than x, y or z leaves
                // the rotation at zero, yet the origin still moves the pivot.
                if (elem.has("rotation")) {
                    JsonObject rot = elem.getAsJsonObject("rotation");
                    float angle = rot.has("angle") ? rot.get("angle").getAsFloat() : 0.0f;
                    String axis = rot.has("axis") ? rot.get("axis").getAsString() : "y";
                    if ("x".equals(axis)) {
                        rotation.x = angle;
                    }
                    if ("y".equals(axis)) {
                        rotation.y = angle;
                    }
                    if ("z".equals(axis)) {
                        rotation.z = angle;
                    }
                    if (rot.has("origin")) {
                        pivot = readVec3(rot, "origin", pivot);
                    }
                }

                // Null when no group lists this index, making the cube's bone a root.
                String parent = elementParents.get(index);
                bones.put(name, new ItemModelDefinition.BoneDef(name, parent, pivot, rotation));
                parentByBone.put(name, parent);
                usedNames.add(name);

                // Corners are stored relative to the pivot, so with pivot (2,4,1) the box above
                // becomes (-2,-4,-1) to (2,4,1).
                Vector3f localFrom = new Vector3f(from.x - pivot.x, from.y - pivot.y, from.z - pivot.z);
                Vector3f localTo = new Vector3f(to.x - pivot.x, to.y - pivot.y, to.z - pivot.z);

                // A missing "faces" key gives a null object here, which parseFaces turns into an
                // empty map.
                EnumMap<class_2350, ItemModelDefinition.Face> faces = parseFaces(elem.getAsJsonObject("faces"));
                int lightEmission = 0;
                // Clamped into 0 to 15, so 20 becomes 15 and -3 becomes 0; without the key
                // emission stays 0.
                if (elem.has("light_emission")) {
                    lightEmission = elem.get("light_emission").getAsInt();
                    if (lightEmission < 0) {
                        lightEmission = 0;
                    } else if (lightEmission > 15) {
                        lightEmission = 15;
                    }
                }
                // False unless the key is present and holds true.
                boolean worldLight = elem.has("world_light") && elem.get("world_light").getAsBoolean();

                modelElements.add(new ItemModelDefinition.Element(name, localFrom, localTo, faces, lightEmission, worldLight));
                index++;
            }
        }

        ItemModelDefinition model = new ItemModelDefinition(
                modelId.method_12836(),
                texWidth,
                texHeight,
                textures,
                modelElements,
                bones,
                parentByBone,
                ItemModelDefinition.buildPaths(parentByBone)
        );
        // Display transforms and the flags below are set on the finished model, so it must be
        // constructed first.
        parseDisplay(json, model);
        // True only for a primitive value equal to "arms", ignoring case; absent or other values
        // give false.
        model.setArmAnimationSource(json.has("punchy_animation_source")
                && json.get("punchy_animation_source").isJsonPrimitive()
                && "arms".equalsIgnoreCase(json.get("punchy_animation_source").getAsString()));
        // The particle scripts emitted from the item where it is drawn in hand.
        if (json.has("particle_effects") && json.get("particle_effects").isJsonArray()) {
            // Each entry is read with getAsString, so an array or object entry throws and the
            // catch in load drops the whole model.
            List<String> effects = new ArrayList<>();
            json.getAsJsonArray("particle_effects").forEach(effect -> effects.add(effect.getAsString()));
            model.setParticleEffects(effects);
        }
        return model;
    }

    /**
     * Walks the group tree depth first, recording each named group's origin, rotation and parent,
     * and mapping numeric children to the group that lists them.
     */
    private static void parseGroups(
            JsonArray groups,
            String parentName,
            Map<String, Vector3f> groupPivots,
            Map<String, Vector3f> groupRotations,
            Map<String, String> groupParents,
            Map<Integer, String> elementParents
    ) {
        if (groups == null) {
            return;
        }
        for (JsonElement groupEl : groups) {
            if (!groupEl.isJsonObject()) {
                continue;
            }
            JsonObject group = groupEl.getAsJsonObject();
            // A group with no name is skipped along with all of its children, so those elements
            // stay unparented.
            if (!group.has("name")) {
                continue;
            }
            String name = group.get("name").getAsString();
            // Unlike a cube's single-axis rotation, a group reads a full three-axis rotation; both
            // default to zero.
            Vector3f origin = readVec3(group, "origin", new Vector3f(0.0f, 0.0f, 0.0f));
            Vector3f rotation = readVec3(group, "rotation", new Vector3f(0.0f, 0.0f, 0.0f));
            groupPivots.put(name, origin);
            groupRotations.put(name, rotation);
            // A repeated group name overwrites the earlier pivot, rotation and parent.
            if (parentName != null) {
                groupParents.put(name, parentName);
            }
            if (!group.has("children")) {
                continue;
            }
            JsonArray children = group.getAsJsonArray("children");
            for (JsonElement child : children) {
                // Numeric children are element indexes; if two groups list the same index, the
                // later one wins.
                if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isNumber()) {
                    elementParents.put(child.getAsInt(), name);
                } else if (child.isJsonObject()) {
                    // A nested group object is wrapped in a one-entry array so the same loop can
                    // handle it, with this group passed as its parent; other kinds of child are
                    // ignored.
                    JsonArray nested = new JsonArray();
                    nested.add(child);
                    parseGroups(nested, name, groupPivots, groupRotations, groupParents, elementParents);
                }
            }
        }
    }

    /**
     * Never returns null; a face is kept only when its direction name is known, its value is an
     * object, and it has "texture" and a "uv" of at least four numbers.
     */
    private static EnumMap<class_2350, ItemModelDefinition.Face> parseFaces(JsonObject facesObj) {
        EnumMap<class_2350, ItemModelDefinition.Face> faces = new EnumMap<>(class_2350.class);
        if (facesObj == null) {
            return faces;
        }
        for (Map.Entry<String, JsonElement> entry : facesObj.entrySet()) {
            class_2350 dir = parseDirection(entry.getKey());
            if (dir == null || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject faceObj = entry.getValue().getAsJsonObject();
            if (!faceObj.has("uv") || !faceObj.has("texture")) {
                continue;
            }
            JsonArray uv = faceObj.getAsJsonArray("uv");
            if (uv == null || uv.size() < 4) {
                continue;
            }
            float u0 = uv.get(0).getAsFloat();
            float v0 = uv.get(1).getAsFloat();
            float u1 = uv.get(2).getAsFloat();
            float v1 = uv.get(3).getAsFloat();
            // Face rotation defaults to 0 and is stored as given, without range checks.
            int rotation = faceObj.has("rotation") ? faceObj.get("rotation").getAsInt() : 0;
            String texture = faceObj.get("texture").getAsString();
            faces.put(dir, new ItemModelDefinition.Face(u0, v0, u1, v1, rotation, texture));
        }
        return faces;
    }

    /**
     * Case-insensitive match of the six face names to class_2350 constants; any other name gives
     * null so the face is skipped.
     */
    private static class_2350 parseDirection(String name) {
        if (name == null) {
            return null;
        }
        return switch (name.toLowerCase()) {
            case "north" -> class_2350.field_11043;
            case "south" -> class_2350.field_11035;
            case "east" -> class_2350.field_11034;
            case "west" -> class_2350.field_11039;
            case "up" -> class_2350.field_11036;
            case "down" -> class_2350.field_11033;
            default -> null;
        };
    }

    /**
     * Returns the fallback itself when the key is missing or has fewer than three entries; entries
     * past the third are ignored.
     */
    private static Vector3f readVec3(JsonObject obj, String key, Vector3f fallback) {
        if (!obj.has(key)) {
            return fallback;
        }
        JsonArray arr = obj.getAsJsonArray(key);
        if (arr == null || arr.size() < 3) {
            return fallback;
        }
        return new Vector3f(arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat());
    }

    /**
     * Third-person entries take priority for each arm; the first-person entry for an arm is used
     * only when that arm's third-person entry is absent.
     */
    private static void parseDisplay(JsonObject json, ItemModelDefinition model) {
        if (json == null || model == null || !json.has("display")) {
            return;
        }
        JsonObject display = json.getAsJsonObject("display");
        boolean rightThird = parseDisplayEntry(display, "thirdperson_righthand", class_1306.field_6183, model);
        boolean leftThird = parseDisplayEntry(display, "thirdperson_lefthand", class_1306.field_6182, model);
        if (!rightThird) {
            parseDisplayEntry(display, "firstperson_righthand", class_1306.field_6183, model);
        }
        if (!leftThird) {
            parseDisplayEntry(display, "firstperson_lefthand", class_1306.field_6182, model);
        }
    }

    /**
     * Returns whether the key was present; missing rotation and translation default to zero and
     * missing scale to 1 on every axis.
     */
    private static boolean parseDisplayEntry(JsonObject display, String key, class_1306 arm, ItemModelDefinition model) {
        if (!display.has(key)) {
            return false;
        }
        JsonObject entry = display.getAsJsonObject(key);
        Vector3f rot = readVec3(entry, "rotation", new Vector3f(0.0f, 0.0f, 0.0f));
        Vector3f trans = readVec3(entry, "translation", new Vector3f(0.0f, 0.0f, 0.0f));
        Vector3f scale = readVec3(entry, "scale", new Vector3f(1.0f, 1.0f, 1.0f));
        model.setDisplayTransform(arm, new ItemModelDefinition.DisplayTransform(rot, trans, scale));
        return true;
    }

    /**
     * Tries the name, then name plus "_" plus index, then "cube_" plus index, e.g. "blade" at
     * index 3 becomes "blade_3" when "blade" is taken.
     */
    private static String uniqueName(String name, Set<String> used, int index) {
        if (name == null || name.isBlank()) {
            name = "cube_" + index;
        }
        if (!used.contains(name)) {
            return name;
        }
        String candidate = name + "_" + index;
        if (!used.contains(candidate)) {
            return candidate;
        }
        // The last fallback is marked as used here; the caller also adds whichever name comes
        // back.
        candidate = "cube_" + index;
        used.add(candidate);
        return candidate;
    }
}
