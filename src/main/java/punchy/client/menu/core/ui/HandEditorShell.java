/*
 * An immediate-mode window: each frame call redraws every widget through Ui and hands it
 * callbacks, which change the shell's state and call refresh to read the model again. The state is
 * the hand, target and scope, the set picked per scope, set lists cached by scope and held id, the
 * last-read values, the mirror undo, and the panel shown. The host calls tick to follow hand
 * changes, frame to draw and input for events, then polls closed. Construction captures the
 * baseline that Cancel restores.
 */
package punchy.client.menu.core.ui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntConsumer;

import punchy.client.menu.core.Gfx;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.Layout;
import punchy.client.menu.core.MenuHost;
import punchy.client.menu.core.Theme;
import punchy.client.menu.core.ui.HandEditorModel.Group;
import punchy.client.menu.core.ui.HandEditorModel.GroupProblem;
import punchy.client.menu.core.ui.HandEditorModel.ItemChoice;
import punchy.client.menu.core.ui.HandEditorModel.Scope;
import punchy.client.menu.core.ui.HandEditorModel.Target;

/**
 * The hand editor's window, at the left of the screen so the hand stays in sight: the hand, what
 * is edited (held item, arm, fishing line) and which items an edit reaches (all, a tag, a group,
 * the held one), a slider per field within the model's ranges, mirroring to the other hand with
 * its undo, item groups, saving a profile and exporting the tuning helper. Edits apply at once;
 * Cancel returns to the poses the editor opened with (or last saved), Done and Escape keep them.
 */
public final class HandEditorShell {

    /** The smallest screen, in menu pixels, the zoom keeps room for. */
    static final int MIN_WIDTH = 320;
    static final int MIN_HEIGHT = 240;
    /**
     * The preferred window width; frame caps it at the screen width minus 8.
     */
    static final int WIDTH = 210;
    /** Row pitch and widget height. */
    static final int ROW = 16;
    static final int H = 14;
    /**
     * The row pitch of the group editor's item list, tighter than ROW.
     */
    static final int ITEM_ROW = 12;

    /**
     * FIELDS shows the choice rows and sliders; GROUP and PROFILE replace them, and Escape returns
     * from either.
     */
    private enum Panel { FIELDS, GROUP, PROFILE }

    private final HandEditorModel model;
    private final Ui ui;

    private HandEditorModel.Held held = HandEditorModel.Held.EMPTY;
    private boolean offHand;
    private Target target = Target.ITEM;
    private Scope scope = Scope.ITEM;
    /** The tag or group picked per scope. */
    private final Map<Scope, String> sets = new EnumMap<>(Scope.class);
    /** The sets offered for the scope and held item they were read for. */
    private String setsFor;
    /**
     * Parallel lists: ids for the model, and labels with the member count appended.
     */
    private final List<String> setIds = new ArrayList<>();
    private final List<String> setLabels = new ArrayList<>();
    /**
     * Kept so the group editor can tell whether the edited group is the player's own, which
     * decides whether Delete is offered.
     */
    private final List<Group> groups = new ArrayList<>();
    /** The values as last read; the "before" of the next write. */
    private float[] values;
    /**
     * The undo from the last mirror; while null, no Undo button is shown.
     */
    private Runnable undo;
    private Panel panel = Panel.FIELDS;
    private String status = "";
    /**
     * Set by Done, Cancel and Escape; the host polls closed().
     */
    private boolean closed;

    /** The group editor: the group's old name (null: new), the typed name, its items, the search. */
    private String groupOld;
    private String groupTyped = "";
    /**
     * A TreeSet keeps the picked ids unique and sorted, so the list passed to the model is
     * ordered.
     */
    private final Set<String> groupPicked = new TreeSet<>();
    private String search = "";

    private String profileInUse;
    private String profileName = "";

    public HandEditorShell(MenuHost host, Gfx gfx, HandEditorModel model) {
        this.model = model;
        this.ui = new Ui(host, gfx);
        // The baseline is captured before the first read, so Cancel restores the poses the editor
        // opened with.
        model.captureBaseline();
        resize();
        refresh();
    }

    public Ui ui() {
        return ui;
    }

    public void resize() {
        ui.fit(Layout.Size.AUTO, MIN_WIDTH, MIN_HEIGHT);
    }

    /** Follows the item in the edited hand. */
    public void tick() {
        refresh();
    }

    public boolean closed() {
        return closed;
    }

    /** Closes, keeping the edits. */
    public void requestClose() {
        closed = true;
    }

    public int zoom() {
        return ui.zoom();
    }

    private String tr(String key, Object... args) {
        return ui.tr("punchy.hand_editor." + key, args);
    }

    private void status(String text) {
        status = text;
        ui.narrate(text);
    }

    /** Reads the held item, the sets its scope offers and the values again. */
    private void refresh() {
        held = model.held(offHand);
        // LINE is offered only for rods, so switching to another item falls back to ITEM.
        if (target == Target.LINE && !held.rod()) {
            target = Target.ITEM;
        }
        // Set lists are read again only when the scope or the held id changes, e.g.
        // "TAG|minecraft:bow"; an empty hand gives "…|null". Clearing setsFor forces a reload.
        String key = scope + "|" + held.id();
        if (!key.equals(setsFor)) {
            setsFor = key;
            setIds.clear();
            setLabels.clear();
            groups.clear();
            if (scope == Scope.TAG) {
                for (HandEditorModel.Tag tag : model.tags(held.id())) {
                    setIds.add(tag.id());
                    setLabels.add(tag.id() + " (" + tag.size() + ")");
                }
            } else if (scope == Scope.GROUP) {
                groups.addAll(model.groups(held.id()));
                for (Group group : groups) {
                    setIds.add(group.name());
                    setLabels.add(group.name() + " (" + group.size() + ")");
                }
            }
            // The pick is kept while still offered, else the first entry, else null. For ALL and
            // ITEM the list is empty, so the set is null.
            if (!setIds.contains(sets.get(scope))) {
                sets.put(scope, setIds.isEmpty() ? null : setIds.get(0));
            }
        }
        // Values are read again on every refresh, including each tick, so the sliders follow
        // changes made elsewhere.
        values = model.read(target, scope, sets.get(scope), offHand);
    }

    /** Draws the window. */
    public void frame() {
        // The window sits 4 pixels from the left and top, with content inset 6 on each side. foot
        // reserves three rows at the bottom: status, the file buttons and the close buttons.
        // Example: height 240 gives h = 232 and foot = 4 + 232 - 4 - 48 = 184.
        int w = Math.min(WIDTH, ui.width() - 8);
        int h = ui.height() - 8;
        int x = 4;
        int y = 4;
        int cx = x + 6;
        int cw = w - 12;
        int cy = y + ui.titleBar() + 4;
        int foot = y + h - 4 - 3 * ROW;
        ui.begin();
        ui.window(x, y, w, h, tr("title"));
        if (held.item() != null) {
            ui.gfx().item(held.item(), cx, cy, 12);
        }
        ui.text(ui.ellipsize(held.id() == null ? tr("empty") : held.name(), cw - 16, 0), cx + 16, cy + 3, Theme.TEXT);
        cy += ROW;
        switch (panel) {
            // choices draws the selector rows and returns the y where the fields begin.
            case FIELDS -> fields(cx, choices(cx, cy, cw), cw, foot);
            case GROUP -> groupEditor(cx, cy, cw, foot);
            case PROFILE -> profile(cx, cy, cw);
        }
        ui.text(ui.ellipsize(status, cw, 0), cx, foot + 3, Theme.TEXT_DIM);
        // Profile opens its panel prefilled with the profile in use, or a suggested name; Export
        // writes the helper file and reports its path or failure.
        buttons("file", cx, foot + ROW, cw, List.of(tr("profile"), tr("export")), -1, i -> {
            if (i == 0) {
                profileInUse = model.profileInUse();
                profileName = profileInUse != null ? profileInUse : model.suggestedName();
                panel = Panel.PROFILE;
            } else {
                String path = model.exportHelper();
                status(path != null ? tr("exported", path) : tr("export_failed"));
            }
        });
        // Cancel restores the baseline first; both buttons then close.
        buttons("close", cx, foot + 2 * ROW, cw, List.of(tr("cancel"), tr("done")), -1, i -> {
            if (i == 0) {
                model.restoreBaseline();
            }
            closed = true;
        });
        ui.end();
    }

    /** The hand, target, scope and set rows; returns where the next row goes. */
    private int choices(int x, int y, int w) {
        // A hand switch reads the held item, set lists and values again through refresh.
        buttons("hand", x, y, w, List.of(tr("main_hand"), tr("off_hand")), offHand ? 1 : 0, i -> {
            offHand = i == 1;
            refresh();
        });
        y += ROW;
        // The list is rebuilt each frame so indexOf maps the current target to its button; refresh
        // never leaves LINE picked without a rod, so it is always found.
        List<Target> targets = new ArrayList<>(List.of(Target.ITEM, Target.ARM));
        if (held.rod()) {
            targets.add(Target.LINE);
        }
        buttons("target", x, y, w, targets.stream().map(t -> tr("target." + t.name().toLowerCase(Locale.ROOT))).toList(),
                targets.indexOf(target), i -> {
                    target = targets.get(i);
                    refresh();
                });
        y += ROW;
        // The buttons follow enum order, so the picked index maps straight back through values().
        buttons("scope", x, y, w, java.util.Arrays.stream(Scope.values()).map(s -> tr("scope." + s.name().toLowerCase(Locale.ROOT))).toList(),
                scope.ordinal(), i -> {
                    scope = Scope.values()[i];
                    refresh();
                });
        y += ROW;
        if (scope != Scope.TAG && scope != Scope.GROUP) {
            return y;
        }
        // GROUP scope reserves two 40-pixel buttons at the row's right, for new and edit; TAG
        // gives the cycle the full width.
        int bw = scope == Scope.GROUP ? 40 : 0;
        if (setIds.isEmpty()) {
            ui.text(tr("set.none"), x + 4, y + 3, Theme.TEXT_DIM);
        } else {
            ui.cycle("set", x, y, w - 2 * bw, H, tr("set." + scope.name().toLowerCase(Locale.ROOT)), setLabels,
                    setIds.indexOf(sets.get(scope)), i -> {
                        sets.put(scope, setIds.get(i));
                        refresh();
                    });
        }
        if (scope == Scope.GROUP) {
            String current = sets.get(scope);
            ui.button("group.new", x + w - 2 * bw + 2, y, bw - 2, H, tr("group.new"), () -> editGroup(null));
            if (current != null) {
                // Edit is offered only while a group is picked.
                ui.button("group.edit", x + w - bw + 2, y, bw - 2, H, tr("group.edit"), () -> editGroup(current));
            }
        }
        return y + ROW;
    }

    /** A slider per editable field (a plain value for the others), then mirror and its undo. */
    private void fields(int x, int y, int w, int foot) {
        int bottom = foot - ROW;
        // True when the edited hand is on the player's left: the off hand of a right-handed player
        // or the main hand of a left-handed one. The mirror label then names the other side.
        boolean left = offHand != model.leftHanded();
        List<String> labels = new ArrayList<>(List.of(tr(left ? "mirror.right" : "mirror.left")));
        if (undo != null) {
            labels.add(tr("undo"));
        }
        // This row is drawn before the null check, so it shows even with nothing to edit. Mirror
        // replaces any earlier undo, undo runs once and is dropped, and both end in refresh.
        buttons("mirror", x, bottom, w, labels, -1, i -> {
            if (i == 0) {
                undo = model.mirror(target, scope, sets.get(scope), offHand);
                status(tr(undo != null ? "mirrored" : "mirror_none"));
            } else if (undo != null) {
                undo.run();
                undo = null;
                status(tr("undone"));
            }
            refresh();
        });
        if (values == null) {
            ui.text(tr("nothing"), x + 4, y + 3, Theme.TEXT_DIM);
            return;
        }
        // The list fills from y to just above the mirror row. scroll gets the content height, one
        // ROW per field, and returns the offset; push shifts the drawing by it while the clip
        // hides the overflow.
        int h = bottom - 2 - y;
        int offset = ui.scroll("fields", x, y, w, h, values.length * ROW);
        ui.clip(x, y, w, h);
        ui.push(0, -offset);
        for (int i = 0; i < values.length; i++) {
            String label = tr("field." + i);
            HandEditorModel.Range range = model.range(target, i);
            // A final copy of i for the slider callback to capture.
            int field = i;
            if (model.editable(target, scope, i)) {
                ui.slider("field." + i, x, y + i * ROW, w - 6, H, label, values[i], range.min(), range.max(), range.step(),
                        v -> write(field, (float) v));
            } else {
                ui.text(label + ": " + Ui.format(values[i], range.step()), x + 4, y + i * ROW + 3, Theme.TEXT_DIM);
            }
        }
        ui.pop();
        ui.unclip();
    }

    private void write(int field, float value) {
        // after is a copy with one field changed; values stays the untouched before until refresh
        // replaces it.
        float[] before = values;
        if (before == null) {
            return;
        }
        float[] after = before.clone();
        after[field] = value;
        // A rejected write leaves values as they were, so the slider snaps back to the last read
        // value.
        if (model.write(target, scope, sets.get(scope), offHand, before, after)) {
            refresh();
        }
    }

    private void editGroup(String name) {
        groupOld = name;
        // A new group starts with an empty name and the held item picked; editing loads the
        // group's items.
        groupTyped = name == null ? "" : name;
        groupPicked.clear();
        if (name != null) {
            groupPicked.addAll(model.groupItems(name));
        } else if (held.id() != null) {
            groupPicked.add(held.id());
        }
        search = "";
        panel = Panel.GROUP;
        ui.focus("group.name");
    }

    /** The group editor: its name, what is wrong with it, the items to pick from, save, delete, back. */
    private void groupEditor(int x, int y, int w, int foot) {
        ui.field("group.name", x, y, w, H, groupTyped, tr("group.name"), typed -> groupTyped = typed);
        y += ROW;
        // The name comes from the model's reading of the typed text. It is checked every frame, so
        // the problem line updates while typing.
        String name = model.groupName(groupTyped);
        List<String> picked = new ArrayList<>(groupPicked);
        GroupProblem problem = model.checkGroup(groupOld, name, picked);
        String problemText = tr("group.problem." + problem.name().toLowerCase(Locale.ROOT), name);
        ui.text(ui.ellipsize(problemText, w, 0), x, y + 3, problem == GroupProblem.NONE ? Theme.TEXT_DIM : Theme.WARN);
        y += ROW;
        ui.field("group.search", x, y, w, H, search, tr("group.search"), typed -> search = typed);
        y += ROW;
        // Names are lowercased before matching, ids are matched as they are, and an empty search
        // shows every item.
        String needle = search.trim().toLowerCase(Locale.ROOT);
        List<ItemChoice> shown = new ArrayList<>();
        for (ItemChoice choice : model.items()) {
            if (choice.name().toLowerCase(Locale.ROOT).contains(needle) || choice.id().contains(needle)) {
                shown.add(choice);
            }
        }
        int bottom = foot - ROW;
        int h = bottom - 2 - y;
        int offset = ui.scroll("group.items", x, y, w, h, shown.size() * ITEM_ROW);
        ui.clip(x, y, w, h);
        ui.push(0, -offset);
        // Only rows inside the scrolled area are drawn. Example: offset 30 and h 100 give rows 2
        // through 10, since (30 + 100) / 12 + 1 = 11 is exclusive.
        for (int i = offset / ITEM_ROW; i < Math.min(shown.size(), (offset + h) / ITEM_ROW + 1); i++) {
            String id = shown.get(i).id();
            boolean on = groupPicked.contains(id);
            ui.button("group.item." + id, x, y + i * ITEM_ROW, w - 6, ITEM_ROW - 1, (on ? "+ " : "") + shown.get(i).name(), on,
                    () -> {
                        // remove returns false when the id was absent, so the click adds it
                        // instead: a toggle.
                        if (!groupPicked.remove(id)) {
                            groupPicked.add(id);
                        }
                    });
        }
        ui.pop();
        ui.unclip();
        // Delete is offered only for the player's own group, looked up in the cached groups by its
        // old name; a new group's null name never matches.
        boolean own = groups.stream().anyMatch(g -> g.name().equals(groupOld) && g.own());
        List<String> labels = new ArrayList<>(List.of(tr("group.save"), tr("back")));
        if (own) {
            labels.add(tr("group.delete"));
        }
        buttons("group.act", x, bottom, w, labels, -1, i -> {
            // Buttons 0, 1 and 2 are Save, Back and Delete. A failed save shows the problem text
            // and stays in the panel; a successful one selects the saved name in GROUP scope.
            // Back, Delete and a successful save return to the fields and clear setsFor, so new,
            // renamed or deleted groups appear in the list.
            if (i == 0 && model.saveGroup(groupOld, name, picked)) {
                sets.put(Scope.GROUP, name);
                status(tr("group.saved", name));
            } else if (i == 0) {
                status(problemText);
                return;
            } else if (i == 2 && model.deleteGroup(groupOld)) {
                status(tr("group.deleted", groupOld));
            }
            panel = Panel.FIELDS;
            setsFor = null;
            refresh();
        });
    }

    /** Saving a profile: the one in use, the name to save as, save and back. */
    private void profile(int x, int y, int w) {
        ui.text(profileInUse == null ? tr("profile.none") : tr("profile.in_use", profileInUse), x, y + 3, Theme.TEXT_DIM);
        y += ROW;
        ui.field("profile.name", x, y, w, H, profileName, tr("profile.name"), typed -> profileName = typed);
        y += ROW;
        buttons("profile.act", x, y, w, List.of(tr("profile.save"), tr("back")), -1, i -> {
            if (i == 0) {
                // The name is trimmed before saving; a failed save stays in the panel.
                String name = profileName.trim();
                if (!model.save(name)) {
                    status(tr("profile.failed", name));
                    return;
                }
                // What is saved is what a later Cancel returns to.
                model.captureBaseline();
                status(tr("profile.saved", name));
            }
            // A successful save and Back both return to the fields.
            panel = Panel.FIELDS;
        });
    }

    /** A row of equal buttons; {@code selected} marks one (-1: none). */
    private void buttons(String id, int x, int y, int w, List<String> labels, int selected, IntConsumer pick) {
        int n = labels.size();
        for (int i = 0; i < n; i++) {
            // Each button gets an integer share of w + 2, minus a 2-pixel gap at its right, so the
            // last ends exactly at x + w. Example: w 198 and three buttons give spans 0–64, 66–131
            // and 133–198.
            int x0 = x + i * (w + 2) / n;
            int x1 = x + (i + 1) * (w + 2) / n - 2;
            int index = i;
            ui.button(id + "." + i, x0, y, x1 - x0, H, labels.get(i), i == selected, () -> pick.accept(index));
        }
    }

    /** Widgets first; then Escape leaves a group or profile panel, else closes. */
    public void input(InputEvent event) {
        // Events a widget consumes never reach the Escape handling, and once closed all input is
        // ignored.
        if (closed || ui.input(event) || !(event instanceof InputEvent.Key key) || key.code() != InputEvent.KeyCode.ESCAPE) {
            return;
        }
        // Escape from the group or profile panel only returns to the fields, saving nothing.
        if (panel != Panel.FIELDS) {
            panel = Panel.FIELDS;
        } else {
            requestClose();
        }
    }
}
