/*
 * Runs clips end to end through a real client. Each step ticks the client and renders a frame,
 * then reads the right arm's last drawn rotation from DrawLog. The tests change the held item,
 * sprint state, motion or the config blacklist, or play a clip by hand. They compare the arm
 * angles with the test pack's keyframes. The static helpers take the client as an argument, so
 * they work without a test instance.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1113;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.client.DrawLog;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.TestClient;
import punchy.config.PunchyConfig;

/** Clips played through the game's tick, reload and hand render: the held item's idle, sounds. */
class IdleClipTest {

    /**
     * Built fresh for every test by start.
     */
    private class_310 client;

    /** A client with the test pack loaded and an iron sword (tuned with an idle) at hand. */
    @BeforeEach
    void start() {
        this.client = startWithTestPack();
        // Every test starts with the sword held, so its idle is already playing.
        hold("minecraft:iron_sword");
    }

    /** A new client in a level with the test pack loaded, both handlers at rest. */
    static class_310 startWithTestPack() {
        return TestClient.start(TestClient.TEST_PACK);
    }

    private void hold(String id) {
        hold(this.client, id);
    }

    static void hold(class_310 client, String id) {
        // A null id gives the empty stack field_8037; the blend-back test uses this to put the
        // item away.
        client.field_1724.method_6122(class_1268.field_5808,
            id == null ? class_1799.field_8037 : new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id))));
    }

    private Vector3f armAfter(int ticks) {
        return armAfter(this.client, ticks);
    }

    /** Runs the ticks, each with a frame, and gives the right arm's last drawn rotation in degrees. */
    static Vector3f armAfter(class_310 client, int ticks) {
        // Each iteration is one tick followed by one frame render, so the arm is drawn once per
        // tick.
        for (int i = 0; i < ticks; i++) {
            client.method_1574();
            client.method_1523(true);
        }
        // Only the last drawn matrix counts. JOML returns the Euler angles in radians, and they
        // are converted to degrees below.
        Vector3f angles = DrawLog.matrixOf(client.field_1773.field_4012.model.field_3401).getEulerAnglesXYZ(new Vector3f());
        return new Vector3f((float) Math.toDegrees(angles.x), (float) Math.toDegrees(angles.y), (float) Math.toDegrees(angles.z));
    }

    @Test
    void heldItemPlaysItsIdleAndTheArmFollowsTheKeyframes() {
        // sword_idle: X rotation 0 at 0 s, -40 at 0.5 s, 0 at 1 s, looping; a tick is 0.05 s.
        assertEquals(-40.0f, armAfter(10).x, 0.5f);
        // Trace at 0.05 s a tick: 10 ticks reach 0.5 s at -40. 5 more reach 0.75 s, halfway back,
        // so -20. Then 1.0 s is 0. Then 1.25 s wraps to 0.25 s, so -20 again.
        assertEquals(-20.0f, armAfter(5).x, 0.5f);
        assertEquals(0.0f, armAfter(5).x, 0.5f);
        assertEquals(-20.0f, armAfter(5).x, 0.5f);
    }

    @Test
    void sprintingPicksTheMatchingVariation() {
        // The plain idle is confirmed first, so the sprint variation has to replace a clip that is
        // already running.
        assertEquals(-40.0f, armAfter(10).x, 0.5f);
        this.client.field_1724.method_5728(true);
        // With sprinting set and motion of 0.28 along +Z, after 15 ticks the idle's X swing is
        // gone.
        this.client.field_1724.method_18799(new class_243(0.0, 0.0, 0.28));
        // sword_idle_sprint: Z rotation 30 at 0 s, 50 at 0.25 s.
        Vector3f sprint = armAfter(15);
        assertEquals(0.0f, sprint.x, 0.5f);
        // Any Z between the sprint clip's keys of 30 and 50 passes; no single angle is required.
        assertTrue(sprint.z >= 30.0f && sprint.z <= 50.0f, "sprint pose " + sprint);
    }

    @Test
    void movingToThePlayersLeftPicksTheLeftVariation() {
        // Looking along +Z, the player's left is +X. sword_raise: Z rotation 30.
        this.client.field_1724.method_18799(new class_243(0.1, 0.0, 0.0));
        // Motion of 0.1 along +X counts as leftward. After 15 ticks the arm should hold
        // sword_raise's pose: X 0, Z 30.
        Vector3f left = armAfter(15);
        assertEquals(0.0f, left.x, 0.5f);
        assertEquals(30.0f, left.z, 0.5f);
    }

    @Test
    void puttingTheItemAwayBlendsTheArmBackToRest() {
        assertEquals(-40.0f, armAfter(10).x, 0.5f);
        // Emptying the hand starts the blend back to rest.
        hold(null);
        float blending = armAfter(2).x;
        // Two ticks in, the arm lies between -40 and rest. Twenty more ticks later every angle is
        // within 0.01 of zero.
        assertTrue(blending < -1.0f && blending > -40.0f, "mid blend " + blending);
        assertEquals(0.0f, armAfter(20).length(), 0.01f);
    }

    @Test
    void aBlacklistedHandGetsNoIdle() {
        // itemBlacklist is shared config, so the finally removes the entry even when the assertion
        // fails, leaving later tests unaffected.
        PunchyConfig.get().itemBlacklist.add("minecraft:iron_sword");
        try {
            // A zero-length angle vector means the arm stays at rest through all 10 ticks.
            assertEquals(0.0f, armAfter(10).length(), 0.01f);
        } finally {
            PunchyConfig.get().itemBlacklist.remove("minecraft:iron_sword");
        }
    }

    @Test
    void anActionClipPlaysItsSoundsWhenItsTimelinePassesThem() {
        // The clip is started directly on the shared handler, not through an attack.
        PunchyAnimationManager.POSE_HANDLER.play(PunchyAnimationManager.resolveCustomClip("sword_swing"), 1.0f, true);
        armAfter(3);
        // After 3 ticks (0.15 s) no sound has played. After 5 (0.25 s) exactly the sweep has, so
        // its key lies after 0.15 s and no later than 0.25 s.
        assertTrue(this.client.method_1483().played().isEmpty());
        armAfter(2);
        // Sounds are compared by the id that method_4775 gives; the list must hold that one id and
        // nothing more.
        assertEquals(List.of(class_2960.method_60654("entity.player.attack.sweep")),
            this.client.method_1483().played().stream().map(class_1113::method_4775).toList());
    }
}
