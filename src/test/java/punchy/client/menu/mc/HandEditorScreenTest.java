/*
 * Drives the hand editor through the real menu and checks it through the transform the hand render
 * records for the held item. Changing Offset X moves the item's drawn centre by the same amount,
 * Cancel puts back the pose the editor opened with, and saving a profile writes it to disk and
 * makes it the active one. The editor's pose stays on the held item while the editor is open, even
 * with the mod off, and leaves once the editor is done. Saved config and profiles are removed
 * after the test.
 */
package punchy.client.menu.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;

import net.minecraft.class_811;
import net.minecraft.client.DrawLog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.client.config.PunchyConfigScreen;
import punchy.client.tuning.TuningWorkbenchScreen;
import punchy.config.PunchyConfig;

/** The hand editor as the menu opens it, seen in how the hand render draws the held item. */
class HandEditorScreenTest {

    private final GameDriver game = new GameDriver("minecraft:iron_sword");

    @AfterEach
    void forget() throws IOException {
        GameDriver.forgetSaved();
    }

    /** Where the held item's centre is drawn, across the view. */
    private static float drawnX() {
        // Takes the centre (0.5, 0.5, 0.5) through the matrix recorded for the item draw under
        // field_4320 and returns its x.
        return DrawLog.item(class_811.field_4320).matrix().transformPosition(0.5F, 0.5F, 0.5F, new org.joml.Vector3f()).x;
    }

    /** The Offset X field's value as the editor shows it. */
    private float offsetX() {
        // Parses the number after the label, so this reads the value as shown, in the format the
        // editor prints.
        return Float.parseFloat(game.text("Offset X: ").text().substring("Offset X: ".length()));
    }

    /** Clicks along the Offset X slider, {@code along} pixels from where its label starts. */
    private void slideOffsetX(float along) {
        DrawLog.Text label = game.text("Offset X: ");
        // Three pixels down puts the click inside the label's row; along is measured from where
        // the label text starts.
        game.click(label.x() + along, label.y() + 3);
    }

    private void openEditor() {
        game.click("Hand editor");
        game.click("Open the hand editor");
        assertInstanceOf(TuningWorkbenchScreen.class, game.client.field_1755);
        assertTrue(HandEditorScreen.editorShown());
    }

    @Test
    void aValueMovesTheHeldItemAProfileIsSavedAndCancelRestoresThePoseItOpenedWith() throws IOException {
        game.pressMenuKey();
        openEditor();
        float openedX = drawnX();
        float openedOffset = offsetX();
        slideOffsetX(80);
        assertNotEquals(openedOffset, offsetX());
        // A change in Offset X moves the drawn centre by the same amount, within 1e-3.
        assertEquals(offsetX() - openedOffset, drawnX() - openedX, 1e-3);

        game.click("Cancel");
        game.step();
        assertInstanceOf(PunchyConfigScreen.class, game.client.field_1755);
        assertFalse(HandEditorScreen.editorShown());
        // After Cancel the drawn centre is back where it was when the editor opened.
        assertEquals(openedX, drawnX(), 1e-5);

        openEditor();
        slideOffsetX(-20);
        float saved = offsetX();
        game.click("Save profile");
        game.click("Save");
        assertTrue(game.shows("Saved profile hand_poses"));
        assertEquals("hand_poses", PunchyConfig.get().activeTuningProfile);
        // The profile file holds an offX within 1e-3 of the value shown before saving.
        assertTrue(Pattern.compile("\"offX\": (-?[0-9.E-]+)").matcher(Files.readString(GameDriver.CONFIG.resolve("profiles/hand_poses.json")))
            .results().anyMatch(offX -> Math.abs(Float.parseFloat(offX.group(1)) - saved) < 1e-3));

        // With the mod off, the editor's poses still show on the held item while it is open.
        float tunedX = drawnX();
        // Turning the mod off has no effect while the editor is open; the pose being edited still
        // shows.
        PunchyConfig.get().modEnabled = false;
        game.step();
        assertEquals(tunedX, drawnX(), 1e-5);
        game.click("Done");
        game.step();
        // Once Done closes the editor with the mod off, the held item no longer uses the tuned
        // pose.
        assertNotEquals(tunedX, drawnX(), 1e-3);
    }
}
