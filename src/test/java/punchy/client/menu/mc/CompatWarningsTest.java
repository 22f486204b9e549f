package punchy.client.menu.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.config.PunchyConfigScreen;
import punchy.client.gui.CompatibilityWarningScreen;
import punchy.client.gui.MissingAnimationPackWarnings;
import punchy.client.gui.StartupCompatibilityWarnings;
import punchy.client.menu.core.ui.FailureGuard;

/** The compatibility notices and warnings as the client tick shows them, with conflicting mods loaded or the pack missing. */
class CompatWarningsTest {

    /**
     * A test pack that supplies first-person animations, used where the pack is available but not
     * selected.
     */
    private static final Path PUNCHY_PACK = Path.of("src/test/resources/punchy_pack");

    private final GameDriver game = new GameDriver("minecraft:iron_sword");

    @BeforeEach
    void checkAgain() throws ReflectiveOperationException {
        // The startup check runs once per game, so it is marked as not done to let each test see
        // it run again.
        setStatic(StartupCompatibilityWarnings.class, "checked", false);
    }

    @AfterEach
    void settle() throws ReflectiveOperationException, IOException {
        Launcher.loader().removeMod("holdmyitems");
        Launcher.loader().removeMod("locomotion");
        setStatic(FailureGuard.class, "gaveUp", false);
        // Marked as done here so notices do not appear in the tests that run afterwards.
        setStatic(StartupCompatibilityWarnings.class, "checked", true);
        GameDriver.forgetSaved();
    }

    private static void setStatic(Class<?> owner, String name, boolean value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    private static void load(String mod) {
        Launcher.loader().addMod(Path.of("src/test/resources/mods", mod));
    }

    /** Only the packs given are selected, and the resources reloaded. */
    private void selectOnly(Path... packs) {
        game.client.resourcePacks.clear();
        game.client.resourcePacks.addAll(List.of(packs));
        // Reloads the resources so the selection takes effect before the next tick.
        game.client.method_1521();
    }

    @Test
    void aConflictingModsNoticeShowsOnceAPlayerIsInALevel() {
        load("holdmyitems");
        game.step();
        assertInstanceOf(NoticeScreen.class, game.client.field_1755);
        assertTrue(game.shows("Compatibility warning"));
        assertTrue(game.shows("Hold My Items is loaded."));
        game.click("OK");
        assertNull(game.client.field_1755);
        // A second tick must not show the notice again once it was dismissed.
        game.step();
        assertNull(game.client.field_1755);
    }

    @Test
    void theMissingPackCardsActionSelectsThePackAndSavesTheOptions() throws IOException {
        selectOnly();
        // The pack is made available but left unselected, which is the case where the card offers
        // to turn it on.
        game.client.method_1520().add(PUNCHY_PACK);
        game.step();
        assertTrue(game.shows("No resource pack gives Punchy"));
        game.click("Turn on the pack");
        // The action selects only this pack and writes the options file with exactly that list, so
        // the choice persists.
        assertEquals(List.of("file/punchy_pack"), List.copyOf(game.client.method_1520().method_29210()));
        assertEquals("resourcePacks:[\"file/punchy_pack\"]\n",
            Files.readString(FabricLoader.getInstance().getGameDir().resolve("options.txt")));
        assertTrue(PunchyAnimationLoader.hasFirstPersonAnimations());
        assertNull(game.client.field_1755);
    }

    @Test
    void theLegacyScreenListsBothConflictingModsWhenTheCardsGaveUp() {
        load("holdmyitems");
        load("locomotion");
        // With the cards given up, the warnings fall back to the legacy screen, which shows one
        // mod per page.
        FailureGuard.giveUp();
        game.step();
        assertInstanceOf(CompatibilityWarningScreen.class, game.client.field_1755);
        assertTrue(game.shows("Hold My Items is loaded."));
        game.click("OK");
        assertTrue(game.shows("Locomotion is loaded."));
        game.click("OK");
        assertNull(game.client.field_1755);
    }

    @Test
    void theMissingPackWarningAfterAFirstPersonActionShowsAsTheCard() throws ReflectiveOperationException {
        // The startup check is marked done so only the warning after a first-person action is
        // tested.
        setStatic(StartupCompatibilityWarnings.class, "checked", true);
        selectOnly();
        game.step();
        assertNull(game.client.field_1755);
        MissingAnimationPackWarnings.recordAction();
        game.step();
        assertInstanceOf(NoticeScreen.class, game.client.field_1755);
        assertTrue(game.shows("Animations missing"));
    }

    @Test
    void nothingShowsWhileAScreenIsOpen() {
        load("holdmyitems");
        // The menu key opens the config screen; the notice waits until that screen is closed and
        // the next tick runs.
        game.pressMenuKey();
        assertInstanceOf(PunchyConfigScreen.class, game.client.field_1755);
        game.press(GLFW.GLFW_KEY_ESCAPE);
        game.step();
        assertInstanceOf(NoticeScreen.class, game.client.field_1755);
    }

    @Test
    void withoutConflictsOrMissingClipsNoCardShowsAndTheCheckIsSettled() {
        game.step();
        assertNull(game.client.field_1755);
        load("holdmyitems");
        // The check settled on the first tick, so a mod loaded afterwards raises no notice.
        game.step();
        assertNull(game.client.field_1755);
    }

    @Test
    void theCardOffersNoActionWhenThePackIsOnOrNotThere() throws IOException {
        Path emptyPack = Files.createTempDirectory("punchy_empty");
        // A selected pack with no animations still counts as missing, but it offers no action
        // because a pack is already on.
        selectOnly(emptyPack);
        game.step();
        assertTrue(game.shows("No resource pack gives Punchy"));
        assertFalse(game.shows("Turn on the pack"));
        selectOnly();
        // turnOn returns null when the pack is not available and non-null once it is.
        assertNull(CompatNoticeBoot.turnOn(game.client));
        game.client.method_1520().add(PUNCHY_PACK);
        assertNotNull(CompatNoticeBoot.turnOn(game.client));
        // The temporary pack is deleted at the end so it does not pile up between runs.
        Files.delete(emptyPack);
    }
}
