/*
 * Holds one parsed item model for rendering. The constructor stores the maps and lists it is given
 * as they are. buildPaths is the static helper that works out the root-to-bone chains that getPath
 * later looks up. resolveTexture turns a face's texture reference into a texture file id through
 * the model's texture map. Display transforms, the arm-animation flag and the particle scripts are
 * set after construction and start out empty or false.
 */
package punchy.client.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1306;
import net.minecraft.class_2350;
import net.minecraft.class_2960;

import org.joml.Vector3f;

/**
 * One resource-pack item model made of parts: its elements (boxes with textured faces), the bones
 * they hang from (groups, then one bone per element) and the display transform per arm. Positions
 * and pivots are in model pixels (16 to a block), face UVs in texture pixels of the model's
 * texture size.
 */
public final class ItemModelDefinition {

    /** A bone: its pivot and its rest rotation in degrees, applied X, then Y, then Z. */
    public record BoneDef(String name, String parent, Vector3f pivot, Vector3f rotationDegrees) {
    }

    /**
     * A box; its bounds are relative to its own bone's pivot. {@code lightEmission} (0..15) lights
     * the element itself, and also the world around the holder when {@code worldLight} is set.
     */
    public record Element(String name, Vector3f localFrom, Vector3f localTo, EnumMap<class_2350, Face> faces,
                          int lightEmission, boolean worldLight) {
    }

    /**
     * One face: its UV rectangle, turned by {@code rotation} degrees (0, 90, 180, 270), and its
     * texture (a key of the model's textures, with or without {@code #}, or an id itself).
     */
    public record Face(float u0, float v0, float u1, float v1, int rotation, String texture) {
    }

    /** A display transform: rotation in degrees, translation in model pixels, scale. */
    public record DisplayTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
    }

    private final String namespace;
    private final int texWidth;
    private final int texHeight;
    private final Map<String, String> textures;
    private final List<Element> elements;
    private final Map<String, BoneDef> bones;
    private final Map<String, List<String>> paths;
    /**
     * Holds at most one transform per arm; an arm without an entry reads as null.
     */
    private final EnumMap<class_1306, DisplayTransform> displayTransforms = new EnumMap<>(class_1306.class);
    private boolean armAnimationSource;
    /**
     * Starts empty, so getParticleEffects never returns null.
     */
    private List<String> particleEffects = List.of();

    /**
     * Textures, elements, bones and paths are kept by reference, not copied, so the caller must
     * not change them afterwards.
     */
    public ItemModelDefinition(String namespace, int texWidth, int texHeight, Map<String, String> textures,
                               List<Element> elements, Map<String, BoneDef> bones, Map<String, String> parentByBone,
                               Map<String, List<String>> paths) {
        this.namespace = namespace;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
        this.textures = textures;
        this.elements = elements;
        this.bones = bones;
        this.paths = paths;
    }

    /**
     * Each bone's chain from its root bone down to itself. A bone whose parent is null, or not a
     * bone, is a root; a chain that comes back to a bone already in it stops there.
     */
    public static Map<String, List<String>> buildPaths(Map<String, String> parentByBone) {
        // A LinkedHashMap keeps parentByBone's iteration order.
        Map<String, List<String>> paths = new LinkedHashMap<>();
        for (String bone : parentByBone.keySet()) {
            List<String> path = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Walks up the parents from the bone. For {a: null, b: a, c: b}, c collects c, b, a
            // and then stops at a's null parent, giving [a, b, c]. For the cycle {x: y, y: x}, x
            // collects x and y, then stops when x repeats, giving [y, x].
            for (String at = bone; at != null && parentByBone.containsKey(at) && seen.add(at); at = parentByBone.get(at)) {
                path.add(at);
            }
            Collections.reverse(path);
            // Each chain is stored as an unmodifiable copy.
            paths.put(bone, List.copyOf(path));
        }
        return paths;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public int getTexWidth() {
        return this.texWidth;
    }

    public int getTexHeight() {
        return this.texHeight;
    }

    public List<Element> getElements() {
        return this.elements;
    }

    public Map<String, BoneDef> getBones() {
        return this.bones;
    }

    /** The bones from the root down to {@code bone} (the bone alone when it has no chain). */
    public List<String> getPath(String bone) {
        // A bone missing from the paths map falls back to a chain of itself alone.
        return this.paths.getOrDefault(bone, List.of(bone));
    }

    /**
     * The texture a face draws with, as a texture file id: {@code #key} and {@code key} are looked
     * up in the model's textures (one more step when the value is a key again); the result
     * {@code ns:path} names {@code ns:textures/path.png}, the model's namespace when it has none.
     * Null when the face names nothing usable.
     */
    public class_2960 resolveTexture(String reference) {
        String ref = reference;
        // At most two lookups: with textures {a: "#b", b: "block/stone"}, "#a" goes to "#b" and
        // then to "block/stone". A name that is not a key ends the loop and is used as the id
        // itself.
        for (int step = 0; ref != null && step < 2; step++) {
            String key = ref.startsWith("#") ? ref.substring(1) : ref;
            if (!this.textures.containsKey(key)) {
                break;
            }
            ref = this.textures.get(key);
        }
        // A value still starting with "#" after two steps, or a key that maps to null, gives null.
        if (ref == null || ref.startsWith("#")) {
            return null;
        }
        int colon = ref.indexOf(':');
        String ns = colon < 0 ? this.namespace : ref.substring(0, colon);
        // With namespace "foo", "block/stone" becomes "foo:textures/block/stone.png" and
        // "minecraft:item/x" becomes "minecraft:textures/item/x.png"; with no colon, substring(0)
        // keeps the whole value.
        return class_2960.method_12829(ns + ":textures/" + ref.substring(colon + 1) + ".png");
    }

    /** The display transform for the arm, or null when the model gives none. */
    public DisplayTransform getDisplayTransform(class_1306 arm) {
        return this.displayTransforms.get(arm);
    }

    public void setDisplayTransform(class_1306 arm, DisplayTransform transform) {
        this.displayTransforms.put(arm, transform);
    }

    /** True when the model's bones follow the arm clips' bones of the same name. */
    public boolean isArmAnimationSource() {
        return this.armAnimationSource;
    }

    public void setArmAnimationSource(boolean armAnimationSource) {
        this.armAnimationSource = armAnimationSource;
    }

    /** The {@code particle(...)} scripts of its {@code particle_effects}; empty when it has none. */
    public List<String> getParticleEffects() {
        return this.particleEffects;
    }

    public void setParticleEffects(List<String> particleEffects) {
        // Copied, so later changes to the caller's list have no effect here; a null list or a null
        // element throws.
        this.particleEffects = List.copyOf(particleEffects);
    }

    /** The highest emission of the elements that light the world, 0 when none does. */
    public int getWorldEmission() {
        // Starting from 0 gives 0 when no element lights the world.
        int emission = 0;
        for (Element element : this.elements) {
            if (element.worldLight()) {
                // Only world-lighting elements count: emissions 7 with worldLight and 12 without
                // give 7.
                emission = Math.max(emission, element.lightEmission());
            }
        }
        return emission;
    }
}
