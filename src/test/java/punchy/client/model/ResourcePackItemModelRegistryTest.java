/*
 * Writes a small resource pack into a JUnit temporary folder, maps minecraft:stick to one model
 * file, and runs the geo registry and then the item model registry over it, as a reload does. The
 * id has to come from ResourcePackGeoRegistry before ResourcePackItemModelRegistry can be asked
 * for the model, so the two loads keep that order. Each test feeds one JSON body and checks one
 * set of parsing rules: group nesting and pivots, unique element names, faces and texture paths,
 * light emission, and per-hand display transforms.
 */
package punchy.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1306;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.client.resource.FolderPack;
import net.minecraft.client.resource.PackResourceManager;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The item-model parser's rules, read through the packs' mapping as a reload reads them. */
class ResourcePackItemModelRegistryTest {

    @TempDir
    Path pack;

    /** Maps minecraft:stick to a model file holding {@code json} and loads both registries over the pack. */
    private ItemModelDefinition load(String json) throws IOException {
        Path assets = this.pack.resolve("assets/t");
        // The mapping file under punchy/model_parts_items names the model relative to the pack
        // namespace t, which is why the resolved id is t:geo/m.json.
        Files.createDirectories(assets.resolve("punchy/model_parts_items"));
        Files.createDirectories(assets.resolve("geo"));
        Files.writeString(assets.resolve("punchy/model_parts_items/stick.json"), "{\"items\": [\"minecraft:stick\"], \"model\": \"geo/m.json\"}");
        Files.writeString(assets.resolve("geo/m.json"), json);
        PackResourceManager manager = new PackResourceManager(List.of(new FolderPack("t", this.pack)));
        ResourcePackGeoRegistry.load(manager);
        ResourcePackItemModelRegistry.load(manager);
        class_2960 id = ResourcePackGeoRegistry.getModelId(class_2960.method_60654("minecraft:stick"));
        assertEquals(class_2960.method_60654("t:geo/m.json"), id);
        return ResourcePackItemModelRegistry.getModel(id);
    }

    @Test
    void groupsNestAndElementsHangFromTheGroupListingThem() throws IOException {
        ItemModelDefinition model = load("""
                {"elements": [{"name": "blade", "from": [0, 0, 0], "to": [4, 8, 2]}, {"from": [0, 0, 0], "to": [2, 2, 2],
                  "rotation": {"angle": 30, "origin": [1, 0, 1]}}],
                 "groups": [{"name": "body", "origin": [8, 0, 8], "rotation": [0, 0, 10],
                   "children": [0, {"name": "head", "origin": [8, 8, 8], "children": [1]}]}]}""");
        // getPath lists group names from the outermost down to the element. The unnamed element at
        // index 1 is named cube_1.
        assertEquals(List.of("body", "head", "cube_1"), model.getPath("cube_1"));
        assertEquals(List.of("body", "blade"), model.getPath("blade"));
        // Group rotations are kept as given, in degrees.
        assertEquals(new Vector3f(0, 0, 10), model.getBones().get("body").rotationDegrees());
        assertEquals("body", model.getBones().get("head").parent());
        // Bounds are kept about the pivot: the box centre by default, else the rotation's origin.
        assertEquals(new Vector3f(-2, -4, -1), model.getElements().get(0).localFrom());
        // Element 1 pivots on its rotation origin (1,0,1), so to (2,2,2) becomes (1,2,1).
        assertEquals(new Vector3f(1, 2, 1), model.getElements().get(1).localTo());
        // An element with its own rotation gets a bone under its own name. The angle 30 with no
        // axis given lands on Y.
        assertEquals(new Vector3f(0, 30, 0), model.getBones().get("cube_1").rotationDegrees());
        // No texture_size is given, so the width defaults to 16.
        assertEquals(16, model.getTexWidth());
    }

    @Test
    void defaultAndRepeatedNamesAreMadeUnique() throws IOException {
        ItemModelDefinition model = load("""
                {"elements": [{"name": "arm"}, {}, {"name": "arm"}, {"name": "body"}, {"name": " "}],
                 "groups": [{"name": "body", "children": [0]}]}""");
        // Missing and blank names become cube_ plus the index. A repeated name, or one already
        // used by a group, gets _ plus the index: the second arm at index 2 becomes arm_2, and
        // body at index 3 becomes body_3.
        assertEquals(List.of("arm", "cube_1", "arm_2", "body_3", "cube_4"),
                model.getElements().stream().map(ItemModelDefinition.Element::name).toList());
    }

    @Test
    void facesKeepTheirUvAndRotationAndIncompleteFacesAreSkipped() throws IOException {
        ItemModelDefinition model = load("""
                {"texture_size": [32, 64], "textures": {"0": "item/x", "skin": {"no": 1}},
                 "elements": [{"faces": {"north": {"uv": [1, 2, 3, 4], "rotation": 90, "texture": "#0"},
                   "south": {"uv": [1, 2, 3], "texture": "#0"}, "up": {"uv": [0, 0, 1, 1]},
                   "sideways": {"uv": [0, 0, 1, 1], "texture": "#0"}, "DOWN": {"uv": [5, 6, 7, 8], "texture": "b:block/y"}}}]}""");
        ItemModelDefinition.Element element = model.getElements().get(0);
        // Only north and DOWN survive: south's uv has three numbers, up has no texture, and
        // sideways is not a direction. DOWN is matched regardless of case.
        assertEquals(2, element.faces().size());
        assertEquals(new ItemModelDefinition.Face(1, 2, 3, 4, 90, "#0"), element.faces().get(class_2350.field_11043));
        // The other kept face, DOWN, gave no rotation, so it reads 0.
        assertEquals(0, element.faces().get(class_2350.field_11033).rotation());
        assertEquals(32, model.getTexWidth());
        assertEquals(64, model.getTexHeight());
        // #0 is looked up in the textures map, and the bare item/x takes the pack namespace t,
        // becoming t:textures/item/x.png.
        assertEquals(class_2960.method_60654("t:textures/item/x.png"), model.resolveTexture("#0"));
        // A namespaced path keeps its own namespace, b.
        assertEquals(class_2960.method_60654("b:textures/block/y.png"), model.resolveTexture("b:block/y"));
        // skin maps to an object rather than a string, so resolving it gives null.
        assertNull(model.resolveTexture("#skin"));
    }

    @Test
    void lightEmissionIsClampedAndOnlyWorldLightElementsLightTheWorld() throws IOException {
        ItemModelDefinition model = load("""
                {"elements": [{"light_emission": 20}, {"light_emission": -3, "world_light": true},
                  {"light_emission": 9, "world_light": true}]}""");
        // Emission is clamped to 0..15: 20 becomes 15 and -3 becomes 0.
        assertEquals(15, model.getElements().get(0).lightEmission());
        assertEquals(0, model.getElements().get(1).lightEmission());
        // Only world_light elements count: the flagged ones hold 0 and 9 and the result is 9,
        // while the unflagged 15 is ignored.
        assertEquals(9, model.getWorldEmission());
    }

    @Test
    void thirdPersonDisplayWinsPerHandAndTheArmsFlagIsRead() throws IOException {
        ItemModelDefinition model = load("""
                {"elements": [], "punchy_animation_source": "ARMS",
                 "display": {"thirdperson_righthand": {"rotation": [1, 2, 3]}, "firstperson_righthand": {"rotation": [9, 9, 9]},
                   "firstperson_lefthand": {"translation": [4, 5, 6], "scale": [2, 2, 2]}}}""");
        ItemModelDefinition.DisplayTransform right = model.getDisplayTransform(class_1306.field_6183);
        // For the right hand, thirdperson_righthand wins over firstperson_righthand.
        assertEquals(new Vector3f(1, 2, 3), right.rotation());
        // A transform without a scale gets (1,1,1).
        assertEquals(new Vector3f(1, 1, 1), right.scale());
        ItemModelDefinition.DisplayTransform left = model.getDisplayTransform(class_1306.field_6182);
        // With no thirdperson_lefthand, the left hand takes firstperson_lefthand.
        assertEquals(new Vector3f(4, 5, 6), left.translation());
        assertEquals(new Vector3f(2, 2, 2), left.scale());
        // ARMS in punchy_animation_source sets the arm-animation flag.
        assertTrue(model.isArmAnimationSource());
    }
}
