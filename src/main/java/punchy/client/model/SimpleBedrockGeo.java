/*
 * Turns a geo JSON into bones and cubes: read opens the resource and hands its JSON to parse,
 * parse picks the geometry and its texture size by format, and each cube goes through parseCube,
 * which fills one UV rectangle per face with the face helper. Values missing from the file fall
 * back to zeros, a 64-pixel texture, or the cube's centre as pivot. The static loaded slot is
 * written only by load and read by get.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.joml.Vector3f;

/**
 * A Bedrock geometry (geo JSON): the first geometry of {@code "minecraft:geometry"} (format 1.12.0
 * and later) or the first {@code "geometry.*"} object (format 1.8.0), with its texture size and
 * its bones and cubes, in the file's own pixel space. Box UVs are laid out into one UV rectangle
 * per face, so a cube draws like a model element. Also holds the first-person player geometry
 * (the arms) of the resource packs.
 */
public class SimpleBedrockGeo {

    /** A cube from {@code from} to {@code to} (inflate applied), turned about {@code pivot}. */
    public record Cube(Vector3f from, Vector3f to, Vector3f pivot, Vector3f rotation,
                       EnumMap<class_2350, ItemModelDefinition.Face> faces) {
    }

    /** A bone: parent (null for a root), pivot and rotation in degrees, its cubes. */
    public record Bone(String name, String parent, Vector3f pivot, Vector3f rotation, List<Cube> cubes) {
    }

    /**
     * Maps the per-face UV keys to directions; the faces end up in an EnumMap, so this map's own
     * iteration order does not affect the result.
     */
    private static final Map<String, class_2350> SIDES = Map.of("north", class_2350.field_11043, "south",
            class_2350.field_11035, "east", class_2350.field_11034, "west", class_2350.field_11039, "up",
            class_2350.field_11036, "down", class_2350.field_11033);

    /**
     * Written only by load, and only after a read succeeds.
     */
    private static SimpleBedrockGeo loaded;

    private final String identifier;
    private final int textureWidth;
    private final int textureHeight;
    /**
     * A LinkedHashMap, so bones stay in file order; a repeated bone name replaces the earlier bone
     * but keeps its place in that order.
     */
    private final Map<String, Bone> bones;

    private SimpleBedrockGeo(String identifier, int textureWidth, int textureHeight, Map<String, Bone> bones) {
        this.identifier = identifier;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.bones = bones;
    }

    /** Loads the first-person player geometry; a missing or broken file throws and keeps the last one. */
    public static void load(class_2960 geoId) throws IOException {
        // The assignment runs only after read returns, so an exception leaves the earlier geometry
        // in place.
        loaded = read(geoId);
    }

    /** The first-person player geometry last loaded, or null. */
    public static SimpleBedrockGeo get() {
        return loaded;
    }

    /** Reads and parses the geometry file {@code geoId} from the client's resources. */
    public static SimpleBedrockGeo read(class_2960 geoId) throws IOException {
        // The reader is closed by try-with-resources whether parsing succeeds or throws.
        try (Reader reader = class_310.method_1551().method_1478().getResourceOrThrow(geoId).method_43039()) {
            return parse(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    /** Parses a geo file; throws on a file with no geometry or bones without names. */
    public static SimpleBedrockGeo parse(JsonObject json) {
        JsonObject geo;
        String identifier;
        int width;
        int height;
        if (json.has("minecraft:geometry")) {
            // Only the first geometry in the array is used; an empty array throws.
            geo = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            JsonObject description = geo.has("description") ? geo.getAsJsonObject("description") : new JsonObject();
            // In this format the identifier comes from the description and may be null; in the
            // legacy branch it is the object's key.
            identifier = description.has("identifier") ? description.get("identifier").getAsString() : null;
            width = intOr(description, "texture_width", 64);
            height = intOr(description, "texture_height", 64);
        } else {
            // Gson keeps keys in file order, so the first key starting with "geometry." in the
            // file wins.
            identifier = json.keySet().stream().filter(k -> k.startsWith("geometry.")).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no geometry"));
            geo = json.getAsJsonObject(identifier);
            // The legacy format spells the texture size keys without underscores.
            width = intOr(geo, "texturewidth", 64);
            height = intOr(geo, "textureheight", 64);
        }
        Map<String, Bone> bones = new LinkedHashMap<>();
        if (geo.has("bones")) {
            for (JsonElement element : geo.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                String name = bone.get("name").getAsString();
                // The bone's mirror flag is only a default; a cube's own "mirror" overrides it.
                boolean mirror = bone.has("mirror") && bone.get("mirror").getAsBoolean();
                List<Cube> cubes = new ArrayList<>();
                if (bone.has("cubes")) {
                    for (JsonElement cube : bone.getAsJsonArray("cubes")) {
                        cubes.add(parseCube(cube.getAsJsonObject(), mirror));
                    }
                }
                String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
                // Pivot and rotation default to zero vectors when absent.
                bones.put(name, new Bone(name, parent, vec(bone, "pivot", 0.0f), vec(bone, "rotation", 0.0f), cubes));
            }
        }
        return new SimpleBedrockGeo(identifier, width, height, bones);
    }

    /**
     * A box UV {@code [u, v]} of a w×h×d cube lays out east, north, west, south along row
     * {@code v + d} and up, down along row {@code v}; a mirrored cube swaps each face's u
     * edges. A per-face UV is {@code {"uv": [u, v], "uv_size": [w, h], "uv_rotation": r}}.
     */
    private static Cube parseCube(JsonObject cube, boolean boneMirror) {
        Vector3f origin = vec(cube, "origin", 0.0f);
        Vector3f size = vec(cube, "size", 0.0f);
        float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0.0f;
        // Inflate grows the box on every side: origin (0,0,0), size (4,6,2) and inflate 0.5 give
        // from (-0.5,-0.5,-0.5) and to (4.5,6.5,2.5).
        Vector3f from = new Vector3f(origin).sub(inflate, inflate, inflate);
        Vector3f to = new Vector3f(origin).add(size).add(inflate, inflate, inflate);
        // The centre uses the uninflated box, (2,3,1) in that example, and is the default pivot.
        Vector3f centre = new Vector3f(origin).add(new Vector3f(size).mul(0.5f));
        boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean() : boneMirror;
        EnumMap<class_2350, ItemModelDefinition.Face> faces = new EnumMap<>(class_2350.class);
        JsonElement uv = cube.get("uv");
        if (uv != null && uv.isJsonArray()) {
            float u = uv.getAsJsonArray().get(0).getAsFloat();
            float v = uv.getAsJsonArray().get(1).getAsFloat();
            // Box UV layout uses whole pixels, so a size of 4.5 lays out as 4.
            float w = (float) Math.floor(size.x);
            float h = (float) Math.floor(size.y);
            float d = (float) Math.floor(size.z);
            // For u=0, v=0 and a 4×6×2 cube: east at (0,2) 2×6, north at (2,2) 4×6, west at (6,2)
            // 2×6, south at (8,2) 4×6.
            face(faces, class_2350.field_11034, u, v + d, d, h, 0, mirror);
            face(faces, class_2350.field_11043, u + d, v + d, w, h, 0, mirror);
            face(faces, class_2350.field_11039, u + d + w, v + d, d, h, 0, mirror);
            face(faces, class_2350.field_11035, u + d + w + d, v + d, w, h, 0, mirror);
            // Up sits above north: (2,0), 4 wide and 2 tall in the example.
            face(faces, class_2350.field_11036, u + d, v, w, d, 0, mirror);
            // Down starts at row v+d with a negative height, so its v runs from v+d back to v and
            // the image is flipped vertically: (6,2) to (10,0) in the example.
            face(faces, class_2350.field_11033, u + d + w, v + d, w, -d, 0, mirror);
        } else if (uv != null && uv.isJsonObject()) {
            // Only sides listed with a "uv" get a face; the rest stay absent from the map.
            // Per-face UVs are never mirrored, and a missing uv_size gives zero extents.
            for (Map.Entry<String, class_2350> side : SIDES.entrySet()) {
                JsonObject face = uv.getAsJsonObject().getAsJsonObject(side.getKey());
                if (face != null && face.has("uv")) {
                    JsonArray at = face.getAsJsonArray("uv");
                    JsonArray extent = face.has("uv_size") ? face.getAsJsonArray("uv_size") : new JsonArray();
                    face(faces, side.getValue(), at.get(0).getAsFloat(), at.get(1).getAsFloat(),
                            extent.size() > 0 ? extent.get(0).getAsFloat() : 0.0f,
                            extent.size() > 1 ? extent.get(1).getAsFloat() : 0.0f,
                            intOr(face, "uv_rotation", 0), false);
                }
            }
        }
        // The pivot is the file's value when given, else the uninflated centre computed above.
        return new Cube(from, to, vec(cube, "pivot", centre), vec(cube, "rotation", 0.0f), faces);
    }

    private static void face(EnumMap<class_2350, ItemModelDefinition.Face> faces, class_2350 direction,
                             float u, float v, float w, float h, int rotation, boolean mirror) {
        // Mirroring swaps the u edges: u=2, w=4 gives u0=6, u1=2, so the texture is drawn flipped
        // horizontally.
        faces.put(direction, mirror
                ? new ItemModelDefinition.Face(u + w, v, u, v + h, rotation, null)
                : new ItemModelDefinition.Face(u, v, u + w, v + h, rotation, null));
    }

    private static Vector3f vec(JsonObject json, String key, float fallback) {
        if (!json.has(key)) {
            // A missing key sets all three components to the fallback; an array with fewer than
            // three entries throws.
            return new Vector3f(fallback);
        }
        JsonArray array = json.getAsJsonArray(key);
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    private static Vector3f vec(JsonObject json, String key, Vector3f fallback) {
        // Returns the fallback instance itself, not a copy; parseCube passes a fresh centre per
        // cube, so no vector is shared.
        return json.has(key) ? vec(json, key, 0.0f) : fallback;
    }

    private static int intOr(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public int getTextureWidth() {
        return this.textureWidth;
    }

    public int getTextureHeight() {
        return this.textureHeight;
    }

    /** The bones in file order, by name. */
    public Map<String, Bone> getBones() {
        // Returns the internal map, so changes made through it change this geometry.
        return this.bones;
    }
}
