/*
 * Checks where, and at what angle, the hand render draws held items, arm parts, minecarts and the
 * fishing line, using what DrawLog recorded on the last frame. Each test gets a fresh client with
 * the test pack and a stone block under the origin. It sets the hand contents with hold and
 * advances the client with frames, where each step is one tick followed by one frame. Results are
 * compared against the stick's untuned centre or against Euler angles in degrees. Tuning profiles
 * and config flags are reached through static getters and are changed in place, so every test that
 * edits them restores them in a finally block; otherwise the change would carry into later tests.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1536;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_630;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.client.DrawLog;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.TestClient;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/** Held items as the hand render draws them, through the game's tick and frame. */
class HeldItemRenderTest {

    /**
     * Keys for DrawLog lookups: the tests read the main hand's item (field_5808) under RIGHT and
     * the off hand's (field_5810) under LEFT, as anEmptyHandDrawsNoItem shows.
     */
    private static final class_811 RIGHT = class_811.field_4320;
    private static final class_811 LEFT = class_811.field_4323;

    private class_310 client;

    /** A client with the test pack (a sword kind pose, a golden sword pose) on a stone floor. */
    @BeforeEach
    void start() {
        // MacePhysics is a singleton reached through get(), so it lives across tests; it is ticked
        // twice with no argument before the new client is created.
        MacePhysics.get().tick(null);
        MacePhysics.get().tick(null);
        // The block at (0, -1, 0) is the floor that fallFrom's player lands on, which lets the
        // mace tilt return to 0 once the fall ends.
        this.client = TestClient.start(TestClient.TEST_PACK);
        this.client.field_1687.method_8501(new class_2338(0, -1, 0),
            class_7923.field_41175.method_63535(class_2960.method_60654("stone")).method_9564());
    }

    /**
     * The id is looked up in the item registry; a null id gives class_1799.field_8037 instead,
     * which the off-hand arm test uses to empty the hand.
     */
    private void hold(class_1268 hand, String id) {
        this.client.field_1724.method_6122(hand, id == null ? class_1799.field_8037
            : new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id))));
    }

    /**
     * Each step runs the tick before the frame, so a key pressed or an item set beforehand is seen
     * by the tick and then drawn.
     */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            this.client.method_1574();
            this.client.method_1523(true);
        }
    }

    /** Presses the attack key for one tick, then lets it go. */
    private void attack() {
        // The key is released after a single step, so exactly one tick sees it held.
        this.client.field_1690.field_1886.method_23481(true);
        frames(1);
        this.client.field_1690.field_1886.method_23481(false);
    }

    /**
     * Only the position and the flag passed to method_24830 change. The height counts from the
     * floor at the origin, so 3.0 is the short fall and 10.0 the long one in the mace tests.
     */
    private void fallFrom(double height) {
        this.client.field_1724.method_5814(0.0, height, 0.0);
        this.client.field_1724.method_24830(false);
    }

    /** Where the centre of the hand's item model was drawn. */
    private static Vector3f centre(class_811 hand) {
        // new Vector3f(0.5f) sets all three components to 0.5. The drawn matrix maps that point to
        // where the item's centre landed, and the tests compare this point across items.
        return DrawLog.item(hand).matrix().transformPosition(new Vector3f(0.5f));
    }

    /** Where the centre of an untuned item (a stick) in the main hand is drawn. */
    private Vector3f untunedCentre() {
        // The stick has no profile, so its centre is the baseline that the expected offsets are
        // added to; this drawing also overwrites whatever the hand held before.
        hold(class_1268.field_5808, "minecraft:stick");
        frames(1);
        return centre(RIGHT);
    }

    /** The X, Y, Z angles (degrees) of the hand's item, its scale left out. */
    private static Vector3f angles(class_811 hand) {
        return degrees(DrawLog.item(hand).matrix());
    }

    private static Vector3f degrees(Matrix4f matrix) {
        // getUnnormalizedRotation leaves out the scale before the XYZ Euler angles are taken. For
        // example, a pose turned 30 degrees about Y with scale 2 still reads (0, 30, 0).
        Vector3f radians = matrix.getUnnormalizedRotation(new Quaternionf()).getEulerAnglesXYZ(new Vector3f());
        return new Vector3f((float) Math.toDegrees(radians.x), (float) Math.toDegrees(radians.y), (float) Math.toDegrees(radians.z));
    }

    private static void assertVector(Vector3f expected, Vector3f actual, float delta) {
        // The comparison is per component within delta, and the message prints both vectors when
        // it fails.
        assertTrue(expected.equals(actual, delta), "expected " + expected + " but was " + actual);
    }

    @Test
    void theKindsProfileAndAnItemsOwnProfileMoveTheDrawnItem() {
        Vector3f untuned = untunedCentre();
        assertVector(new Vector3f(), angles(RIGHT), 0.01f);
        hold(class_1268.field_5808, "minecraft:diamond_sword");
        frames(1);
        assertVector(new Vector3f(untuned).add(0.1f, 0.05f, -0.1f), centre(RIGHT), 1.0e-4f);
        assertVector(new Vector3f(0.0f, 30.0f, 0.0f), angles(RIGHT), 0.01f);
        // The golden sword's own profile replaces the sword kind's rather than adding to it: its
        // offset (-0.05, 0.1, 0) is measured from the untuned centre, and its angles carry none of
        // the kind's Y 30.
        hold(class_1268.field_5808, "minecraft:golden_sword");
        frames(1);
        assertVector(new Vector3f(untuned).add(-0.05f, 0.1f, 0.0f), centre(RIGHT), 1.0e-4f);
        assertVector(new Vector3f(-20.0f, 0.0f, 15.0f), angles(RIGHT), 0.01f);
    }

    @Test
    void theItemIsCarriedByItsAnimatedArm() {
        hold(class_1268.field_5808, "minecraft:iron_sword");
        frames(10);
        // sword_idle has turned the arm -40 degrees about X; the sword's own pose turns it 30 about Y.
        Quaternionf expected = new Quaternionf().rotationX((float) Math.toRadians(-40.0))
            .mul(new Quaternionf().rotationY((float) Math.toRadians(30.0)));
        // Ten frames give the idle clip time to settle before the rotation is read.
        Quaternionf drawn = DrawLog.item(RIGHT).matrix().getUnnormalizedRotation(new Quaternionf());
        // difference yields the rotation between the drawn and the expected quaternion; its angle,
        // in radians, must be within 0.01 of zero.
        assertEquals(0.0f, drawn.difference(expected, new Quaternionf()).angle(), 0.01f);
    }

    @Test
    void aMapWithoutAProfileHoldsTheMapPose() {
        Vector3f untuned = untunedCentre();
        hold(class_1268.field_5808, "minecraft:filled_map");
        frames(1);
        // No profile exists for the map, yet it still moves off the untuned centre by (-0.26,
        // 0.08, 0.24) and turns (-34, -23, -12).
        assertVector(new Vector3f(untuned).add(-0.26f, 0.08f, 0.24f), centre(RIGHT), 1.0e-4f);
        assertVector(new Vector3f(-34.0f, -23.0f, -12.0f), angles(RIGHT), 0.01f);
    }

    @Test
    void aMaceTiltsUpFallingFarButNotOnAShortFall() {
        hold(class_1268.field_5808, "minecraft:mace");
        fallFrom(3.0);
        // The short fall is checked on every one of 12 frames, so a tilt that appears and fades
        // again still fails.
        for (int tick = 0; tick < 12; tick++) {
            frames(1);
            assertEquals(0.0f, angles(RIGHT).x, 0.01f, "tick " + tick);
        }
        fallFrom(10.0);
        frames(10);
        assertTrue(angles(RIGHT).x < -40.0f, "falling " + angles(RIGHT));
        frames(30);
        // After 30 more frames the player has landed on the stone floor, and the tilt must be back
        // within 0.5 degrees of 0.
        assertEquals(0.0f, angles(RIGHT).x, 0.5f);
    }

    @Test
    void minecartsAreDrawnAsCartsWithTheirLoadAndTheLidBlowsOpenFalling() throws InterruptedException {
        hold(class_1268.field_5808, "minecraft:tnt_minecart");
        frames(1);
        // A held minecart draws no item model; it draws the cart's body part, and for this cart
        // exactly one block, class_2246.field_10375's default state.
        assertNull(DrawLog.item(RIGHT));
        assertNotNull(DrawLog.matrixOf(this.client.method_1561().minecartRenderer.body));
        assertEquals(List.of(class_2246.field_10375.method_9564()), DrawLog.blocks().stream().map(DrawLog.Block::state).toList());

        hold(class_1268.field_5808, "minecraft:chest_minecart");
        frames(3);
        assertNull(DrawLog.item(RIGHT));
        assertNotNull(DrawLog.matrixOf(this.client.method_1561().minecartRenderer.body));
        assertNotNull(DrawLog.matrixOf(this.client.method_31975().chestRenderer.lid));
        // At rest the lid part's field_3654 is 0.
        assertEquals(0.0f, this.client.method_31975().chestRenderer.lid.field_3654, 1.0e-6f);
        fallFrom(10.0);
        for (int i = 0; i < 8; i++) {
            // The 20 ms sleeps put wall-clock time between frames; within these 8 frames
            // field_3654 must drop below -0.3.
            Thread.sleep(20);
            frames(1);
        }
        assertTrue(this.client.method_31975().chestRenderer.lid.field_3654 < -0.3f,
            "lid " + this.client.method_31975().chestRenderer.lid.field_3654);
    }

    @Test
    void aMinecartHeldAgainInANewLevelIsDrawnFromACartOfThatLevel() throws ReflectiveOperationException {
        hold(class_1268.field_5808, "minecraft:minecart");
        frames(1);
        // joinLevel replaces field_1687, so the second hold draws in a different level from the
        // first.
        this.client.joinLevel();
        hold(class_1268.field_5808, "minecraft:minecart");
        frames(1);
        // CACHE is a private static map keyed by hand. Its entry's private minecart field must
        // belong to the new level, not to the level where the cart was first drawn.
        Field caches = MinecartInHandRenderer.class.getDeclaredField("CACHE");
        caches.setAccessible(true);
        Object cache = ((Map<?, ?>) caches.get(null)).get(class_1268.field_5808);
        Field cart = cache.getClass().getDeclaredField("minecart");
        cart.setAccessible(true);
        assertSame(this.client.field_1687, ((class_1297) cart.get(cache)).method_73183());
    }

    @Test
    void theFishingLineStartsAtTheDrawnRodTip() {
        // The stand-in's rod sprite ends in its pixel (14, 14), halfway through its depth.
        assertTheLineStartsAt(new Vector3f(15.0f / 16.0f, 15.0f / 16.0f, 0.5f));
    }

    @Test
    void theRodsLinePoseMovesTheLinesStartInTheItemsSpace() {
        // get(ROD, false) returns the profile the renderer reads, so these writes show on the next
        // frame; applyLoadedDefaultsOnly undoes them.
        FishingLineProxyTuning.Profile line = FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, false);
        line.offX = 0.25f;
        line.rotZ = 90.0f;
        line.scale = 2.0f;
        try {
            // The tip doubled, turned 90 degrees about Z, then moved 0.25 along X.
            assertTheLineStartsAt(new Vector3f(0.25f - 30.0f / 16.0f, 30.0f / 16.0f, 1.0f));
        } finally {
            PunchyTuningConfig.applyLoadedDefaultsOnly();
        }
    }

    /** Casts the held rod: the line starts where the drawn rod's item space has {@code point}. */
    private void assertTheLineStartsAt(Vector3f point) {
        hold(class_1268.field_5808, "minecraft:fishing_rod");
        frames(1);
        // Creating class_1536 with the player is what the cast consists of; the two frames after
        // it let a line be drawn.
        new class_1536(this.client.field_1724);
        frames(2);
        Vector3f tip = DrawLog.item(RIGHT).matrix().transformPosition(point);
        class_4184 camera = this.client.field_1773.method_19418();
        // The item matrix gives the point relative to the camera. Turning it by method_23767's
        // rotation and adding the eye from method_71156 puts it where DrawLog records the line's
        // world start.
        camera.method_23767().transform(tip);
        class_243 eye = camera.method_71156();
        class_243 start = DrawLog.lines().get(0).from();
        assertVector(new Vector3f((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350).add(tip),
            new Vector3f((float) start.field_1352, (float) start.field_1351, (float) start.field_1350), 1.0e-3f);
    }

    @Test
    void theFireOverlayIsDrawnOnlyWithTheModOffOrTheFireEffectsDisabled() {
        // method_20803(100) is applied to the player; with the mod and its fire effects on, no
        // overlay is drawn.
        this.client.field_1724.method_20803(100);
        frames(1);
        assertTrue(DrawLog.overlays().isEmpty());
        PunchyConfig.get().disableEnhancedFireArmEffects = true;
        try {
            frames(1);
            // Either switch alone gives two overlays, and each flag is restored before the next is
            // tried so that only one is off at a time.
            assertEquals(2, DrawLog.overlays().size());
        } finally {
            PunchyConfig.get().disableEnhancedFireArmEffects = false;
        }
        PunchyConfig.get().modEnabled = false;
        try {
            frames(1);
            assertEquals(2, DrawLog.overlays().size());
        } finally {
            PunchyConfig.get().modEnabled = true;
        }
    }

    @Test
    void theLeftHandHoldsTheRightHandsPoseMirrored() {
        hold(class_1268.field_5808, "minecraft:diamond_sword");
        hold(class_1268.field_5810, "minecraft:diamond_sword");
        frames(1);
        Vector3f right = centre(RIGHT);
        // Mirroring negates only X for the centre and only the Y angle, so the sword's Y 30 reads
        // as -30 in the left hand.
        assertVector(new Vector3f(-right.x, right.y, right.z), centre(LEFT), 1.0e-4f);
        assertVector(new Vector3f(0.0f, -30.0f, 0.0f), angles(LEFT), 0.01f);
    }

    @Test
    void anEmptyHandDrawsNoItem() {
        hold(class_1268.field_5810, "minecraft:diamond_sword");
        frames(1);
        // Only the off hand holds something, so RIGHT has no item record while LEFT has one.
        assertNull(DrawLog.item(RIGHT));
        assertNotNull(DrawLog.item(LEFT));
    }

    @Test
    void aMaceInTheOffHandTiltsThatHandOnly() {
        hold(class_1268.field_5808, "minecraft:diamond_sword");
        hold(class_1268.field_5810, "minecraft:mace");
        fallFrom(10.0);
        frames(10);
        assertTrue(angles(LEFT).x < -40.0f, "mace " + angles(LEFT));
        // The tilt follows the hand holding the mace: the left item turns below -40 about X while
        // the main hand keeps the sword's plain Y 30.
        assertVector(new Vector3f(0.0f, 30.0f, 0.0f), angles(RIGHT), 0.01f);
    }

    @Test
    void aClipThatDisablesTuningDropsTheHeldItemsPoseWhileItPlays() {
        Vector3f untuned = untunedCentre();
        hold(class_1268.field_5808, "minecraft:stone_sword");
        // The stone sword's attack, sword_bare, disables the tuning and leaves the arm unturned.
        attack();
        frames(2);
        // Two frames into the clip, the stone sword sits exactly at the stick's untuned centre
        // with no rotation.
        assertVector(untuned, centre(RIGHT), 1.0e-4f);
        assertVector(new Vector3f(), angles(RIGHT), 0.01f);
        // Fifteen more frames let the clip finish, and the sword kind's Y 30 returns.
        frames(15);
        assertVector(new Vector3f(0.0f, 30.0f, 0.0f), angles(RIGHT), 0.01f);
    }

    @Test
    void theArmsTunedPosesMoveTheDrawnArmFrameAfterFrame() {
        // field_3401 is the arm part whose drawn matrix is read; its translation at rest with a
        // stick is the baseline.
        class_630 arm = this.client.field_1773.field_4012.model.field_3401;
        hold(class_1268.field_5808, "minecraft:stick");
        frames(1);
        Vector3f rest = DrawLog.matrixOf(arm).getTranslation(new Vector3f());
        ArmToolTuning.getGlobal(false).offY = 0.1f;
        // The stick's own arm profile is looked up under EMPTY_HAND; its X 0.05 adds to the global
        // Y 0.1, giving rest + (0.05, 0.1, 0).
        ArmToolTuning.getSpecificProfile(class_2960.method_60654("stick"), PlayerArmModelLayer.ToolKind.EMPTY_HAND, false).offX = 0.05f;
        try {
            frames(2);
            assertVector(new Vector3f(rest).add(0.05f, 0.1f, 0.0f), DrawLog.matrixOf(arm).getTranslation(new Vector3f()), 1.0e-4f);
            // sword_idle sets the arm's explicit transform: the global pose moves that instead.
            hold(class_1268.field_5808, "minecraft:iron_sword");
            frames(3);
            // The iron sword gets no part of the stick's profile, so only the global 0.1 along Y
            // remains.
            assertVector(new Vector3f(rest).add(0.0f, 0.1f, 0.0f), DrawLog.matrixOf(arm).getTranslation(new Vector3f()), 1.0e-4f);
        } finally {
            PunchyTuningConfig.applyLoadedDefaultsOnly();
        }
    }

    @Test
    void theArmsTunedPoseLeavesItsItemWithAClipAsAtRest() {
        // radZ is stored in radians, hence the conversion of 15 degrees.
        ArmToolTuning.get(PlayerArmModelLayer.ToolKind.PICKAXE, false).radZ = (float) Math.toRadians(15.0);
        try {
            hold(class_1268.field_5808, "minecraft:iron_pickaxe");
            // fist_punch turns the arm about X alone; the arm's Z 15 comes back as the clip blends out.
            attack();
            for (int frame = 0; frame < 20; frame++) {
                frames(1);
                // angles reads the item's matrix, not the arm's: the item must show Z 0 on each of
                // the 20 frames while the arm's Z returns.
                assertEquals(0.0f, angles(RIGHT).z, 0.01f, "frame " + frame);
            }
        } finally {
            PunchyTuningConfig.applyLoadedDefaultsOnly();
        }
    }

    @Test
    void anEmptyOffHandsArmIsHiddenWhileAClipHidesIt() {
        class_630 left = this.client.field_1773.field_4012.model.field_27433;
        hold(class_1268.field_5808, "minecraft:stone_sword");
        attack();
        frames(2);
        // During the stone sword's clip, the empty left arm field_27433 is not drawn at all.
        assertNull(DrawLog.matrixOf(left));
        hold(class_1268.field_5810, "minecraft:stick");
        frames(1);
        // An item in the off hand brings the arm back while the clip still plays.
        assertNotNull(DrawLog.matrixOf(left));
        hold(class_1268.field_5810, null);
        frames(15);
        // After 15 more frames with the hand emptied again, the clip is over and the arm is drawn.
        assertNotNull(DrawLog.matrixOf(left));
    }
}
