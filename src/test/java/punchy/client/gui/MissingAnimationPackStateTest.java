/*
 * Steps a MissingAnimationPackState through reloads and actions to check when the missing-pack
 * warning is owed and when it is used up. A reload is beginReload and then resourcesLoaded, with
 * whether compat JSON and first-person animations were found. An action recorded after a reload
 * that found neither makes one warning available, and it can be taken once.
 */
package punchy.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MissingAnimationPackStateTest {

    private final MissingAnimationPackState state = new MissingAnimationPackState();

    private void reload(boolean hasCompatJson, boolean hasFirstPersonAnimations) {
        // beginReload comes first, and needsAction stays false until resourcesLoaded.
        state.beginReload();
        state.resourcesLoaded(hasCompatJson, hasFirstPersonAnimations);
    }

    @Test
    void afterAReloadWithNoPackTheFirstActionWarnsOnceUntilAPackComesBack() {
        state.beginReload();
        assertFalse(state.needsAction());
        state.resourcesLoaded(false, false);
        assertTrue(state.needsAction());
        // No warning is given before an action is recorded.
        assertFalse(state.consumeWarning());
        state.recordAction();
        assertFalse(state.needsAction());
        assertTrue(state.consumeWarning());
        assertFalse(state.consumeWarning());
        state.recordAction();
        assertFalse(state.consumeWarning());
        // A second reload that again finds nothing does not ask again; only a reload that found
        // clips, followed by one that found none, makes needsAction true again.
        reload(false, false);
        assertFalse(state.needsAction());
        reload(false, true);
        reload(false, false);
        assertTrue(state.needsAction());
    }

    @Test
    void compatTuningOrClipsOweNoWarning() {
        reload(true, false);
        state.recordAction();
        assertFalse(state.consumeWarning());
        reload(false, true);
        state.recordAction();
        assertFalse(state.consumeWarning());
    }

    @Test
    void aDiscardedActionOrOneBeforeAReloadIsDropped() {
        reload(false, false);
        state.recordAction();
        // discardAction drops the recorded action and makes needsAction true again.
        state.discardAction();
        assertFalse(state.consumeWarning());
        assertTrue(state.needsAction());
        state.recordAction();
        // A reload forgets an action recorded before it.
        reload(false, false);
        assertFalse(state.consumeWarning());
    }
}
