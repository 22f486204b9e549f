/*
 * Checks the immediate mode Ui through a begin, widgets, end frame followed by raw input. A press
 * is matched against widgets from the last frame, the topmost widget takes it, and a button acts
 * only when released on itself. Keyboard focus moves with Tab and Shift Tab and is narrated. A
 * focused field keeps typing keys for itself, and a scroll viewport clamps its offset to its
 * content.
 */
package punchy.client.menu.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import punchy.client.menu.core.FakeGfx;
import punchy.client.menu.core.FakeHost;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.InputEvent.Button;
import punchy.client.menu.core.InputEvent.KeyCode;

class UiTest {

    private final FakeHost host = new FakeHost();
    private final Ui ui = new Ui(host, new FakeGfx());
    private final List<String> actions = new ArrayList<>();
    private final List<String> spoken = new ArrayList<>();

    private void frame(Runnable widgets) {
        ui.begin();
        widgets.run();
        ui.end();
    }

    private void click(float x, float y, float releaseX, float releaseY) {
        ui.input(new InputEvent.MouseDown(x, y, Button.LEFT, 0));
        ui.input(new InputEvent.MouseUp(releaseX, releaseY, Button.LEFT, 0));
    }

    private static InputEvent.Key key(KeyCode code, int mods) {
        return new InputEvent.Key(code, mods, false, 0, 0);
    }

    @Test
    void aButtonActsWhenReleasedOnItselfAndTheTopmostTakesThePress() {
        frame(() -> {
            ui.button("a", 0, 0, 50, 20, "A", () -> actions.add("a"));
            // The push offsets button b to x 10 to 30 and y 5 to 15, inside a.
            ui.push(10, 5);
            ui.button("b", 0, 0, 20, 10, "B", () -> actions.add("b"));
            ui.pop();
        });
        // At (15, 8) both buttons lie under the pointer; b was added last, so it takes the press
        // and acts on release at (15, 9).
        click(15, 8, 15, 9);
        // This presses a outside b but releases at (100, 100), off a, so a does not act.
        click(40, 15, 100, 100);
        assertEquals(List.of("b"), actions);
        // The host counts one click, for the one press that acted.
        assertEquals(1, host.clicks);

        // The second press left the focus on "a"; Tab moves it on.
        ui.setNarrator(spoken::add);
        // Tab moves focus from a to b and narrates its label B; Enter then presses b, and Shift
        // Tab goes back to a and narrates A.
        assertTrue(ui.input(key(KeyCode.TAB, 0)));
        assertTrue(ui.input(key(KeyCode.ENTER, 0)));
        assertTrue(ui.input(key(KeyCode.TAB, InputEvent.SHIFT)));
        assertEquals(List.of("b", "b"), actions);
        assertEquals(List.of("B", "A"), spoken);
        // Escape with no field being edited is left to the caller, so input returns false.
        assertFalse(ui.input(key(KeyCode.ESCAPE, 0)));
    }

    @Test
    void aFocusedFieldEditsItsTextAndKeepsTheTypingKeys() {
        String[] value = {"abc"};
        Runnable widgets = () -> ui.field("f", 0, 0, 100, 16, value[0], "search", text -> value[0] = text);
        frame(widgets);
        click(5, 5, 5, 5);
        // The click lands only in this next frame, so the field now has focus and takes text.
        frame(widgets);
        ui.input(new InputEvent.Char('d', 0));
        ui.input(key(KeyCode.BACKSPACE, 0));
        ui.input(key(KeyCode.BACKSPACE, 0));
        assertEquals("ab", value[0]);
        ui.input(key(KeyCode.A, InputEvent.CTRL));
        // Ctrl+A selects all the text, so the paste replaces "ab" with "xy".
        ui.input(new InputEvent.Paste("xy"));
        assertEquals("xy", value[0]);
        // While a field is being edited, typing keys such as digits are consumed even when they
        // change nothing.
        assertTrue(ui.input(key(KeyCode.DIGIT_1, 0)));
        assertTrue(ui.editing());

        ui.input(key(KeyCode.ESCAPE, 0));
        frame(widgets);
        assertFalse(ui.editing());
        assertFalse(ui.input(key(KeyCode.DIGIT_1, 0)));
    }

    @Test
    void theWheelScrollsTheViewportWithinItsContent() {
        int[] offset = new int[1];
        Runnable widgets = () -> offset[0] = ui.scroll("list", 0, 0, 100, 50, 80);
        frame(widgets);
        // Content of 80 in a 50 high viewport allows offsets 0 to 30; scrolling down by 5 clamps
        // to 30, read after the next frame applies it.
        ui.input(new InputEvent.Scroll(10, 10, 0, -5, 0));
        frame(widgets);
        assertEquals(30, offset[0]);
        // One notch up moves the offset by 14, from 30 to 16.
        ui.input(new InputEvent.Scroll(10, 10, 0, 1, 0));
        frame(widgets);
        assertEquals(16, offset[0]);
    }
}
