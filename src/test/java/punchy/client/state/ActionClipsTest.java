/*
 * Checks which action clip plays by reading the right arm's drawn rotation after attack, use and
 * mining input. Each test first ticks a level-less client, then gets a fresh client with the test
 * pack. hold and aimAt set the hand and the target, attack and use hold a key for one tick, and
 * right runs ticks and returns the arm's angles through UseAndSwimClipsTest.drawn.
 * MiningActionTracker, AttackActionTracker and the loader's mod list are static, so the tests read
 * them directly, and the added mod is removed in a finally block. Expected angles are the clip
 * values named in the comments, each within 0.5 degrees.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_7923;
import net.minecraft.client.DrawLog;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import punchy.client.TestClient;
import punchy.client.gui.StartupCompatibilityWarnings;

/**
 * Punches, block interactions and mining as the attack and use keys and the client tick drive
 * them, seen in how the arms are drawn (test pack: action_clips.json, action_tuning.json).
 */
class ActionClipsTest {

    /**
     * HIT lies on the z = 2 plane, the face of AHEAD's block nearest the origin, at x 0.5 and at y
     * 1.62 within the block's span of 1 to 2.
     */
    private static final class_2338 AHEAD = new class_2338(0, 1, 2);
    private static final class_243 HIT = new class_243(0.5, 1.62, 2.0);

    private class_310 client;

    /** A tick without a level lets the state machines and trackers drop the last test's player. */
    @BeforeEach
    void start() {
        new class_310().method_1574();
        this.client = TestClient.start(TestClient.TEST_PACK);
    }

    private void hold(class_1268 hand, String id) {
        this.client.field_1724.method_6122(hand, new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id))));
    }

    /** Puts the block ahead and aims at its near face. */
    private void aimAt(String block) {
        this.client.field_1687.method_8501(AHEAD, class_7923.field_41175.method_63535(class_2960.method_60654(block)).method_9564());
        // field_1765 is set directly, so the following ticks treat that face as the target.
        this.client.field_1765 = new class_3965(HIT, class_2350.field_11043, AHEAD);
    }

    /** Presses the attack key for one tick, then lets it go. */
    private void attack() {
        this.client.field_1690.field_1886.method_23481(true);
        // One tick and one frame run while the key is down.
        right(1);
        this.client.field_1690.field_1886.method_23481(false);
    }

    private void use() {
        this.client.field_1690.field_1904.method_23481(true);
        right(1);
        this.client.field_1690.field_1904.method_23481(false);
    }

    /** Runs the ticks, each with a frame, and gives the right arm's last drawn rotation in degrees. */
    private Vector3f right(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.client.method_1574();
            this.client.method_1523(true);
        }
        // Only the last frame's rotation is returned; right(0) runs nothing and only reads it.
        return UseAndSwimClipsTest.drawn(this.client.field_1773.field_4012.model.field_3401);
    }

    @Test
    void attacksCycleTheComboAndACriticalHitPlaysTheCriticalClip() {
        hold(class_1268.field_5808, "minecraft:diamond_sword");
        // sword_swing_1..3 hold Z 20, 40, 60; the combo starts over after the third.
        attack();
        assertEquals(20.0f, right(5).z, 0.5f);
        attack();
        assertEquals(40.0f, right(5).z, 0.5f);
        attack();
        assertEquals(60.0f, right(5).z, 0.5f);
        attack();
        assertEquals(20.0f, right(5).z, 0.5f);
        // An entity hit while falling with the arm recharged: sword_critical, X -45.
        this.client.field_1724.method_5814(0.0, 10.0, 0.0);
        this.client.field_1724.method_24830(false);
        right(3);
        // The target becomes a new class_1297 in the level, so the next attack hits an entity
        // rather than a block.
        this.client.field_1765 = new class_3966(new class_1297(this.client.field_1687));
        attack();
        Vector3f critical = right(5);
        assertEquals(-45.0f, critical.x, 0.5f);
        // The critical clip replaces the swing: Z is back at 0 rather than the next combo step's
        // 40.
        assertEquals(0.0f, critical.z, 0.5f);
    }

    @Test
    void openingAChestPlaysTheInteractionClipAndClosingItTheCloseEntry() {
        aimAt("minecraft:chest");
        use();
        // Using the targeted chest opens a screen, field_1755.
        assertNotNull(this.client.field_1755);
        // chest_open: X -60.
        assertEquals(-60.0f, right(3).x, 0.5f);
        this.client.field_1774.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(this.client.field_1755);
        // chest_close: Z -30.
        Vector3f closed = right(5);
        assertEquals(-30.0f, closed.z, 0.5f);
        assertEquals(0.0f, closed.x, 0.5f);
    }

    @Test
    void miningPlaysStartThenLoopsWhileHeldThenEndsOnRelease() {
        hold(class_1268.field_5808, "minecraft:iron_pickaxe");
        aimAt("minecraft:stone");
        this.client.field_1690.field_1886.method_23481(true);
        // pickaxe_mine_start (X -10, 0.25 s), then pickaxe_mine_loop (X -50) for as long as it is held.
        assertEquals(-10.0f, right(2).x, 0.5f);
        // While the key is held, the tracker keeps the face, hit point and position of the
        // targeted block.
        assertEquals(class_2350.field_11043, MiningActionTracker.peekFace());
        assertEquals(HIT, MiningActionTracker.peekTarget().hitLocation());
        assertEquals(AHEAD, MiningActionTracker.peekPos());
        assertEquals(-50.0f, right(5).x, 0.5f);
        assertEquals(-50.0f, right(20).x, 0.5f);
        this.client.field_1690.field_1886.method_23481(false);
        // pickaxe_mine_end: X -30.
        assertEquals(-30.0f, right(4).x, 0.5f);
        // Releasing the key clears the tracked position.
        assertNull(MiningActionTracker.peekPos());
    }

    @Test
    void afterAReloadWithoutAPackTheFirstAttackShowsTheWarningOnce() throws ReflectiveOperationException {
        Field checked = StartupCompatibilityWarnings.class.getDeclaredField("checked");
        checked.setAccessible(true);
        // Setting the private static checked flag means the startup check does not run again, so
        // only the attack path can show the warning.
        checked.setBoolean(null, true);
        this.client.resourcePacks.clear();
        this.client.method_1521();
        right(1);
        // After the reload with no packs, no screen is open until something is attacked.
        assertNull(this.client.field_1755);
        attack();
        right(1);
        assertTrue(DrawLog.texts().stream().anyMatch(text -> text.text().equals("Animations missing")));
        // method_1507(null) clears any screen; the second attack must not bring the warning back,
        // so it shows once.
        this.client.method_1507(null);
        attack();
        right(1);
        assertNull(this.client.field_1755);
    }

    @Test
    void anAttackWhileAScreenIsOpenIsDroppedAndAnEmptyHandPunches() {
        hold(class_1268.field_5808, "minecraft:diamond_sword");
        aimAt("minecraft:chest");
        use();
        this.client.field_1765 = null;
        attack();
        // With a screen open the attack is dropped, so the arm stays unrotated.
        assertEquals(0.0f, right(2).length(), 0.5f);
        this.client.field_1774.press(GLFW.GLFW_KEY_ESCAPE);
        // Closing the screen does not replay the dropped attack.
        assertEquals(0.0f, right(3).length(), 0.5f);
        hold(class_1268.field_5808, "minecraft:air");
        attack();
        // fist_punch: X -20.
        assertEquals(-20.0f, right(3).x, 0.5f);
    }

    @Test
    void miningMudPunchesAndPlaysNoMiningClip() {
        hold(class_1268.field_5808, "minecraft:iron_pickaxe");
        aimAt("minecraft:mud");
        this.client.field_1690.field_1886.method_23481(true);
        // The pickaxe's punch (fist_punch, X -20), no mining start, and no loop while held.
        assertEquals(-20.0f, right(2).x, 0.5f);
        // The tracker flags the block as mud, which is why no mining start or loop follows.
        assertTrue(MiningActionTracker.isMiningMud());
        assertEquals(0.0f, right(20).x, 0.5f);
    }

    @Test
    void anAttackWithTheOffHandPlaysItsItemsClipOnTheLeftArm() {
        hold(class_1268.field_5810, "minecraft:diamond_sword");
        // recordAttack is called directly for the off hand, and no key is pressed.
        AttackActionTracker.recordAttack(class_1268.field_5810);
        right(3);
        Vector3f left = UseAndSwimClipsTest.drawn(this.client.field_1773.field_4012.model.field_27433);
        assertEquals(-20.0f, left.z, 0.5f);
        // right(0) reads the right arm without ticking; it stays unrotated while the left arm
        // plays Z -20.
        assertEquals(0.0f, right(0).length(), 0.5f);
    }

    @Test
    void betterCombatEntriesGiveTheComboOnlyWithThatModLoaded() {
        hold(class_1268.field_5808, "minecraft:diamond_sword");
        attack();
        assertEquals(20.0f, right(3).z, 0.5f);
        // addMod loads the mod folder from the test resources, so its entries take effect from the
        // next attack.
        Launcher.loader().addMod(Path.of("src/test/resources/mods/bettercombat"));
        try {
            // sword_heavy_1, Z -20: the combo is now the Better Combat entry's, from its start.
            attack();
            assertEquals(-20.0f, right(5).z, 0.5f);
        } finally {
            Launcher.loader().removeMod("bettercombat");
        }
        attack();
        // Once the mod is removed, the plain combo is back and Z is no longer negative.
        assertFalse(right(5).z < 0.0f);
    }
}
