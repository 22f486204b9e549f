/*
 * Runs the use, swim, fall, equip and walk-on-water clips through the real client loop and judges
 * them only by the arm rotations the hand renderer last drew. Each test sets held items, key
 * states or water blocks, then alternates ticks and frames and reads Euler angles back from
 * DrawLog. The animation handlers are statics on PunchyAnimationManager and outlast a test, so
 * setup clears them before a fresh client starts. Expected angles are clip keyframes at 20 ticks a
 * second: 10 ticks is 0.5 s, 4 ticks 0.2 s.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.client.DrawLog;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.TestClient;
import punchy.client.animation.PunchyAnimationManager;

/**
 * Bow, crossbow, shield, swimming, equip and walk-on-water clips as the client tick drives their
 * state machines, seen in how the hand render draws the arms (test pack: use_clips.json,
 * use_tuning.json; equip_pack: equip_clips.json).
 */
class UseAndSwimClipsTest {

    private class_310 client;
    private class_746 player;

    /** A tick without a level lets every state machine drop the last test's player. */
    @BeforeEach
    void start() {
        new class_310().method_1574();
        // The swim handler is a static field shared by every test, so it is reset as well before
        // the next client starts.
        PunchyAnimationManager.SWIM_HANDLER.resetImmediate();
        this.client = TestClient.start(TestClient.TEST_PACK);
        this.player = this.client.field_1724;
    }

    private void hold(class_1268 hand, String id) {
        // Looks the item up in the registry by id and puts a fresh one-item stack in the hand,
        // replacing what it held.
        this.player.method_6122(hand, new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id))));
    }

    private void use(boolean down) {
        // The key stays down or up until the next call, so a use keeps running across every tick
        // in between.
        this.client.field_1690.field_1904.method_23481(down);
    }

    /** The weapon in the main hand, arrows in the off hand, and the use key pressed. */
    private void useWithArrows(String weapon) {
        hold(class_1268.field_5808, weapon);
        // Arrows give the bow and crossbow something to shoot; without them vanilla starts no draw
        // outside creative.
        hold(class_1268.field_5810, "minecraft:arrow");
        use(true);
    }

    /** A shield-block sound that far from the player. */
    private void blockedHit(double distance) {
        // The sound sits that many blocks along X from the player: 5 blocks leaves the shield pose
        // alone, 1 block kicks it.
        this.client.method_1483().method_4873(new class_1109(class_3414.method_47908(class_2960.method_60654("item.shield.block")),
            1.0f, 1.0f, this.player.method_23317() + distance, this.player.method_23318(), this.player.method_23321()));
    }

    /** Water in the player's column from one height to another. */
    private void water(int bottom, int top) {
        // A 4 by 4 block square, -2 to 1 on X and Z, around the origin; the walk-on-water test
        // leaves it by moving to (10, 0, 10).
        for (int x = -2; x <= 1; x++) {
            for (int z = -2; z <= 1; z++) {
                for (int y = bottom; y <= top; y++) {
                    this.client.field_1687.method_8501(new class_2338(x, y, z),
                        class_7923.field_41175.method_63535(class_2960.method_60654("water")).method_9564());
                }
            }
        }
    }

    private void swimForward() {
        water(-16, 3);
        this.player.method_24830(false);
        // Holds the forward key; standingStillInWaterEndsTheStroke releases it to stop the stroke.
        this.client.field_1690.field_1894.method_23481(true);
    }

    /** Runs the ticks, each with a frame, and gives the right arm's last drawn rotation in degrees. */
    private Vector3f right(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The tick advances the state machines; the frame is what logs the arm's matrix, so
            // the angles read are those of the last frame.
            this.client.method_1574();
            this.client.method_1523(true);
        }
        return drawn(this.client.field_1773.field_4012.model.field_3401);
    }

    private Vector3f left(int ticks) {
        right(ticks);
        return drawn(this.client.field_1773.field_4012.model.field_27433);
    }

    static Vector3f drawn(class_630 arm) {
        // Decomposed in XYZ order and converted axis by axis from radians; for a one-axis keyframe
        // this gives the key back, e.g. -80 on X for the drawn bow.
        Vector3f angles = DrawLog.matrixOf(arm).getEulerAnglesXYZ(new Vector3f());
        return new Vector3f((float) Math.toDegrees(angles.x), (float) Math.toDegrees(angles.y), (float) Math.toDegrees(angles.z));
    }

    @Test
    void aDrawnBowHoldsTheDrawAndLettingGoPlaysTheShot() {
        useWithArrows("minecraft:bow");
        // bow_draw: X 0 to -80 over 0.5 s, then held.
        assertEquals(-80.0f, right(10).x, 0.5f);
        assertEquals(-80.0f, right(10).x, 0.5f);
        use(false);
        // bow_shot: Z 20 to 40 over 0.25 s, back to 0 at 0.5 s.
        Vector3f shot = right(5);
        // X back at 0 shows the draw no longer applies; 5 ticks is 0.25 s, the shot's Z peak.
        assertEquals(0.0f, shot.x, 0.5f);
        assertEquals(40.0f, shot.z, 0.5f);
        // At 0.75 s the shot is over and all three angles are 0, which the vector's length checks
        // in one call.
        assertEquals(0.0f, right(10).length(), 0.01f);
    }

    @Test
    void aCrossbowChargesThenShootsWhenUsedLoaded() {
        useWithArrows("minecraft:crossbow");
        // crossbow_charge: Y 0 to -40 at 0.5 s, looping.
        assertEquals(-40.0f, right(10).y, 0.5f);
        // 20 more ticks bring the use to 30, past the 25 ticks a crossbow without Quick Charge
        // takes to load, so the release below leaves it loaded.
        right(20);
        use(false);
        right(1);
        // Used again while loaded, the crossbow fires instead of charging; 4 ticks reaches the
        // clip's 0.2 s key.
        use(true);
        // crossbow_shot: X -50 to -70 at 0.2 s.
        Vector3f shot = right(4);
        assertEquals(-70.0f, shot.x, 0.5f);
        assertEquals(0.0f, shot.y, 0.5f);
    }

    @Test
    void aRaisedShieldHoldsTheBlockPoseAndANearBlockedHitKicksIt() {
        hold(class_1268.field_5810, "minecraft:shield");
        use(true);
        // shield_block: the off hand's left arm to X -45, held.
        assertEquals(-45.0f, left(10).x, 0.5f);
        blockedHit(5.0);
        assertEquals(-45.0f, left(1).x, 0.5f);
        blockedHit(1.0);
        float kicked = left(1).x;
        assertTrue(kicked > -40.0f, "kicked arm " + kicked);
        // One tick later the arm has moved back down toward -45.
        assertTrue(left(1).x < kicked, "the kick dies away");
        assertEquals(-45.0f, left(10).x, 0.5f);
        // The right arm, holding nothing raised, draws at rest.
        assertEquals(0.0f, drawn(this.client.field_1773.field_4012.model.field_3401).length(), 0.01f);
    }

    @Test
    void swimmingForwardPlaysTheStrokeOnBothArms() {
        swimForward();
        // swiming: right arm Z to 60, left arm Z to -60 at 0.5 s.
        Vector3f right = right(10);
        Vector3f left = drawn(this.client.field_1773.field_4012.model.field_27433);
        assertEquals(60.0f, right.z, 0.5f);
        assertEquals(-60.0f, left.z, 0.5f);
    }

    @Test
    void fallingTowardDeepWaterRaisesTheArmsUntilTheSplash() {
        // Water 20 to 30 blocks below, so the player falls a long way through air first.
        water(-30, -20);
        this.player.method_24830(false);
        // Falling counts from 1.5 blocks down; falling_in_water holds both arms at X -150.
        assertEquals(0.0f, right(5).length(), 0.01f);
        assertEquals(-150.0f, right(13).x, 0.5f);
        // In the water the pose blends out.
        right(10);
        assertTrue(this.player.method_5799());
        assertEquals(0.0f, right(5).length(), 0.01f);
    }

    @Test
    void aBowLetGoBeforeItDrawsPlaysNoShot() {
        useWithArrows("minecraft:bow");
        right(1);
        use(false);
        // One tick of draw is below the shot's minimum power: the draw only blends out.
        assertEquals(0.0f, right(3).z, 0.01f);
        assertEquals(0.0f, right(10).length(), 0.01f);
    }

    @Test
    void drawingWithTheOtherHandMovesTheDrawToItsArm() {
        hold(class_1268.field_5808, "minecraft:bow");
        hold(class_1268.field_5810, "minecraft:bow");
        // This flag lets both bows draw although no arrows are held anywhere.
        this.player.method_31549().field_7477 = true;
        use(true);
        assertEquals(-80.0f, right(10).x, 0.5f);
        // Ends the main-hand use and starts one with the off hand directly on the player, the key
        // still held.
        this.player.method_6021();
        this.player.method_6019(class_1268.field_5810);
        Vector3f left = left(10);
        assertEquals(-80.0f, left.x, 0.5f);
        assertEquals(0.0f, drawn(this.client.field_1773.field_4012.model.field_3401).length(), 0.01f);
    }

    @Test
    void aCrossbowLetGoBeforeItLoadsIsCancelledAndStaysEmpty() {
        useWithArrows("minecraft:crossbow");
        // 10 ticks is under the 25 a crossbow needs to load, so this release cancels the charge.
        right(10);
        use(false);
        assertEquals(0.0f, right(10).length(), 0.01f);
        // Used again it charges rather than shoots.
        use(true);
        Vector3f again = right(10);
        // X 0 and Y -40 are the charge pose, not the shot's X -70.
        assertEquals(0.0f, again.x, 0.5f);
        assertEquals(-40.0f, again.y, 0.5f);
    }

    @Test
    void onlyTheArmRaisingTheShieldIsKicked() {
        hold(class_1268.field_5808, "minecraft:shield");
        blockedHit(1.0);
        assertEquals(0.0f, right(1).length(), 0.01f);
        use(true);
        assertEquals(-45.0f, right(10).x, 0.5f);
        blockedHit(1.0);
        assertTrue(right(1).x > -40.0f);
        assertEquals(0.0f, drawn(this.client.field_1773.field_4012.model.field_27433).length(), 0.01f);
    }

    @Test
    void aOneHandedActionLeavesTheOtherArmToSwim() {
        swimForward();
        useWithArrows("minecraft:bow");
        Vector3f right = right(10);
        Vector3f left = drawn(this.client.field_1773.field_4012.model.field_27433);
        // The bow takes the right arm whole, draw on X and the stroke's Z gone, while the left arm
        // keeps its -60.
        assertEquals(-80.0f, right.x, 0.5f);
        assertEquals(0.0f, right.z, 0.5f);
        assertEquals(-60.0f, left.z, 0.5f);
    }

    @Test
    void standingStillInWaterEndsTheStroke() {
        swimForward();
        assertEquals(60.0f, right(10).z, 0.5f);
        this.client.field_1690.field_1894.method_23481(false);
        assertEquals(0.0f, right(10).length(), 0.01f);
    }

    @Test
    void aFallTowardShallowDropsPlaysNoFallingPose() {
        water(-6, -4);
        this.player.method_24830(false);
        for (int i = 0; i < 10; i++) {
            assertEquals(0.0f, right(1).length(), 0.01f);
        }
        assertTrue(this.player.method_5799());
    }

    /** The equip pack alone, so that no other clip holds the action handler. */
    private void startWithEquipPack() {
        this.client = TestClient.start("src/test/resources/equip_pack");
        this.player = this.client.field_1724;
    }

    @Test
    void emptyingTheHandPlaysHandOutAndTakingUpAnItemHandIn() {
        startWithEquipPack();
        hold(class_1268.field_5808, "minecraft:iron_sword");
        // A second holding the sword lets any equip clip finish before the hand is emptied.
        right(20);
        // The empty stack empties the hand and starts hand_out; taking the sword up again starts
        // hand_in.
        this.player.method_6122(class_1268.field_5808, class_1799.field_8037);
        // hand_out: Z -70; hand_in: X -70.
        assertEquals(-70.0f, right(4).z, 0.5f);
        hold(class_1268.field_5808, "minecraft:iron_sword");
        assertEquals(-70.0f, right(4).x, 0.5f);
    }

    @Test
    void standingInWaterWithTheEyesAbovePlaysWalkOnWater() {
        startWithEquipPack();
        water(0, 0);
        // walk_on_water: the right arm Y 30, the left -30, looping.
        assertEquals(30.0f, right(4).y, 0.5f);
        assertEquals(-30.0f, drawn(this.client.field_1773.field_4012.model.field_27433).y, 0.5f);
        // Out of the water it ends, after a short gap and its loop.
        this.player.method_5814(10.0, 0.0, 10.0);
        // 40 ticks, 2 s, covers the gap and the last loop.
        assertEquals(0.0f, right(40).length(), 0.01f);
    }

    @Test
    void eachStartedUseCountsOnceWithItsHand() {
        hold(class_1268.field_5810, "minecraft:shield");
        long before = UseActionTracker.peekEpoch();
        use(true);
        // Held for 3 ticks; release and press then follow with no tick between, so the next tick
        // sees the key still down and the running use goes on.
        right(3);
        use(false);
        use(true);
        right(1);
        // One started use raises the epoch once, and both the trigger and the last hand record the
        // off hand that holds the shield.
        assertEquals(before + 1, UseActionTracker.peekEpoch());
        assertEquals(class_1268.field_5810, UseActionTracker.peekTrigger().hand());
        assertEquals(class_1268.field_5810, UseActionTracker.peekLastHand());
    }
}
