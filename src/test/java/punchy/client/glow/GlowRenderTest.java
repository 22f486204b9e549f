/*
 * Starts a client with one or more packs, holds an item, steps one tick and one frame, and
 * inspects DrawLog's parts by render type name, vertex count, UV and packed light. drawnStick does
 * the start, hold and draw in one call, so each test that uses it gets a fresh client. Other tests
 * check the arm clip's one-time pulse as its time crosses a mark. Another builds particle styles
 * from glow rules parsed from JSON and clears the static rule list afterwards.
 */
package punchy.client.glow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.client.DrawLog;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import punchy.client.TestClient;
import punchy.client.animation.PunchyAnimationManager;

/**
 * The packs' shading rules on the parts of a held model (model_parts_pack's stick: its gem is
 * fullbright and unshaded, the top face of its texture half see-through) and the arm clip's pulses,
 * through the client's reload, tick and frame.
 */
class GlowRenderTest {

    private class_310 client;

    private void hold(class_1268 hand, String id) {
        this.client.field_1724.method_6122(hand, new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id))));
    }

    private List<DrawLog.Geometry> drawnStick() {
        // bedrock_pack, given last, is the pack on top.
        this.client = TestClient.start(TestClient.TEST_PACK, "src/test/resources/model_parts_pack", "src/test/resources/bedrock_pack");
        hold(class_1268.field_5808, "minecraft:stick");
        this.client.method_1574();
        this.client.method_1523(true);
        return DrawLog.geometries();
    }

    private static void assertType(String name, DrawLog.Geometry part) {
        // Matches the prefix of the render type's text, such as RenderType[entity_cutout:, and
        // uses the full text as the failure message.
        assertTrue(part.renderType().toString().startsWith("RenderType[" + name + ":"), part.renderType().toString());
    }

    @Test
    void aShadingRuleMakesThePartFullbrightAndABrokenFileLosesOnlyItsOwnRules() {
        // bedrock_pack, on top, holds a broken shading.json; model_parts_pack's rule still holds.
        List<DrawLog.Geometry> parts = drawnStick();
        assertEquals(2, parts.size());
        assertType("entity_translucent", parts.get(0));
        // The 20 vertices are the gem's four opaque faces and its top face, four each, as the
        // shader-pack test splits them into 16 and 4.
        assertType("punchy_part_unshaded_fullbright_depth", parts.get(1));
        assertEquals(20, parts.get(1).vertices().size());
    }

    /** Runs with the Iris stand-in, whose shader pack is in use. */
    @Test
    @Tag("iris")
    void withAShaderPackTheSeeThroughFacesAreDrawnApartFromTheOpaqueOnesAndThePipelinesAreCopiedToIris() throws Exception {
        List<DrawLog.Geometry> parts = drawnStick();
        // IrisPipelines is loaded by reflection through the context class loader, so this class
        // compiles without Iris. programOf must map the glow pipeline to the translucent emissive
        // one.
        assertEquals("pipeline/entity_translucent_emissive", Class.forName("net.irisshaders.iris.pipeline.IrisPipelines", true,
            Thread.currentThread().getContextClassLoader()).getMethod("programOf", String.class)
            .invoke(null, "pipeline/punchy_glow_part_unshaded_fullbright"));
        assertEquals(3, parts.size());
        // The handle's texture has nothing see-through: one opaque part, lit by the gem as without Iris.
        assertType("entity_cutout", parts.get(0));
        // Block light sits in the low 16 bits in steps of 16: 12 << 4 = 192 is level 12.
        assertEquals(12 << 4, parts.get(0).vertices().get(0).light() & 0xFFFF);
        // The gem's four opaque faces at full light, then its see-through top face glowing on its own.
        assertType("entity_cutout", parts.get(1));
        assertEquals(16, parts.get(1).vertices().size());
        // 240 | 240 << 16 puts block and sky light both at 15 (15 << 4 = 240), which is full
        // light.
        parts.get(1).vertices().forEach(vertex -> assertEquals(240 | 240 << 16, vertex.light()));
        assertType("punchy_part_unshaded_fullbright", parts.get(2));
        assertEquals(4, parts.get(2).vertices().size());
        // The see-through face starts at u = 8/16 = 0.5 in the texture.
        assertEquals(8.0f / 16.0f, parts.get(2).vertices().get(0).u(), 1.0e-6f);
        // This face carries block light 12 like the handle, not the full light of the gem's opaque
        // faces.
        assertEquals(12 << 4, parts.get(2).vertices().get(0).light() & 0xFFFF);
    }

    @Test
    void theArmClipPulsesItsListenersOnceWhenItsTimePasses() {
        this.client = TestClient.start(TestClient.TEST_PACK);
        hold(class_1268.field_5808, "minecraft:crossbow");
        hold(class_1268.field_5810, "minecraft:arrow");
        // Use is held with the crossbow and the arrow in the two hands, so the charge clip runs
        // across the loop.
        this.client.field_1690.field_1904.method_23481(true);
        Object emitter = new Object();
        int pulses = 0;
        for (int tick = 0; tick < 20; tick++) {
            // The clip time before the tick, to check that the pulse lands on the tick that
            // crosses 0.5.
            float before = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
            this.client.method_1574();
            // A pulse for bow_draw, which is not playing, is false on every tick.
            assertFalse(ArmClipPulses.pulse(new Object(), "bow_draw", 0.5f));
            if (ArmClipPulses.pulse(emitter, "crossbow_charge", 0.5f)) {
                pulses++;
                // crossbow_charge, looping over 1 s, passed 0.5 s on this tick.
                assertTrue(before < 0.5f && PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= 0.5f);
                // A second call for the same emitter in the same tick is false, so each crossing
                // fires once.
                assertFalse(ArmClipPulses.pulse(emitter, "crossbow_charge", 0.5f));
            }
        }
        // Twenty ticks at 20 a second are one second, so the 1 s loop crosses 0.5 exactly once.
        assertEquals(1, pulses);
    }

    @Test
    void aParticleFollowsTheLastRuleThatSetsEachValueElseItsScript() {
        // The flame rule sets additive and depth test on; the later stick rule turns depth test
        // off. The list is a mutable copy of what parse returns.
        GlowRules.set(new ArrayList<>(GlowRules.parse("{\"rules\": ["
            + "{\"textures\": [\"textures/particle/flame.png\"], \"additive\": true, \"depth_test\": true},"
            + "{\"items\": [\"stick\"], \"depth_test\": false}]}")));
        class_2960 flame = class_2960.method_60654("textures/particle/flame.png");
        // For the stick, additive comes from the texture rule and depth test off from the later
        // item rule.
        GlowRender.ParticleStyle stick = GlowRender.particleStyle("minecraft:stick", flame, flame, false, false);
        assertTrue(stick.additive());
        assertFalse(stick.depthTest());
        // With no held item only the texture rule applies.
        GlowRender.ParticleStyle unheld = GlowRender.particleStyle(null, flame, flame, false, false);
        assertTrue(unheld.additive());
        assertTrue(unheld.depthTest());
        // No rule for this texture: the script's additive, and no depth test inside the model.
        GlowRender.ParticleStyle other = GlowRender.particleStyle(null, class_2960.method_60654("textures/particle/soul_0.png"), flame, false, true);
        assertFalse(other.additive());
        assertFalse(other.depthTest());
        // Clears the static rules so later tests start with none.
        GlowRules.set(List.of());
    }
}
