/*
 * Drives the config menu as a player would, through a GameDriver holding an iron sword: each test
 * presses the menu key, clicks labels, types text and presses Escape. It then checks the screen
 * held in field_1755, the drawn right-arm rotation, and the JSON files written under
 * GameDriver.CONFIG. Saved files are shared on disk, so forget() clears them after every test.
 * Tests that change global state (a system property, the menu registry, FailureGuard's gaveUp
 * flag, a preference) restore it in finally blocks, so later tests start from the same defaults.
 * Effects that show in the drawn arm or in a screen hand-over are read only after step() has
 * advanced the game.
 */
package punchy.client.menu.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.client.DrawLog;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import punchy.client.config.LegacyConfigScreen;
import punchy.client.config.PunchyConfigScreen;
import punchy.client.menu.api.MenuProvider;
import punchy.client.menu.api.MenuRegistry;
import punchy.client.menu.core.ui.FailureGuard;
import punchy.config.PunchyConfig;

/** The config menu's jobs, through the screens as the game opens them (the menu key, clicks, typing). */
class MenuScreensTest {

    /**
     * JUnit makes a new instance for each test by default, so every test gets its own driver with
     * minecraft:iron_sword in hand.
     */
    private final GameDriver game = new GameDriver("minecraft:iron_sword");

    @AfterEach
    void forget() throws IOException {
        // Runs after every test, failed ones included, because the tests below write profiles,
        // config.json and menu_prefs.json under GameDriver.CONFIG and assert on their contents.
        GameDriver.forgetSaved();
    }

    @Test
    void theMenuKeyOpensTheMenuAndATabShowsItsPage() {
        game.pressMenuKey();
        assertInstanceOf(PunchyConfigScreen.class, game.client.field_1755);
        assertEquals("Punchy", game.client.field_1755.method_25440().getString());
        game.click("About");
        // Version 1.0.0 is the same value ModVersionsTest reads for the punchy mod id.
        assertTrue(game.shows("Version 1.0.0"));
        game.click("Settings");
        assertTrue(game.shows("Punchy animations"));
    }

    @Test
    void aMixSlotsClipChoiceIsPlayedAndKeptInTheProfile() throws IOException {
        game.pressMenuKey();
        game.click("Mix");
        assertTrue(game.shows("Sword (in hand)"));
        // Picks the heavy option for the sword slot. Escape closes the menu, and one step later
        // field_1755 is null.
        game.click("heavy");
        game.press(GLFW.GLFW_KEY_ESCAPE);
        game.step();
        assertNull(game.client.field_1755);
        // Eight ticks let the chosen idle clip reach its held pose before the arm is read.
        for (int tick = 0; tick < 8; tick++) {
            game.step();
        }
        // The heavy option's sword_idle holds the arm at Z -25 degrees; the pack's own swings it on X.
        assertEquals(-25.0, armDegrees().z, 0.5);
        // X near zero shows that the heavy clip replaced the pack's own idle, which would swing
        // the arm on X.
        assertEquals(0.0, armDegrees().x, 0.5);
        // The choice is stored in the active profile file, hand_poses.json, under the key
        // mix_pack_option.
        assertTrue(Files.readString(GameDriver.CONFIG.resolve("profiles/hand_poses.json")).contains("\"mix_pack_option\": \"heavy\""));
    }

    /** The right arm's drawn rotation, in degrees. */
    private Vector3f armDegrees() {
        // Takes the matrix last drawn for the right-arm part from DrawLog and extracts its XYZ
        // Euler angles, which come out in radians.
        Vector3f rotation = DrawLog.matrixOf(game.client.field_1773.field_4012.model.field_3401).getEulerAnglesXYZ(new Vector3f());
        // Multiplying by toDegrees(1.0), about 57.2958, converts every component in place; for
        // example, -0.4363 rad becomes -25.0 degrees.
        return rotation.mul((float) Math.toDegrees(1.0));
    }

    @Test
    void aProfileSavedUnderANewNameKeepsTheMixChoice() throws IOException {
        game.pressMenuKey();
        game.click("Mix");
        game.click("heavy");
        game.click("Hand editor");
        game.click("Open the hand editor");
        game.click("Save profile");
        // Clicking the current profile name focuses its text field, so the typed text is appended
        // and the name becomes hand_poses_mine.
        game.click("hand_poses");
        game.type("_mine");
        game.click("Save");
        // Two Escapes back out of the editor screen and then out of the menu.
        game.press(GLFW.GLFW_KEY_ESCAPE);
        game.press(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(Files.readString(GameDriver.CONFIG.resolve("profiles/hand_poses_mine.json")).contains("\"mix_pack_option\": \"heavy\""));
        // A resource reload reads the tuning again, with the profile now in use.
        game.client.method_1521();
        for (int tick = 0; tick < 8; tick++) {
            game.step();
        }
        // Z is still -25 after the reload, so the new profile both carries the mix choice and is
        // the one in use.
        assertEquals(-25.0, armDegrees().z, 0.5);
    }

    @Test
    void leavingTheShowcaseGivesTheHeldItemsIdleBack() {
        game.pressMenuKey();
        // The showcase plays its own clips on the arm. After Escape, the held sword's idle has to
        // take the arm back.
        game.click("Showcase");
        game.step();
        game.press(GLFW.GLFW_KEY_ESCAPE);
        // Starts at 0, so only a negative X swing lowers it. Tracking the minimum over 20 ticks
        // catches the idle's lowest point instead of one sampled moment.
        float lowest = 0;
        for (int tick = 0; tick < 20; tick++) {
            game.step();
            lowest = Math.min(lowest, armDegrees().x);
        }
        // The sword's idle swings the arm to X -40 degrees.
        assertEquals(-40.0, lowest, 0.5);
    }

    @Test
    void aMixClipWithoutANameIsNotListed() {
        game.pressMenuKey();
        game.click("Showcase");
        // Three frames of the page: as many failures would hand over to the legacy screen.
        for (int frame = 0; frame < 3; frame++) {
            game.step();
        }
        // Still a PunchyConfigScreen after three frames, so drawing the showcase did not fail
        // often enough to hand over.
        assertInstanceOf(PunchyConfigScreen.class, game.client.field_1755);
        // Sway must appear on neither the showcase page nor the Mix page, while the named
        // sword_idle clip is listed.
        assertFalse(game.shows("Sway"));
        game.click("Mix");
        assertTrue(game.shows("Idle: sword_idle"));
        assertFalse(game.shows("Sway"));
    }

    @Test
    void theBlacklistStoresAnItem() throws IOException {
        game.pressMenuKey();
        game.click("Item blacklist");
        game.click("Search items");
        // The search matches words of the item's display name, and clicking the result stores the
        // item's id.
        game.type("iron sword");
        game.click("Iron Sword (Minecraft)");
        // itemBlacklist holds ids as plain strings: exactly one after one click.
        assertEquals(List.of("minecraft:iron_sword"), PunchyConfig.get().itemBlacklist);
        // The driver's player holds an iron sword in hand class_1268.field_5808, so
        // isHandBlacklisted now reports that hand as blocked.
        assertTrue(PunchyConfig.isHandBlacklisted(game.client.field_1724, class_1268.field_5808));
        assertTrue(Files.readString(GameDriver.CONFIG.resolve("config.json")).contains("minecraft:iron_sword"));
        assertTrue(game.shows("Blocked: 1"));
    }

    @Test
    void preferencesPersistInMenuPrefsJson() throws IOException {
        game.pressMenuKey();
        game.click("Preferences");
        // method_1493 is true while the menu is open with default preferences, and false right
        // after the toggle below.
        assertTrue(game.client.method_1493());
        game.click("Pause while open");
        try {
            assertFalse(game.client.method_1493());
            assertTrue(Files.readString(GameDriver.CONFIG.resolve("menu_prefs.json")).contains("\"pauseWhileOpen\": false"));
        } finally {
            // Toggles the preference back even when an assertion fails, so it does not stay off
            // for later tests.
            game.click("Pause while open");
        }
    }

    @Test
    void theClassicMenuAskedForIsTheLegacyScreenOfToggleRows() {
        // The property is set only around the key press, and cleared in finally because system
        // properties outlive the test.
        System.setProperty("punchy.menu", "Classic");
        try {
            game.pressMenuKey();
            game.step();
        } finally {
            System.clearProperty("punchy.menu");
        }
        assertInstanceOf(LegacyConfigScreen.class, game.client.field_1755);
        // One click on the row flips the flag. The mod was enabled, so it is now disabled.
        game.click("Punchy animations");
        assertFalse(PunchyConfig.isModEnabled());
        // Done closes the legacy screen without a step.
        game.click("Done");
        assertNull(game.client.field_1755);
    }

    @Test
    void threeFailuresInARowHandOverToTheLegacyScreen() throws ReflectiveOperationException {
        // Registers an addon tab whose page throws on every draw, so each frame of it counts as a
        // failure.
        MenuRegistry.global().register(provider(List.of(new MenuProvider.Tab("broken", "Broken", (ui, x, y, w, h) -> {
            throw new IllegalStateException("a broken page");
        }))));
        try {
            game.pressMenuKey();
            // Each frame of the broken page fails; the third hands over on the next tick.
            game.click("Broken");
            game.step();
            game.step();
            assertInstanceOf(PunchyConfigScreen.class, game.client.field_1755);
            game.step();
            // The third failure swaps in the LegacyConfigScreen on the next step.
            assertInstanceOf(LegacyConfigScreen.class, game.client.field_1755);
            game.click("Done");
            // Reopening the menu still gives the legacy screen: once FailureGuard has given up,
            // every later opening stays classic.
            game.pressMenuKey();
            game.step();
            assertInstanceOf(LegacyConfigScreen.class, game.client.field_1755);
        } finally {
            // Re-registers the broken_addon id with an empty tab list, for the tests that follow.
            MenuRegistry.global().register(provider(List.of()));
            // gaveUp is a static field (set is called with a null target). Left true, it would
            // make every later test open the legacy screen, so it is reset through reflection.
            Field gaveUp = FailureGuard.class.getDeclaredField("gaveUp");
            gaveUp.setAccessible(true);
            gaveUp.set(null, false);
        }
    }

    /** A provider of another mod's tabs. */
    private static MenuProvider provider(List<MenuProvider.Tab> tabs) {
        // The id is fixed, so both registrations in the hand-over test use the same provider id.
        return new MenuProvider() {
            @Override
            public String id() {
                return "broken_addon";
            }

            @Override
            public List<Tab> tabs() {
                return tabs;
            }
        };
    }
}
