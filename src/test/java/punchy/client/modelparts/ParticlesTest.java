/*
 * Exercises ModelPartsParticleSystem through the client's tick and frame. Particles come either
 * from the pack's totem on attacks, or from script strings passed to emit(), which sets the right
 * hand's render root and a tip bone 12 pixels above it before the frame draws. Positions are read
 * back from DrawLog: inLevel adds the eye position to the translation of level geometry, while
 * inHand reads hand geometry as drawn. burst() resets the system and runs three ticks, so each
 * script's particles are counted on their own, one tick after they were emitted.
 */
package punchy.client.modelparts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.client.DrawLog;
import net.minecraft.client.world.BiomeHolder;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import punchy.client.TestClient;
import punchy.client.glow.GlowIris;

/**
 * Scripted particles through the client's tick and frame: the test pack's totem emits from its
 * bones on an attack (its particle_effects); other scripts are emitted the way a held item's
 * renderer emits them, from a bone 12 pixels above the item, while the player holds a stick.
 */
class ParticlesTest {

    private class_310 client;

    @BeforeEach
    void start() {
        new class_310().method_1574();
        this.client = TestClient.start(TestClient.TEST_PACK);
    }

    private void hold(String id) {
        this.client.field_1724.method_6122(class_1268.field_5808,
                new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id))));
    }

    private void frame(boolean attack) {
        // Set on every frame, so an attack lasts exactly one tick.
        this.client.field_1690.field_1886.method_23481(attack);
        this.client.method_1574();
        this.client.method_1523(true);
    }

    /** Where the particles drawn in the level with that texture are. */
    private List<Vector3f> inLevel(String texture) {
        // Level geometry is drawn relative to the eye from method_71156, so adding the eye back
        // gives level coordinates.
        class_243 eye = this.client.field_1773.method_19418().method_71156();
        return DrawLog.levelGeometries().stream().filter(g -> g.renderType().toString().contains(texture))
                .map(g -> g.matrix().getTranslation(new Vector3f())
                        .add((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350))
                .toList();
    }

    /** A tick (attacking or not) with the scripts emitted before its frame; the particles then drawn in the level. */
    private List<Vector3f> emit(boolean attack, String... scripts) {
        // An identity turn leaves the tip bone upright.
        return emit(new Matrix4f(), attack, scripts);
    }

    /** As {@link #emit(boolean, String...)}, with the tip bone turned by {@code turn}. */
    private List<Vector3f> emit(Matrix4f turn, boolean attack, String... scripts) {
        this.client.field_1690.field_1886.method_23481(attack);
        this.client.method_1574();
        // The right hand's root: offset (0.56, -1.02, -0.72), then scaled by 1/16 so bone units
        // are pixels.
        Matrix4f root = new Matrix4f().translate(0.56f, -1.02f, -0.72f).scale(1.0f / 16.0f);
        ModelPartsParticleSystem.setRenderRoot(class_1306.field_6183, root);
        // The tip bone sits 12 pixels up from the root, with the extra turn applied in bone space.
        ModelPartsParticleSystem.emitDefinitionForRenderBones(this.client, class_1306.field_6183,
                Map.of("tip", new Matrix4f(root).translate(0.0f, 12.0f, 0.0f).mul(turn)), List.of(scripts));
        this.client.method_1523(true);
        // The tick's particles, drawn in the level during this frame.
        return inLevel("particle");
    }

    /**
     * The particles a script emits on its own, drawn in the level the tick after it emitted (after a
     * reset, the first tick only sets up the trigger tracking).
     */
    private List<Vector3f> burst(String script, boolean attack) {
        ModelPartsParticleSystem.resetAll();
        // The first tick after the reset only sets up trigger tracking. The second emits, and the
        // third, not attacking, shows what the second emitted.
        emit(false);
        emit(attack, script);
        return emit(false, script);
    }

    @Test
    @Tag("iris")
    void underIrisTheHandsDrawnInIrissPassTakeItsProjection() {
        // Runs only with an Iris shader pack in use.
        assertTrue(GlowIris.shaderPackInUse());
        hold("minecraft:totem_of_undying");
        frame(false);
        // Iris draws the hands at the end of the level, before the game's own hand pass sets its projection.
        ParticleSpaceTransform.reset();
        frame(true);
        frame(false);
        // All three flames from the attack are drawn in the level.
        assertEquals(3, inLevel("flame").size());
    }

    @Test
    void anAttackEmitsFromTheBoneAndTheParticlesFallInTheLevel() {
        hold("minecraft:totem_of_undying");
        frame(false);
        frame(true);
        // Emitted at the tip as the hand is drawn; the level draws them from the next frame on.
        assertEquals(List.of(), inLevel("flame"));
        // Part 1 is the totem's bone. (0,12,0) in its pixels is the tip the flames start from.
        Vector3f tip = DrawLog.geometries().get(1).matrix().transformPosition(new Vector3f(0.0f, 12.0f, 0.0f));
        class_243 eye = this.client.field_1773.method_19418().method_71156();
        // The camera rotation and then the eye position turn the drawn tip into level coordinates.
        Vector3f born = this.client.field_1773.method_19418().method_23767().transform(tip)
                .add((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350);
        float[] heights = new float[4];
        for (int tick = 0; tick < 4; tick++) {
            frame(false);
            List<Vector3f> flames = inLevel("flame");
            assertEquals(3, flames.size());
            heights[tick] = flames.get(0).y;
            if (tick < 2) {
                // The pack's spark animates through its frames, spark_0 to spark_2, at 12 a second.
                assertEquals(1, inLevel("spark_" + tick).size());
            }
        }
        // One tick rising at 0.1 a tick, pulled down by gravity 1 (0.05 a tick, each tick).
        assertEquals(born.x, inLevel("flame").get(0).x, 1.0e-4f);
        assertEquals(born.y + 0.075f, heights[0], 1.0e-4f);
        // Second differences of the height are the gravity step per tick, -0.05.
        assertEquals(-0.05f, (heights[2] - heights[1]) - (heights[1] - heights[0]), 1.0e-4f);
        assertEquals(-0.05f, (heights[3] - heights[2]) - (heights[2] - heights[1]), 1.0e-4f);
    }

    @Test
    void aTriggerThatDoesNotHoldEmitsNothing() {
        hold("minecraft:totem_of_undying");
        for (int tick = 0; tick < 5; tick++) {
            frame(false);
        }
        // The totem emits only on an attack, so five idle ticks leave nothing in the level.
        assertEquals(List.of(), inLevel("particle"));
        hold("minecraft:stick");
        // Without an attack, the attacking=true trigger emits nothing.
        assertEquals(0, burst("particle(count=2, attacking=true)", false).size());
        // By default every trigger must hold, so an attack without a jump emits nothing.
        // trigger_mode=any lets the attack alone emit both particles.
        assertEquals(0, burst("particle(count=2, attack=true, jump=true)", true).size());
        assertEquals(2, burst("particle(count=2, attack=true, jump=true, trigger_mode=any)", true).size());
    }

    @Test
    void aScriptWithoutABoneEmitsAtTheHandAheadOfTheEye() {
        hold("minecraft:stick");
        // A script with no bone emits at the hand.
        Vector3f hand = burst("particle(attack=true, gravity=0)", true).get(0);
        // Looking along +Z: 0.45 ahead of the eye, 0.25 below it.
        class_243 eye = this.client.field_1773.method_19418().method_71156();
        assertEquals(eye.field_1350 + 0.45, hand.z, 1.0e-4);
        assertEquals(eye.field_1351 - 0.25, hand.y, 1.0e-4);
    }

    /** Where the particles drawn in the hand with that texture are. */
    private List<Vector3f> inHand(String texture) {
        // Hand geometry is read without the eye added, in the hand's own space.
        return DrawLog.geometries().stream().filter(g -> g.renderType().toString().contains(texture))
                .map(g -> g.matrix().getTranslation(new Vector3f())).toList();
    }

    @Test
    void aCameraTurnMovesTheParticlesKeptInTheHandByTheLevelsTurn() {
        hold("minecraft:stick");
        // synthetic_world_local=false keeps the particle in the hand, and zero velocity and
        // gravity leave the camera turn as the only thing that moves it.
        String script = "particle(bone=tip, attack=true, synthetic_world_local=false, velocity=0:0:0, gravity=0, life=40)";
        ModelPartsParticleSystem.resetAll();
        emit(false);
        emit(true, script);
        Vector3f start = inHand("particle").get(0);
        // Looking along +Z, then turned 30 degrees toward -X: the camera's +Z axis moves by (0.5, 0, 0.13) in the level.
        this.client.field_1724.method_36456(30.0f);
        emit(false);
        Vector3f turned = inHand("particle").get(0);
        // Carried along the level's turn, not along the turn as the camera sees it (-0.5, 0, 0.13).
        assertEquals(0.134f / 0.5f, (turned.z - start.z) / (turned.x - start.x), 1.0e-2f);
    }

    @Test
    void aBoneSpaceOffsetTurnsWithItsBone() {
        hold("minecraft:stick");
        ModelPartsParticleSystem.resetAll();
        emit(false);
        // The tip turned a quarter about Z: its X points up, so 0.5 along it is 8 pixels above the tip.
        emit(new Matrix4f().rotationZ((float) Math.PI / 2.0f), true,
                "particle(bone=tip, attack=true, offset=0.5:0:0, ignore_model_rotation=false, synthetic_world_local=false, gravity=0)");
        // Root y -1.02, plus 12 pixels for the tip and 8 from the offset: -1.02 + 20/16 = 0.23.
        assertEquals(-1.02f + 20.0f / 16.0f, inHand("particle").get(0).y, 1.0e-3f);
    }

    @Test
    void aJumpAndItsLandingEmitTheirScripts() {
        hold("minecraft:stick");
        // A stone block at (0,-1,0) gives the player ground to jump from and land on.
        this.client.field_1687.method_8501(new class_2338(0, -1, 0),
                class_7923.field_41175.method_63535(class_2960.method_60654("stone")).method_9564());
        String[] scripts = {"particle(count=1, jump=true, life=5)", "particle(count=2, landing=true, life=5)"};
        emit(false, scripts);
        // Jump is held for one tick only, then released.
        this.client.field_1690.field_1903.method_23481(true);
        emit(false, scripts);
        this.client.field_1690.field_1903.method_23481(false);
        // One particle on leaving the ground, two more on landing (nine ticks later).
        assertEquals(1, emit(false, scripts).size());
        for (int tick = 0; tick < 10; tick++) {
            emit(false, scripts);
        }
        // One from the jump plus two from the landing.
        assertEquals(3, inLevel("particle").size());
    }

    @Test
    void scriptsReadAliasesBooleansSetsAndTags() {
        hold("minecraft:stick");
        // burst is read as count and yes as true, giving four particles.
        assertEquals(4, burst("particle(burst=4, attack=yes)", true).size());
        // Upper-case keys and 1 as true are accepted.
        assertEquals(2, burst("particle(COUNT=2, TRIGGER_ATTACKING=1)", true).size());
        // Text that is no boolean keeps the default: the attack trigger stays off, so it emits each tick
        // without one (from the bone, drawn in the level from the tick after).
        assertEquals(2, burst("particle(bone=tip, count=2, attack=maybe)", false).size());
        // A biome is named by its id or, after #, a tag, in a set split by | or ;.
        String biomes = "particle(bone=tip, count=1, biomes=minecraft:desert|#minecraft:is_forest)";
        // The player stands in neither a desert nor a biome tagged is_forest, so nothing emits.
        assertEquals(0, burst(biomes, false).size());
        // Gives the player's block a forest biome carrying the is_forest tag, which
        // #minecraft:is_forest matches.
        this.client.field_1687.setBiome(this.client.field_1724.method_24515(),
                new BiomeHolder(class_2960.method_60654("forest"), new class_1959(), Set.of(class_2960.method_60654("is_forest"))));
        assertEquals(1, burst(biomes, false).size());
    }

    @Test
    void anAnimationTriggerEmitsOnceWhenItsClipReachesTheTime() {
        hold("minecraft:diamond_sword");
        // The attack plays sword_swing_1; only the script listening for it emits, once, at 0.3 s.
        String[] scripts = {"particle(count=1, on_animation=sword_swing_1@0.3)",
            "particle(count=2, on_animation=sword_swing_2@0.3)"};
        emit(true, scripts);
        // The clip has not reached 0.3 s one tick after the attack.
        assertEquals(0, emit(false, scripts).size());
        for (int tick = 0; tick < 14; tick++) {
            emit(false, scripts);
        }
        // Only the sword_swing_1 script emitted, and only once, across the sixteen ticks.
        assertEquals(1, inLevel("particle").size());
    }

    @Test
    void releasedParticlesSlowWithDragOrbitTheirCentreAndStopOnBlocks() {
        hold("minecraft:stick");
        // A vector's part that is no number keeps its default (0): no rise, only the push forward.
        float z0 = burst("particle(bone=tip, attack=true, velocity=0:up:0.2, drag=0.5)", true).get(0).z;
        float y0 = inLevel("particle").get(0).y;
        float z1 = emit(false).get(0).z;
        float z2 = emit(false).get(0).z;
        // With drag 0.5, each tick's z step is half the previous one.
        assertEquals(0.5f, (z2 - z1) / (z1 - z0), 1.0e-3f);
        // The unreadable y part stays 0, so the height never changes.
        assertEquals(y0, inLevel("particle").get(0).y, 1.0e-5f);

        List<Vector3f> ring = burst("particle(bone=tip, count=4, attack=true, motion=orbit, orbit_radius=0.5, orbit_speed=1)",
                true);
        Vector3f centre = new Vector3f();
        // The centre is the mean of the four particles on the ring.
        ring.forEach(p -> centre.add(new Vector3f(p).div(4.0f)));
        List<Vector3f> turned = emit(false);
        for (int i = 0; i < 4; i++) {
            assertEquals(0.5f, ring.get(i).distance(centre), 1.0e-3f);
            assertEquals(0.5f, turned.get(i).distance(centre), 1.0e-3f);
            // A turn a second: 18 degrees a tick.
            assertEquals(2 * 0.5f * (float) Math.sin(Math.toRadians(9.0)), turned.get(i).distance(ring.get(i)), 1.0e-3f);
        }

        // Falling onto a stone block, it comes to rest on its top, half its size above.
        this.client.field_1687.method_8501(new class_2338(-1, 0, 0),
                class_7923.field_41175.method_63535(class_2960.method_60654("stone")).method_9564());
        burst("particle(bone=tip, attack=true, gravity=-2, life=5)", true);
        for (int tick = 0; tick < 6; tick++) {
            emit(false);
        }
        // 1.028 is the block's top at 1.0 plus half the particle's size.
        assertEquals(1.028f, inLevel("particle").get(0).y, 1.0e-4f);
    }
}
