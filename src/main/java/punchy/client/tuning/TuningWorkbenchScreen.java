/*
 * Opens the hand editor over a new HandEditorData each time, with the given screen as its parent.
 */
package punchy.client.tuning;

import net.minecraft.class_437;

import punchy.client.menu.mc.HandEditorScreen;

/** The hand editor as the menu opens it: the editor's screen over the live tuning stores. */
public class TuningWorkbenchScreen extends HandEditorScreen {

    public TuningWorkbenchScreen(class_437 parent) {
        super(parent, new HandEditorData());
    }
}
