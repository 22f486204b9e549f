/*
 * Drives HandEditorShell as a user would, through real language strings, recorded text positions
 * and mouse, key and character input, then checks the sword profile or group that ToolTuning and
 * HandEditorData resolve afterwards. Each step draws a frame first, because clicks find their
 * target by where its text was drawn in the last frame. The player holds an iron sword before the
 * shell opens. The BLADES group is deleted after each test so a saved group does not carry into
 * the next.
 */
package punchy.client.menu.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.menu.core.FakeGfx;
import punchy.client.menu.core.FakeHost;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.InputEvent.Button;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.client.tuning.HandEditorData;
import punchy.client.tuning.HandEditorDataTest;
import punchy.client.render.ToolKindResolverTest;

class HandEditorShellTest {

    /**
     * The shipped English strings, read once, so the expected texts are what a user would see, not
     * the keys.
     */
    private static final JsonObject LANG = JsonParser.parseReader(new InputStreamReader(
            HandEditorShellTest.class.getResourceAsStream("/assets/punchy/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    /** Drawing that also keeps where each text was drawn. */
    private static final class Where extends FakeGfx {
        final Map<String, float[]> at = new HashMap<>();

        @Override
        public void text(String s, float x, float y, int argb, int flags) {
            super.text(s, x, y, argb, flags);
            // Moved one pixel inside the text so a click lands on the widget and not on its edge;
            // text drawn twice keeps only its last position.
            at.put(s, new float[] {x + 1, y + 1});
        }
    }

    private final Where gfx = new Where();
    private HandEditorShell shell;

    @BeforeEach
    void open() {
        HandEditorDataTest.holdSword();
        FakeHost host = new FakeHost() {
            @Override
            public String tr(String key, Object... args) {
                return String.format(LANG.get(key).getAsString(), args);
            }
        };
        shell = new HandEditorShell(host, gfx, new HandEditorData());
        frame();
    }

    @AfterEach
    void forget() {
        new HandEditorData().deleteGroup("BLADES");
    }

    private void frame() {
        // Both lists are cleared before each frame so lookups only see what the latest frame drew.
        gfx.texts.clear();
        gfx.at.clear();
        shell.frame();
    }

    private float[] at(String text) {
        float[] p = gfx.at.get(text);
        assertNotNull(p, text + " is not drawn in " + gfx.texts);
        return p;
    }

    /** Clicks the text drawn last frame, then draws the next one. */
    private void click(String text) {
        float[] p = at(text);
        shell.input(new InputEvent.MouseDown(p[0], p[1], Button.LEFT, 0));
        shell.input(new InputEvent.MouseUp(p[0], p[1], Button.LEFT, 0));
        frame();
    }

    private void type(String text) {
        text.chars().forEach(c -> shell.input(new InputEvent.Char(c, 0)));
        frame();
    }

    private static ToolTuning.Profile sword(boolean left) {
        return ToolTuning.resolveProfile(ToolKindResolverTest.stack("iron_sword"), ToolKind.SWORD, left);
    }

    @Test
    void aSliderMovesTheHeldItemWithinItsRangeAndMirrors() {
        assertTrue(gfx.texts.containsAll(List.of("Hand Editor", "Iron Sword", "Offset X: 0.000")));
        float[] p = at("Offset X: 0.000");
        shell.input(new InputEvent.MouseDown(p[0], p[1], Button.LEFT, 0));
        // Dragging far past the left edge clamps the value to the slider's lower end, −2.
        shell.input(new InputEvent.MouseMove(-500, p[1], 0));
        shell.input(new InputEvent.MouseUp(-500, p[1], Button.LEFT, 0));
        frame();
        assertEquals(-2f, sword(false).offX);
        // One right arrow step moves the value by 0.005, from −2 to −1.995, without another frame
        // in between.
        shell.input(new InputEvent.Key(InputEvent.KeyCode.RIGHT, 0, false, 0, 0));
        assertEquals(-1.995f, sword(false).offX, 1e-6f);

        // A new frame records where the mirror button is drawn before it is clicked.
        frame();
        click("Mirror to left hand");
        // Mirroring copies the right hand's offset to the left with its X sign flipped, so −1.995
        // becomes 1.995; undoing returns the left hand to 0.
        assertEquals(1.995f, sword(true).offX, 1e-6f);
        click("Undo mirror");
        assertEquals(0f, sword(true).offX, 0f);
    }

    @Test
    void savesANewGroup() {
        click("Group");
        click("New");
        type("blades");
        // The typed name is shown upper-cased as the group it will be saved under.
        assertTrue(gfx.texts.contains("Saves as BLADES"));
        click("Search items");
        type("diamond sw");
        click("Diamond Sword");
        click("Save group");
        // The saved group holds two items, the picked diamond sword and the iron sword already
        // held, in the order the assertion gives.
        assertTrue(gfx.texts.contains("< BLADES (2) >"), gfx.texts.toString());
        assertEquals(List.of("minecraft:diamond_sword", "minecraft:iron_sword"), new HandEditorData().groupItems("BLADES"));
    }
}
