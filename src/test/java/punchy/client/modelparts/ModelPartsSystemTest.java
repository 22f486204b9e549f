/*
 * Runs real resource packs through the test client's reload, tick and render, then reads what was
 * drawn from DrawLog. An item mapped to a model is submitted as geometry parts, while any other
 * item goes through the game's own item draw. Each test starts a client with start(), puts an item
 * in hand with hold(), and advances with frames(), whose assertions read the last frame drawn. The
 * tests cover the matrix and UVs of parts, a broken model file, light from a glowing model,
 * loading the player arm geometry, arm clips moving model bones, and where the fishing line
 * starts.
 */
package punchy.client.modelparts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1536;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.client.DrawLog;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.TestClient;
import punchy.client.model.ItemModelDefinition;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.model.SimpleBedrockGeoThirdPerson;
import punchy.config.PunchyConfig;

/** Resource-pack item models through the game's reload, tick and hand render. */
class ModelPartsSystemTest {

    private static final String TEST_PACK = TestClient.TEST_PACK;
    private static final String MODEL_PACK = "src/test/resources/model_parts_pack";

    /**
     * Replaced on every start call, so a test that starts twice works only with the second client.
     */
    private class_310 client;

    /** A client in a level with the packs loaded and the arms' clips at rest. */
    private void start(String... packs) {
        this.client = TestClient.start(packs);
    }

    private void hold(String id) {
        // Replaces the stack in hand class_1268.field_5808 with one of the item looked up by id.
        // Nothing is drawn until frames runs.
        this.client.field_1724.method_6122(class_1268.field_5808,
            new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id))));
    }

    private void frames(int count) {
        // Each frame ticks with method_1574 and then renders with method_1523(true). DrawLog holds
        // what the last one drew.
        for (int i = 0; i < count; i++) {
            this.client.method_1574();
            this.client.method_1523(true);
        }
    }

    /** Holds the item for a frame: the game draws it, no part is submitted. */
    private void assertDrawnByTheGame(String id) {
        hold(id);
        frames(1);
        // A logged item draw and no geometry parts means the game drew the item itself.
        assertNotNull(DrawLog.item(class_811.field_4320));
        assertTrue(DrawLog.geometries().isEmpty());
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    private static void assertMatrix(Matrix4f expected, Matrix4f actual) {
        // Compares each element within 1e-5, because the expected chain is rebuilt with its own
        // float rounding.
        assertTrue(expected.equals(actual, 1.0e-5f), "expected " + expected + " but was " + actual);
    }

    @Test
    void aMappedItemIsDrawnFromItsPartsAndOtherwiseByTheGame() {
        start(TEST_PACK, MODEL_PACK);
        hold("minecraft:stick");
        // With model parts turned off, the stick is drawn by the game, which gives the hand matrix
        // to build the expected parts on. The flag is reset in finally.
        PunchyConfig.get().disableResourcePackModelParts = true;
        try {
            frames(1);
        } finally {
            PunchyConfig.get().disableResourcePackModelParts = false;
        }
        assertTrue(DrawLog.geometries().isEmpty());
        // Shifting by 0.5 moves to the item's centre. The chain below shifts back by -0.5 after
        // the display scale.
        Matrix4f hand = DrawLog.item(class_811.field_4320).matrix().translate(0.5f, 0.5f, 0.5f);
        frames(1);
        // With parts on, the game draws no item and two parts are submitted: the handle, then the
        // gem.
        assertNull(DrawLog.item(class_811.field_4320));
        List<DrawLog.Geometry> parts = DrawLog.geometries();
        assertEquals(2, parts.size());
        // The first-person display transform, the model centred in pixels, the stick group's Z 20°
        // about (8, 0, 8), then the handle's own pivot, its box centre.
        Matrix4f handle = new Matrix4f(hand)
            .translate(1.0f / 16.0f, 3.0f / 16.0f, 1.0f / 16.0f)
            .rotateXYZ(0.0f, radians(-45.0f), radians(25.0f))
            .scale(0.5f)
            .translate(-0.5f, -0.5f, -0.5f)
            .scale(1.0f / 16.0f)
            .translate(8.0f, 0.0f, 8.0f).rotateZ(radians(20.0f)).translate(-8.0f, 0.0f, -8.0f)
            .translate(8.0f, 6.0f, 8.0f);
        assertMatrix(handle, parts.get(0).matrix());
        // The handle has 24 vertices, six faces of four corners. The gem's 20 are five faces.
        assertEquals(24, parts.get(0).vertices().size());
        assertEquals(20, parts.get(1).vertices().size());
        // The first face is the bottom, turned 90°: its first corner takes the UV's bottom-left.
        DrawLog.Vertex first = parts.get(0).vertices().get(0);
        // The handle's pivot is (8,6,8), so the corner (-1,-6,1) is a bottom corner of a box from
        // (7,0,7) to (9,12,9).
        assertTrue(handle.transformPosition(new Vector3f(-1.0f, -6.0f, 1.0f)).equals(first.position(), 1.0e-5f));
        // Pixel UVs are divided by the texture size, 16 here: 2 becomes 0.125 and 14 becomes
        // 0.875.
        assertEquals(2.0f / 16.0f, first.u(), 1.0e-6f);
        assertEquals(14.0f / 16.0f, first.v(), 1.0e-6f);
        // The part's render type samples the model's texture from the punchytest namespace.
        assertTrue(parts.get(0).renderType().toString().contains("Sampler0=punchytest:textures/item/stick_parts.png"));

        // The sword has no mapping in the pack, so the game still draws it.
        assertDrawnByTheGame("minecraft:iron_sword");
    }

    @Test
    void aBrokenModelFileDropsOnlyThatModel() {
        start(TEST_PACK, MODEL_PACK);
        ModelPartsSystem system = ModelPartsSystem.get();
        class_1799 bread = new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654("bread")));
        // bread still resolves to its mapped file, but getItemModel gives null for it, while the
        // stick's model from the same pack loaded.
        class_2960 broken = system.resolveItemModelId(bread, this.client.field_1724);
        assertEquals(class_2960.method_60654("punchytest:geo/broken.json"), broken);
        assertNull(system.getItemModel(broken));
        assertNotNull(system.getItemModel(class_2960.method_60654("punchytest:geo/stick.json")));
        // With no model, bread falls back to the game's own draw.
        assertDrawnByTheGame("minecraft:bread");
    }

    @Test
    void theHeldModelsLightEmissionLightsTheHand() {
        start(TEST_PACK, MODEL_PACK);
        hold("minecraft:stick");
        // getModelWorldEmission reads the held stack, giving 12 for the stick's model.
        assertEquals(12, ModelPartsSystem.get().getModelWorldEmission(this.client.field_1724, this.client.field_1724.method_6047()));
        frames(1);
        // The level gives the hand no block light; the gem lights the hand, so the handle too.
        int light = DrawLog.geometries().get(0).vertices().get(0).light();
        // In the packed light, the low 16 bits shifted right by 4 give 12, the model's emission,
        // and the bits from 20 up give 15.
        assertEquals(12, (light & 0xFFFF) >> 4);
        assertEquals(15, light >>> 20);
        hold("minecraft:iron_sword");
        // An unmapped item emits 0.
        assertEquals(0, ModelPartsSystem.get().getModelWorldEmission(this.client.field_1724, this.client.field_1724.method_6047()));
    }

    @Test
    void thePacksPlayerGeometryLoadsFirstAndWithoutItTheLoadFails() {
        start(TEST_PACK);
        // A fresh ResourceStateMachine loads the client's resource manager from method_1478, and
        // READY means the player geometry loaded.
        ResourceStateMachine resources = new ResourceStateMachine();
        resources.load(this.client.method_1478());
        assertEquals(ResourceStateMachine.State.READY, resources.getState());
        // Box UV [40, 16] of a 4×12×4 cube: the north face sits at (u + d, v + d), 4 by 12.
        SimpleBedrockGeo arms = SimpleBedrockGeo.get();
        assertEquals("geometry.punchy.player_arms", arms.getIdentifier());
        // u + d = 40 + 4 = 44 and v + d = 16 + 4 = 20, then 4 wide and 12 high gives (48, 32).
        assertEquals(new ItemModelDefinition.Face(44, 20, 48, 32, 0, null),
            arms.getBones().get("right_arm").cubes().get(0).faces().get(class_2350.field_11043));
        // A mirrored bone's cubes swap each face's u edges.
        assertEquals(new ItemModelDefinition.Face(40, 52, 36, 64, 0, null),
            arms.getBones().get("left_arm").cubes().get(0).faces().get(class_2350.field_11043));
        assertEquals("root", arms.getBones().get("left_arm").parent());
        // The third-person file is in the 1.8.0 format, with per-face UVs.
        SimpleBedrockGeo third = SimpleBedrockGeoThirdPerson.get();
        assertEquals(64, third.getTextureHeight());
        assertEquals(new ItemModelDefinition.Face(36, 48, 40, 52, 90, null),
            third.getBones().get("left_arm").cubes().get(0).faces().get(class_2350.field_11036));
        // Only faces the file lists are kept, two for this cube.
        assertEquals(2, third.getBones().get("left_arm").cubes().get(0).faces().size());

        start("src/test/resources/nogeo_pack");
        // Reloading from a pack without the player geometry ends in FAILED.
        resources.load(this.client.method_1478());
        assertEquals(ResourceStateMachine.State.FAILED, resources.getState());
        // The pack's own item mapping was never read.
        assertDrawnByTheGame("minecraft:diamond");
    }

    @Test
    void aModelAnimatedByTheArmsMovesTheBonesTheArmClipNames() {
        start(TEST_PACK, MODEL_PACK);
        hold("minecraft:stick");
        frames(1);
        // Part 0 is the handle and part 1 the gem, captured on the first frame with the stick.
        Matrix4f handle = DrawLog.geometries().get(0).matrix();
        Matrix4f gem = DrawLog.geometries().get(1).matrix();
        // Nine more frames make ten ticks, 0.5 s at 20 ticks a second, the clip's peak turn.
        frames(9);
        // stick_idle turns the "top" group (the gem's) about Y, up to 90° at 0.5 s; the handle stays.
        assertMatrix(handle, DrawLog.geometries().get(0).matrix());
        Matrix4f moved = DrawLog.geometries().get(1).matrix();
        // gem⁻¹·moved leaves only the turn added since the first frame, and its quaternion angle
        // must pass 60 degrees.
        Matrix4f turn = new Matrix4f(gem).invert().mul(moved);
        float angle = new Quaternionf().setFromUnnormalized(turn).angle();
        assertTrue(Math.toDegrees(angle) > 60.0, "the gem turned " + Math.toDegrees(angle));
        // A second later the looping clip is back where it was.
        frames(11);
        assertMatrix(gem, DrawLog.geometries().get(1).matrix());
    }

    @Test
    void aRodDrawnFromAModelStartsTheFishingLineAtTheModelsTip(@TempDir Path rodPack) throws IOException {
        Path assets = rodPack.resolve("assets/rod");
        Files.createDirectories(assets.resolve("punchy/model_parts_items"));
        Files.createDirectories(assets.resolve("geo"));
        Files.writeString(assets.resolve("punchy/model_parts_items/rod.json"), "{\"items\": [\"minecraft:fishing_rod\"], \"model\": \"geo/rod.json\"}");
        // A single 2×16×2 rod element spanning (7,0,7) to (9,16,9), so its box centre is (8,8,8).
        Files.writeString(assets.resolve("geo/rod.json"), "{\"textures\": {\"0\": \"item/rod\"}, \"elements\": [{\"from\": [7, 0, 7], \"to\": [9, 16, 9],"
            + " \"faces\": {\"north\": {\"uv\": [0, 0, 2, 16], \"texture\": \"#0\"}, \"south\": {\"uv\": [2, 0, 4, 16], \"texture\": \"#0\"}}}]}");
        start(TEST_PACK, rodPack.toString());
        hold("minecraft:fishing_rod");
        frames(1);
        // Creates a class_1536 for the player, then two frames let DrawLog record the drawn line.
        new class_1536(this.client.field_1724);
        frames(2);
        // The tip is where x + y is greatest: the top edge at x 9, halfway through its depth; the
        // part is drawn at its box centre (8, 8, 8).
        Vector3f tip = DrawLog.geometries().get(0).matrix().transformPosition(new Vector3f(1.0f, 8.0f, 0.0f));
        class_4184 camera = this.client.field_1773.method_19418();
        // The camera's rotation turns the tip into level axes about the eye, and adding the eye
        // gives the point where the first drawn line must start, within 1e-3.
        camera.method_23767().transform(tip);
        class_243 eye = camera.method_71156();
        class_243 start = DrawLog.lines().get(0).from();
        Vector3f expected = new Vector3f((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350).add(tip);
        assertTrue(expected.equals(new Vector3f((float) start.field_1352, (float) start.field_1351, (float) start.field_1350), 1.0e-3f),
            "expected " + expected + " but was " + start);
    }
}
