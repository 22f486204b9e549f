/*
 * The contract between the hand editor window and pose storage. The shell reads float arrays per
 * target, scope, set and hand, and writes them back as before/after pairs. It also asks for tags,
 * groups, item lists, group checks, profiles and a baseline. set names the tag or group picked in
 * TAG or GROUP scope; for ALL and ITEM the shell passes null.
 */
package punchy.client.menu.core.ui;

import java.util.List;

import punchy.client.menu.core.ItemKey;

/**
 * What the hand editor edits: the held items' poses, the arms' poses and the fishing line's
 * offset, per hand and per scope, with item groups, profiles and the baseline a cancel returns to.
 * Field arrays: 0 to 2 offset, 3 to 5 rotation, 6 scale, 7 and up pivot.
 */
public interface HandEditorModel {

    /** What is edited. */
    enum Target {
        ITEM, ARM, LINE
    }

    /** Which items an edit reaches: all, a tag's, a group's, or the held one. */
    enum Scope {
        ALL, TAG, GROUP, ITEM
    }

    /** What is wrong with a group about to be saved. */
    enum GroupProblem {
        NONE, NO_NAME, KIND_NAME, TAKEN, NO_ITEMS
    }

    /** The item in a hand; {@link #EMPTY} for none. */
    record Held(String id, String name, ItemKey item, boolean rod) {
        /**
         * EMPTY's id and item are null; the shell shows its empty label when id is null.
         */
        public static final Held EMPTY = new Held(null, "", null, false);
    }

    /** A field's slider: its bounds and step. */
    record Range(double min, double max, double step) {
    }

    record Tag(String id, int size, boolean holdsItem) {
    }

    record Group(String name, int size, boolean holdsItem, boolean fromPack, boolean own) {
    }

    record ItemChoice(String id, String name) {
    }

    Held held(boolean offHand);

    boolean leftHanded();

    /**
     * Fields this rejects are shown by the shell as plain text rather than sliders.
     */
    boolean editable(Target target, Scope scope, int field);

    Range range(Target target, int field);

    /** The fields' values, or null when there is nothing to edit there. */
    float[] read(Target target, Scope scope, String set, boolean offHand);

    /**
     * The shell reads the values again only when this returns true; before is the array it last
     * read.
     */
    boolean write(Target target, Scope scope, String set, boolean offHand, float[] before, float[] after);

    /** Copies the pose to the other hand, mirrored; returns the undo, or null when nothing was done. */
    Runnable mirror(Target target, Scope scope, String set, boolean offHand);

    /**
     * heldId is null when the hand is empty.
     */
    List<Tag> tags(String heldId);

    List<String> tagItems(String tag);

    List<Group> groups(String heldId);

    List<String> groupItems(String group);

    List<ItemChoice> items();

    /** The group name a typed text stands for. */
    String groupName(String typed);

    /**
     * oldName is null for a new group. The shell shows the problem's name in the window every
     * frame, even while NONE.
     */
    GroupProblem checkGroup(String oldName, String name, List<String> items);

    boolean saveGroup(String oldName, String name, List<String> items);

    boolean deleteGroup(String name);

    /** The profile in use, or null. */
    String profileInUse();

    /**
     * The shell prefills the profile name with this when no profile is in use.
     */
    String suggestedName();

    boolean save(String name);

    /** Writes the tuning helper file; its path, or null on failure. */
    String exportHelper();

    /** Remembers the poses as they are, for {@link #restoreBaseline()}. */
    void captureBaseline();

    void restoreBaseline();
}
