/*
 * Checks that NoticeShell shows its notices as cards one at a time with a counter, that Escape
 * dismisses only the current card, and that a card's action runs through keyboard focus and then
 * dismisses it. With two cards, the shell closes only once the last one is dismissed.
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

class NoticeShellTest {

    private static InputEvent.Key key(InputEvent.KeyCode code) {
        return new InputEvent.Key(code, 0, false, 0, 0);
    }

    @Test
    void cardsShowOneAtATimeEscapeDismissesAndTheActionRunsAndDismisses() {
        List<String> ran = new ArrayList<>();
        FakeGfx gfx = new FakeGfx();
        NoticeShell shell = new NoticeShell(new FakeHost(), gfx, List.of(
                new NoticeShell.Notice("first.title", "first.body", "A", null),
                new NoticeShell.Notice("second.title", "second.body", "B", new NoticeShell.Action("turn_on", () -> ran.add("on")))));
        shell.frame();
        // The title carries the card's place as (1/2), the body text carries the third Notice
        // value as [A], and the first card has no action button.
        assertTrue(gfx.texts.containsAll(List.of("first.title (1/2)", "first.body[A]")));
        assertFalse(gfx.texts.contains("turn_on"));
        // Escape dismisses the first card only; the shell stays open on the second.
        shell.input(key(InputEvent.KeyCode.ESCAPE));
        gfx.texts.clear();
        shell.frame();
        assertTrue(gfx.texts.containsAll(List.of("second.title (2/2)", "turn_on")));
        assertFalse(shell.closed());
        // Tab reaches the close button, then the action.
        shell.input(key(InputEvent.KeyCode.TAB));
        shell.input(key(InputEvent.KeyCode.TAB));
        // Enter on the focused action runs it, and since this is the last card the shell then
        // closes.
        shell.input(key(InputEvent.KeyCode.ENTER));
        assertEquals(List.of("on"), ran);
        assertTrue(shell.closed());
    }
}
