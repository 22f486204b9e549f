/*
 * Starts a client with the test pack and bedrock_pack, puts items in the player's hand, drives
 * ticks and frames, and checks what DrawLog recorded. Depending on the case, that is the parts
 * drawn from a matched definition with their textures and matrices, or the game's own item draw
 * when nothing matched. Helpers turn a part's render type into its texture id, and a parent and
 * child part matrix into the child's offset in parent space. The physics tests use that offset to
 * watch bones swing and settle. One test changes a shared config flag, which is reset after every
 * test.
 */
package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1536;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_9304;
import net.minecraft.class_9334;
import net.minecraft.client.DrawLog;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.TestClient;
import punchy.config.PunchyConfig;

/**
 * Bedrock held items as the game drives them: definitions loaded at the resource reload, the
 * held item drawn in the hand render, its animation and physics stepped by the client tick (test
 * pack: the apple and the axolotl bucket; bedrock_pack: the rules).
 */
class BedrockItemsTest {

    private class_310 client;
    private class_746 player;

    @BeforeEach
    void start() {
        new class_310().method_1574();
        this.client = TestClient.start(TestClient.TEST_PACK, "src/test/resources/bedrock_pack");
        this.player = this.client.field_1724;
    }

    @AfterEach
    void restore() {
        // The config is shared across tests; without this reset, the disabling test would leave
        // model parts off for the tests after it.
        PunchyConfig.get().disableResourcePackModelParts = false;
    }

    private class_1799 hold(String id) {
        // Looks the id up in class_7923.field_41178 and puts a fresh stack in the hand. The stack
        // is returned so tests can add components to the one actually held.
        class_1799 stack = new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id)));
        this.player.method_6122(class_1268.field_5808, stack);
        return stack;
    }

    private void use(boolean down) {
        // Sets field_1904 of the client's field_1690 down or up; it stays that way across later
        // run calls.
        this.client.field_1690.field_1904.method_23481(down);
    }

    /** Runs the ticks, each with a frame, and gives the parts the last frame submitted. */
    private List<DrawLog.Geometry> run(int ticks) {
        // Only the last frame's parts come back, because DrawLog.geometries() is read once, after
        // the loop.
        for (int i = 0; i < ticks; i++) {
            this.client.method_1574();
            this.client.method_1523(true);
        }
        return DrawLog.geometries();
    }

    /** The texture the part was drawn with. */
    private static String texture(DrawLog.Geometry part) {
        String type = part.renderType().toString();
        // Takes the text after "Sampler0=" (9 characters) up to but not including the final
        // character, so "...Sampler0=a:b.png]" gives "a:b.png".
        return type.substring(type.indexOf("Sampler0=") + 9, type.length() - 1);
    }

    /** Where the child part sits in its parent's space: its drawn matrix seen from the parent's. */
    private static Vector3f relative(DrawLog.Geometry parent, DrawLog.Geometry child) {
        // Copies the parent matrix so the recorded one is not changed. The inverse of the parent
        // times the child is the child's transform in parent space, and its translation is
        // returned.
        return new Matrix4f(parent.matrix()).invert().mul(child.matrix()).getTranslation(new Vector3f());
    }

    private static float degreesX(Matrix4f matrix) {
        // The X angle of the XYZ Euler decomposition, in degrees.
        return (float) Math.toDegrees(matrix.getEulerAnglesXYZ(new Vector3f()).x);
    }

    @Test
    void aMatchedItemIsDrawnFromItsDefinitionAndAnotherByTheGame() {
        hold("minecraft:apple");
        List<DrawLog.Geometry> parts = run(1);
        // The apple's definition draws two parts, the first with bedrock_apple's texture, and
        // DrawLog records no game item draw for class_811.field_4320.
        assertEquals(2, parts.size());
        assertEquals("punchytest:textures/item/bedrock_apple.png", texture(parts.get(0)));
        assertNull(DrawLog.item(class_811.field_4320));
        hold("minecraft:torch");
        // The torch matches no definition, so no parts are drawn and the game's own draw is
        // recorded instead.
        assertTrue(run(1).isEmpty());
        assertNotNull(DrawLog.item(class_811.field_4320));
    }

    @Test
    void theCustomNameAndEnchantmentVariantsPickTheirDefinitions() {
        class_1799 bread = hold("minecraft:bread");
        bread.method_57379(class_9334.field_49631, class_2561.method_43470("Crusty Loaf"));
        // The name set on the held stack after hold() is seen by the very next frame.
        assertEquals("punchybedrock:textures/item/crusty_loaf.png", texture(run(1).get(0)));
        // A named definition covers bread, so bread without that name is the game's.
        hold("minecraft:bread");
        assertTrue(run(1).isEmpty());
        class_1799 shield = hold("minecraft:shield");
        assertEquals("punchybedrock:textures/item/shield.png", texture(run(1).get(0)));
        shield.method_57379(class_9334.field_49633, new class_9304(class_2960.method_60654("minecraft:sharpness")));
        // Sharpness leaves the base shield texture; only unbreaking picks its variant.
        assertEquals("punchybedrock:textures/item/shield.png", texture(run(1).get(0)));
        shield.method_57379(class_9334.field_49633, new class_9304(class_2960.method_60654("minecraft:unbreaking")));
        assertEquals("punchybedrock:textures/item/shield_unbreaking.png", texture(run(1).get(0)));
    }

    @Test
    void theEatAnimationMovesTheModelsBoneWhileUsing() {
        hold("minecraft:apple");
        Matrix4f rest = run(1).get(0).matrix();
        use(true);
        // bedrock_apple_eat: the apple bone turns X 0 to 20 degrees and back over 0.8 s.
        Matrix4f eating = run(8).get(0).matrix();
        assertEquals(degreesX(rest) + 20.0f, degreesX(eating), 1.0f);
        // While use is held, the manager's entry for player.method_6068() is use_eat; two ticks
        // after release the bone is back and the entry is gone.
        assertEquals("use_eat", BedrockItemAnimationManager.getActiveEntry(this.player.method_6068()).type);
        use(false);
        assertEquals(degreesX(rest), degreesX(run(2).get(0).matrix()), 0.01f);
        assertNull(BedrockItemAnimationManager.getActiveEntry(this.player.method_6068()));
    }

    @Test
    void theAxolotlsFeedbackPoseReactsToTheMoveAndSettles() {
        hold("minecraft:axolotl_bucket");
        List<DrawLog.Geometry> parts = run(2);
        // At rest the second part sits exactly at the first part's origin.
        assertEquals(0.0f, relative(parts.get(0), parts.get(1)).length(), 1.0e-4f);
        this.player.method_18799(new class_243(0.0, 0.0, 0.2));
        parts = run(2);
        // Walking off forward leaves the axolotl behind, toward the player.
        assertTrue(relative(parts.get(0), parts.get(1)).z > 0.2f);
        parts = run(40);
        assertEquals(0.0f, relative(parts.get(0), parts.get(1)).length(), 0.01f);
    }

    @Test
    void aJoltStartlesThePufferfishWhichPuffsUpThenDeflates() {
        hold("minecraft:pufferfish_bucket");
        run(2);
        this.player.method_18799(new class_243(0.0, 0.0, 0.05));
        // A 0.05 jolt leaves the puff at 0, a 0.3 jolt gives exactly 0.5, and thirty steps later
        // it is back at 0.
        run(1);
        assertEquals(0.0f, BedrockItemSystem.get().getPufferPhysicsPose(this.player.method_6068(), 1.0f).puff());
        this.player.method_18799(new class_243(0.0, 0.0, 0.3));
        run(1);
        assertEquals(0.5f, BedrockItemSystem.get().getPufferPhysicsPose(this.player.method_6068(), 1.0f).puff(), 1.0e-4f);
        run(30);
        assertEquals(0.0f, BedrockItemSystem.get().getPufferPhysicsPose(this.player.method_6068(), 1.0f).puff());
    }

    @Test
    void aSlimeBoneLagsBehindItsMovingParentAndReturns() {
        hold("minecraft:apple");
        List<DrawLog.Geometry> parts = run(2);
        Vector3f rest = relative(parts.get(0), parts.get(1));
        use(true);
        parts = run(5);
        // Five steps of use move the second part more than 0.05 from its rest offset; fifty steps
        // after release it is back within 0.01.
        assertTrue(relative(parts.get(0), parts.get(1)).distance(rest) > 0.05f);
        use(false);
        parts = run(50);
        assertEquals(0.0f, relative(parts.get(0), parts.get(1)).distance(rest), 0.01f);
    }

    @Test
    void anItemTagInTheItemListMatchesEveryItemInIt() {
        hold("minecraft:iron_hoe");
        // Two different hoes get the same hoe texture from a single entry in the item list.
        assertEquals("punchybedrock:textures/item/hoe.png", texture(run(1).get(0)));
        hold("minecraft:golden_hoe");
        assertEquals("punchybedrock:textures/item/hoe.png", texture(run(1).get(0)));
    }

    @Test
    void usingTheItemDrawsItsUsingStateModelAndItsEntryOverridesTheArmClip() {
        hold("minecraft:shield");
        use(true);
        // Six steps with use held are enough for the raised-state model to be drawn.
        List<DrawLog.Geometry> parts = run(6);
        assertEquals("punchybedrock:textures/item/shield_raised.png", texture(parts.get(0)));
        // bedrock_shield_guard (the definition's use_shield entry), not the tuning's shield_block.
        Vector3f arm = DrawLog.matrixOf(this.client.field_1773.field_4012.model.field_3401).getEulerAnglesXYZ(new Vector3f());
        // The arm's Z angle of 60 degrees, within 0.5, comes from the definition's entry.
        assertEquals(60.0f, (float) Math.toDegrees(arm.z), 0.5f);
        use(false);
        assertEquals("punchybedrock:textures/item/shield.png", texture(run(1).get(0)));
    }

    @Test
    void aCastRodDrawsItsFishingRodCastStateModel() {
        hold("minecraft:fishing_rod");
        assertEquals("punchybedrock:textures/item/fishing_rod.png", texture(run(1).get(0)));
        // Building a class_1536 with the player is enough for the next frame to draw the
        // cast-state model.
        new class_1536(this.player);
        assertEquals("punchybedrock:textures/item/fishing_rod_cast.png", texture(run(1).get(0)));
    }

    @Test
    void aBrokenDefinitionOrGeometryIsDroppedAlone() {
        // The compass and book definitions draw nothing, and the book falls back to the game's
        // draw, while the hoe from the same packs still draws its one part.
        hold("minecraft:compass");
        assertTrue(run(1).isEmpty());
        hold("minecraft:book");
        assertTrue(run(1).isEmpty());
        assertNotNull(DrawLog.item(class_811.field_4320));
        hold("minecraft:iron_hoe");
        assertEquals(1, run(1).size());
    }

    @Test
    void withResourcePackModelPartsDisabledTheGameDrawsAndNothingAnimates() {
        PunchyConfig.get().disableResourcePackModelParts = true;
        hold("minecraft:apple");
        use(true);
        // With the flag set, nothing is drawn from the definition, the game draws the apple, and
        // holding use starts no animation entry.
        assertTrue(run(4).isEmpty());
        assertNotNull(DrawLog.item(class_811.field_4320));
        assertNull(BedrockItemAnimationManager.getActiveEntry(this.player.method_6068()));
    }
}
