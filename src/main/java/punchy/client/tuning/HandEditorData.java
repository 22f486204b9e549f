/*
 * Connects the editor UI, through HandEditorModel, to three runtime tuning stores: ToolTuning for
 * held items, ArmToolTuning for the arm and FishingLineProxyTuning for the fishing rod line. Reads
 * turn a store profile into a float array through PoseShift. Writes either set the new values on
 * one profile, or add the difference between before and after to every profile in an ALL, TAG or
 * GROUP scope. Mirroring copies one hand's pose onto the other hand and returns a Runnable that
 * undoes it. The class also lists tags, custom groups and items, and checks and stores groups in
 * CustomGroups. captureBaseline must run before restoreBaseline can do anything.
 */
package punchy.client.tuning;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_1306;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7923;

import punchy.client.menu.core.ItemKey;
import punchy.client.menu.core.ui.HandEditorModel;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.SpearStateMachine;
import punchy.config.PunchyTuningConfig;

/**
 * HandEditorModel over the runtime tuning stores.
 */
public final class HandEditorData implements HandEditorModel {

    /**
     * Kind used when ToolKindResolver cannot classify a stack for item tuning; armKindOf passes
     * its own AXE fallback to the arm resolver.
     */
    private static final VanillaFirstPersonItemLayer.ToolKind FALLBACK_KIND = VanillaFirstPersonItemLayer.ToolKind.AXE;
    /**
     * range() picks one Range per field: fields 0-2 take the offset range, 3-5 the rotation range,
     * 6 the scale range and 7 or higher the pivot range. The LINE target uses the wider LINE_
     * variants for the first three groups.
     */
    private static final Range OFFSET = new Range(-2.0, 2.0, 0.005);
    private static final Range ROTATION = new Range(-180.0, 180.0, 0.5);
    private static final Range SCALE_RANGE = new Range(0.1, 3.0, 0.01);
    private static final Range PIVOT = new Range(-1.0, 1.0, 0.005);
    private static final Range LINE_OFFSET = new Range(-32.0, 32.0, 0.05);
    private static final Range LINE_ROTATION = new Range(-720.0, 720.0, 1.0);
    private static final Range LINE_SCALE = new Range(0.01, 10.0, 0.01);
    /**
     * Only returned to the caller as a display path after a successful export; nothing in this
     * class writes to it.
     */
    private static final String EXPORT_FILE = "config/punchy/dev_tuning_helper/tuning_helper_dev.json";

    /**
     * Never returns null. A missing client, a missing player or a null hand stack all give
     * class_1799.field_8037, so callers can rely on the method_7960 emptiness test alone. offHand
     * selects method_6079, otherwise method_6047.
     */
    private static class_1799 stack(boolean offHand) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return class_1799.field_8037;
        class_1799 s = offHand ? mc.field_1724.method_6079() : mc.field_1724.method_6047();
        return s == null ? class_1799.field_8037 : s;
    }

    /**
     * Looks up the identifier of the stack's item in class_7923.field_41178; idOf and the arm
     * stores key their data on this value.
     */
    private static class_2960 key(class_1799 s) {
        return class_7923.field_41178.method_10221(s.method_7909());
    }

    private static String idOf(class_1799 s) {
        return key(s).toString();
    }

    /**
     * The emptiness test runs first, so an empty stack never matches even before its id is read;
     * the match is against the full namespaced id string.
     */
    private static boolean isRod(class_1799 s) {
        return !s.method_7960() && "minecraft:fishing_rod".equals(idOf(s));
    }

    /**
     * A spear stack is always tagged SPEAR before the resolver is asked, and the resolver falls
     * back to AXE.
     */
    private static VanillaFirstPersonItemLayer.ToolKind kindOf(class_1799 s) {
        return SpearStateMachine.isSpearStack(s)
                ? VanillaFirstPersonItemLayer.ToolKind.SPEAR
                : ToolKindResolver.resolveItemKind(s, FALLBACK_KIND);
    }

    /**
     * Maps the item kind to the arm enum by constant name. When the arm enum has no constant of
     * that name, valueOf throws IllegalArgumentException and the arm resolver is asked directly,
     * with AXE as its fallback.
     */
    private static PlayerArmModelLayer.ToolKind armKindOf(class_1799 s) {
        try {
            return PlayerArmModelLayer.ToolKind.valueOf(kindOf(s).name());
        } catch (IllegalArgumentException ignored) {
            return ToolKindResolver.resolveArmKind(s, PlayerArmModelLayer.ToolKind.AXE);
        }
    }

    @Override
    public Held held(boolean offHand) {
        // An empty hand gives Held.EMPTY; otherwise the id, display name, ItemKey and rod flag all
        // come from the same stack.
        class_1799 s = stack(offHand);
        if (s.method_7960()) {
            return Held.EMPTY;
        }
        String id = idOf(s);
        return new Held(id, s.method_7964().getString(), ItemKey.of(id), isRod(s));
    }

    @Override
    public boolean leftHanded() {
        class_310 mc = class_310.method_1551();
        // False whenever the client or the player is missing; otherwise true only when the
        // player's main arm is class_1306.field_6182.
        return mc != null && mc.field_1724 != null && mc.field_1724.method_6068() == class_1306.field_6182;
    }

    /** True when the given hand is the player's left arm. */
    private boolean leftArm(boolean offHand) {
        // Works as an XOR. For a right-handed player the main hand gives false != false = false
        // (right arm) and the off hand gives true (left arm); a left-handed player flips both.
        return offHand != leftHanded();
    }

    @Override
    public boolean editable(Target target, Scope scope, int field) {
        // fields 7 and up are the pivot
        boolean pivot = field >= 7;
        // fields 3 to 5 are the rotation
        boolean rotation = field >= 3 && field <= 5;
        // ITEM allows every field. ARM blocks the pivot always and the rotation only under ALL;
        // for example, field 4 with ARM and ALL gives false, and with ARM and TAG gives true. LINE
        // blocks the pivot and allows only the ITEM scope.
        return switch (target) {
            case ITEM -> true;
            case ARM -> !pivot && (!rotation || scope != Scope.ALL);
            case LINE -> !pivot && scope == Scope.ITEM;
        };
    }

    @Override
    public Range range(Target target, int field) {
        boolean line = target == Target.LINE;
        // Negative field numbers also land in this first branch and get an offset range.
        if (field <= 2) {
            return line ? LINE_OFFSET : OFFSET;
        }
        if (field <= 5) {
            return line ? LINE_ROTATION : ROTATION;
        }
        if (field == 6) {
            return line ? LINE_SCALE : SCALE_RANGE;
        }
        // Every target shares the pivot range, including LINE, even though editable never enables
        // pivot fields for LINE.
        return PIVOT;
    }

    @Override
    public float[] read(Target target, Scope scope, String set, boolean offHand) {
        // A null result means there is nothing to show for this target and scope. For example, a
        // set with no members, an empty hand for item tuning, no rod for LINE, or a profile lookup
        // that returns null.
        boolean left = leftArm(offHand);
        class_1799 held = stack(offHand);
        switch (target) {
            case ARM -> {
                if (scope == Scope.ALL) {
                    // Global arm values are expressed relative to the built-in default base;
                    // writeArm's ALL branch uses the same base, so a read followed by a write of
                    // unchanged values gives back the same pose.
                    return PoseShift.values(
                            ArmToolTuning.getGlobal(left), PunchyTuningConfig.getDefaultGlobalArmBase(left));
                }
                // Set scopes show the values of a reference member rather than the held stack; a
                // null reference means the set has no members.
                class_1799 ref = inSet(scope) ? reference(scope, set, held) : held;
                if (ref == null) {
                    return null;
                }
                // A reference can only be empty outside set scopes, when the hand is empty; that
                // case shows the EMPTY_HAND kind profile. Both branches are read relative to the
                // identity arm, as writeArm writes them.
                ArmToolTuning.Profile p = ref.method_7960()
                        ? ArmToolTuning.get(PlayerArmModelLayer.ToolKind.EMPTY_HAND, left)
                        : ArmToolTuning.resolveProfile(ref, armKindOf(ref), left);
                return p == null ? null : PoseShift.values(p, PoseShift.identityArm());
            }
            case LINE -> {
                // The line profile for the chosen arm is shown only while a fishing rod is held in
                // this hand.
                return isRod(held)
                        ? PoseShift.values(FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, left))
                        : null;
            }
            default -> {
                if (scope == Scope.ALL) {
                    return PoseShift.values(ToolTuning.getGlobal(left));
                }
                class_1799 ref = inSet(scope) ? reference(scope, set, held) : held;
                // Item tuning needs an actual item, so an empty reference gives null rather than a
                // profile.
                if (ref == null || ref.method_7960()) {
                    return null;
                }
                ToolTuning.Profile p = ToolTuning.resolveProfile(ref, kindOf(ref), left);
                return p == null ? null : PoseShift.values(p);
            }
        }
    }

    private static boolean inSet(Scope scope) {
        // Only TAG and GROUP are treated as sets; ALL and ITEM are handled separately by each
        // caller.
        return scope == Scope.TAG || scope == Scope.GROUP;
    }

    /**
     * The item a set scope displays values from: the held item when it is
     * already a member, else the first member.
     */
    private class_1799 reference(Scope scope, String set, class_1799 held) {
        List<class_1799> members = members(scope, set);
        if (members.isEmpty()) {
            return null;
        }
        if (!held.method_7960()) {
            String id = idOf(held);
            // Membership is matched by item id string, so a held stack with extra data still
            // counts as a member and is returned as is.
            for (class_1799 s : members) {
                if (idOf(s).equals(id)) {
                    return held;
                }
            }
        }
        // members() sorts by id, so the fallback is always the member with the smallest id.
        return members.get(0);
    }

    @Override
    public boolean write(Target target, Scope scope, String set, boolean offHand, float[] before, float[] after) {
        boolean left = leftArm(offHand);
        class_1799 held = stack(offHand);
        // The delta is computed once here. Set and global writes add it to each profile, so
        // profiles keep their own differences; single-item writes set `after` directly.
        float[] delta = PoseShift.delta(before, after);
        switch (target) {
            case ARM -> {
                return writeArm(scope, set, left, held, delta, after);
            }
            case LINE -> {
                if (!isRod(held)) {
                    return false;
                }
                // The line is always written as absolute values for the chosen arm only, and only
                // while a rod is held.
                FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, left, PoseShift.line(after));
                return true;
            }
            default -> {
                return writeItem(scope, set, left, held, delta, after);
            }
        }
    }

    private boolean writeItem(Scope scope, String set, boolean left, class_1799 held, float[] delta, float[] after) {
        if (scope == Scope.ALL) {
            // The global ALL scope moves the global profile, commits it, then moves the kind
            // profiles and every specific profile by the same delta. Relative offsets between them
            // are kept, and the method returns true.
            PoseShift.shift(ToolTuning.getGlobal(left), delta);
            ToolTuning.commitGlobal(left);
            for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
                ToolTuning.Profile p = ToolTuning.get(kind, left);
                if (p != null && !ToolTuning.isKindAttached(kind, left)) {
                    // only kinds not attached to the global are shifted here
                    PoseShift.shift(p, delta);
                }
            }
            // The predicate accepts every id, so all specific profiles for this arm move.
            for (ToolTuning.Profile p : PoseShift.specificProfiles(left, id -> true)) {
                PoseShift.shift(p, delta);
            }
            return true;
        }
        if (inSet(scope)) {
            List<class_1799> members = members(scope, set);
            if (members.isEmpty()) {
                return false;
            }
            // make sure every member has a specific profile so the whole set moves
            Set<String> ids = new HashSet<>();
            for (class_1799 s : members) {
                ToolTuning.getSpecificProfile(s, kindOf(s), left);
                ids.add(idOf(s));
            }
            for (ToolTuning.Profile p : PoseShift.specificProfiles(left, ids::contains)) {
                PoseShift.shift(p, delta);
            }
            return true;
        }
        // An empty hand has no item to tune, so the write is refused.
        if (held.method_7960()) {
            return false;
        }
        ToolTuning.Profile p = ToolTuning.getSpecificProfile(held, kindOf(held), left);
        if (p == null) {
            return false;
        }
        // A single item takes the edited values directly, replacing its previous specific values.
        PoseShift.set(p, after);
        return true;
    }

    private boolean writeArm(Scope scope, String set, boolean left, class_1799 held, float[] delta, float[] after) {
        if (scope == Scope.ALL) {
            // values are relative to the built-in global arm base
            PoseShift.set(ArmToolTuning.getGlobal(left),
                    PunchyTuningConfig.getDefaultGlobalArmBase(left), after);
            ArmToolTuning.commitGlobal(left);
            return true;
        }
        if (inSet(scope)) {
            List<class_1799> members = members(scope, set);
            if (members.isEmpty()) {
                return false;
            }
            // Each member keeps its own pose and only gains the delta. For example, a member
            // rotation of 10 with before 0 and after 5 becomes 15. Each member is committed one at
            // a time.
            for (class_1799 s : members) {
                class_2960 id = key(s);
                ArmToolTuning.Profile p = ArmToolTuning.getSpecificProfile(id, armKindOf(s), left);
                float[] v = PoseShift.values(p, PoseShift.identityArm());
                for (int i = 0; i < v.length; i++) {
                    v[i] += delta[i];
                }
                PoseShift.set(p, PoseShift.identityArm(), v);
                ArmToolTuning.commitSpecific(id, left);
            }
            return true;
        }
        if (held.method_7960()) {
            // An empty hand edits the shared EMPTY_HAND kind profile and commits that kind instead
            // of a per-item profile.
            ArmToolTuning.Profile p = ArmToolTuning.get(PlayerArmModelLayer.ToolKind.EMPTY_HAND, left);
            PoseShift.set(p, PoseShift.identityArm(), after);
            ArmToolTuning.commitKind(PlayerArmModelLayer.ToolKind.EMPTY_HAND, left);
            return true;
        }
        class_2960 id = key(held);
        // getSpecificProfile gives a profile for the held item id; it is overwritten with `after`
        // and committed for this arm.
        ArmToolTuning.Profile p = ArmToolTuning.getSpecificProfile(id, armKindOf(held), left);
        PoseShift.set(p, PoseShift.identityArm(), after);
        ArmToolTuning.commitSpecific(id, left);
        return true;
    }

    @Override
    public Runnable mirror(Target target, Scope scope, String set, boolean offHand) {
        // The current hand's arm is the source and the opposite arm the destination; null is
        // returned when nothing was changed, otherwise an undo Runnable.
        boolean left = leftArm(offHand);
        boolean other = !left;
        class_1799 held = stack(offHand);
        switch (target) {
            case LINE -> {
                if (!isRod(held)) {
                    return null;
                }
                // The destination's current line values are turned into a new Profile through
                // values/line before they are overwritten, so undo can apply them again.
                FishingLineProxyTuning.Profile was = PoseShift.line(PoseShift.values(
                        FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, other)));
                FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, other,
                        FishingLineProxyTuning.mirror(FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, left)));
                return () -> FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, other, was);
            }
            case ARM -> {
                return mirrorArm(scope, set, left, other, held);
            }
            default -> {
                return mirrorItem(scope, set, offHand, left, other, held);
            }
        }
    }

    private Runnable mirrorItem(Scope scope, String set, boolean offHand,
                                boolean left, boolean other, class_1799 held) {
        // The mirrored global is applied through writeItem as a delta from the destination's
        // current global. Kind and specific profiles on that side therefore move with it, exactly
        // as an edit would move them. Undo works out the delta from the state at undo time back to
        // `was`. An empty stack is passed because the ALL branch never reads it.
        if (scope == Scope.ALL) {
            float[] was = PoseShift.values(ToolTuning.getGlobal(other));
            float[] mirrored = PoseShift.values(ToolTuning.getGlobal(left).mirror());
            writeItem(Scope.ALL, null, other, class_1799.field_8037,
                    PoseShift.delta(was, mirrored), mirrored);
            return () -> {
                float[] now = PoseShift.values(ToolTuning.getGlobal(other));
                writeItem(Scope.ALL, null, other, class_1799.field_8037, PoseShift.delta(now, was), was);
            };
        }
        // In single scope an empty hand gives no targets, so mirroring does nothing and returns
        // null.
        List<class_1799> targets = inSet(scope)
                ? members(scope, set)
                : held.method_7960() ? List.of() : List.of(held);
        if (targets.isEmpty()) {
            return null;
        }
        List<Runnable> undo = new ArrayList<>();
        for (class_1799 s : targets) {
            VanillaFirstPersonItemLayer.ToolKind kind = kindOf(s);
            ToolTuning.Profile src = ToolTuning.getSpecificProfile(s, kind, left);
            ToolTuning.Profile dst = ToolTuning.getSpecificProfile(s, kind, other);
            // Items whose source or destination profile cannot be obtained are skipped and add no
            // undo step.
            if (src == null || dst == null) {
                continue;
            }
            float[] was = PoseShift.values(dst);
            PoseShift.set(dst, PoseShift.values(src.mirror()));
            undo.add(() -> {
                // Undo fetches the destination profile again at undo time instead of holding on to
                // `dst`.
                ToolTuning.Profile d = ToolTuning.getSpecificProfile(s, kind, other);
                if (d != null) {
                    PoseShift.set(d, was);
                }
            });
        }
        // Undo steps run in target order, one per mirrored item.
        return () -> undo.forEach(Runnable::run);
    }

    private Runnable mirrorArm(Scope scope, String set, boolean left, boolean other, class_1799 held) {
        if (scope == Scope.ALL) {
            // The destination global is copied before being replaced, so undo can restore it with
            // applyGlobal.
            ArmToolTuning.Profile was = PoseShift.copy(ArmToolTuning.getGlobal(other));
            ArmToolTuning.applyGlobal(other, ArmToolTuning.getGlobal(left).mirror());
            return () -> ArmToolTuning.applyGlobal(other, was);
        }
        // Unlike mirrorItem, the single scope keeps an empty held stack as a target; it is handled
        // by the EMPTY_HAND branch below, so in this scope the list is never empty.
        List<class_1799> targets = inSet(scope) ? members(scope, set) : List.of(held);
        if (targets.isEmpty()) {
            return null;
        }
        List<Runnable> undo = new ArrayList<>();
        for (class_1799 s : targets) {
            if (s.method_7960()) {
                PlayerArmModelLayer.ToolKind empty = PlayerArmModelLayer.ToolKind.EMPTY_HAND;
                ArmToolTuning.Profile was = PoseShift.copy(ArmToolTuning.get(empty, other));
                // The empty-hand kind profile of the source arm is mirrored onto the destination
                // arm, and undo applies the copy taken just before.
                ArmToolTuning.apply(empty, other, ArmToolTuning.get(empty, left).mirror());
                undo.add(() -> ArmToolTuning.apply(empty, other, was));
                continue;
            }
            class_2960 id = key(s);
            PlayerArmModelLayer.ToolKind kind = armKindOf(s);
            ArmToolTuning.Profile src = ArmToolTuning.getSpecificProfile(id, kind, left);
            ArmToolTuning.Profile dst = ArmToolTuning.getSpecificProfile(id, kind, other);
            // The destination is copied before copyFrom overwrites it, and is committed so the
            // store keeps the mirrored values. Undo fetches the profile again, restores the copy
            // and commits once more.
            ArmToolTuning.Profile was = PoseShift.copy(dst);
            dst.copyFrom(src.mirror());
            ArmToolTuning.commitSpecific(id, other);
            undo.add(() -> {
                ArmToolTuning.getSpecificProfile(id, kind, other).copyFrom(was);
                ArmToolTuning.commitSpecific(id, other);
            });
        }
        return () -> undo.forEach(Runnable::run);
    }

    private List<class_1799> members(Scope scope, String set) {
        // GROUP reads the custom groups; any other scope, in practice TAG, is looked up as a
        // registry tag.
        return scope == Scope.GROUP ? groupMembers(set) : members(set);
    }

    /**
     * Tag members cached per instance and keyed by tag id string; nothing in this class clears it.
     * An unknown tag therefore caches an empty list.
     */
    private final Map<String, List<class_1799>> tagMembers = new HashMap<>();

    private List<class_1799> members(String tag) {
        // A null tag gives an immutable empty list and is never cached.
        if (tag == null) {
            return List.of();
        }
        return tagMembers.computeIfAbsent(tag, t -> {
            List<class_1799> out = new ArrayList<>();
            // The first named tag whose id string matches is used; each of its entries becomes a
            // new stack, and the list is sorted by item id.
            class_7923.field_41178.method_40272()
                    .filter(named -> named.method_40251().comp_327().toString().equals(t))
                    .findFirst()
                    .ifPresent(named -> {
                        for (class_6880<class_1792> h : named) {
                            out.add(new class_1799(h.comp_349()));
                        }
                    });
            out.sort(Comparator.comparing(HandEditorData::idOf));
            return out;
        });
    }

    @Override
    public List<Tag> tags(String heldId) {
        List<Tag> out = new ArrayList<>();
        // Tags holding the held item come first, because false sorts before true on !holdsItem.
        // The rest follow in id order.
        class_7923.field_41178.method_40272().forEach(named -> addTag(out, named, heldId));
        out.sort(Comparator.comparing((Tag t) -> !t.holdsItem()).thenComparing(Tag::id));
        return out;
    }

    private static void addTag(List<Tag> out, class_6885.class_6888<class_1792> named, String heldId) {
        // Empty tags are left out of the list.
        int size = named.method_40247();
        if (size == 0) {
            return;
        }
        boolean holds = false;
        // A null heldId skips the scan, so holds stays false for every tag.
        if (heldId != null) {
            for (class_6880<class_1792> h : named) {
                if (heldId.equals(class_7923.field_41178.method_10221(h.comp_349()).toString())) {
                    holds = true;
                    break;
                }
            }
        }
        out.add(new Tag(named.method_40251().comp_327().toString(), size, holds));
    }

    @Override
    public List<String> tagItems(String tag) {
        List<String> ids = new ArrayList<>();
        // Ids come out in the sorted order of the cached members.
        for (class_1799 s : members(tag)) {
            ids.add(idOf(s));
        }
        return ids;
    }

    private static List<class_1799> groupMembers(String group) {
        List<class_1799> out = new ArrayList<>();
        // Not cached: the live CustomGroups map is read again on each call, and an unknown group
        // gives an empty list.
        List<String> ids = group == null ? null : CustomGroups.live().get(group);
        if (ids == null) {
            return out;
        }
        for (String id : ids) {
            class_2960 key = id == null ? null : class_2960.method_12829(id);
            // Null ids, ids that give no key and ids with no registered item all resolve to
            // class_1802.field_8162, and those entries are dropped below.
            class_1792 item = key == null ? class_1802.field_8162
                    : class_7923.field_41178.method_17966(key).orElse(class_1802.field_8162);
            if (item != class_1802.field_8162) {
                out.add(new class_1799(item));
            }
        }
        out.sort(Comparator.comparing(HandEditorData::idOf));
        return out;
    }

    @Override
    public List<Group> groups(String heldId) {
        List<Group> out = new ArrayList<>();
        for (var e : CustomGroups.live().entrySet()) {
            String name = e.getKey();
            List<String> items = e.getValue();
            // Entries with a null name or a null item list are skipped.
            if (name == null || items == null) {
                continue;
            }
            boolean holds = heldId != null && items.contains(heldId);
            // The size counts raw list entries, including ids that groupMembers would drop.
            out.add(new Group(name, items.size(), holds,
                    CustomGroups.fromPack(name), CustomGroups.own(name)));
        }
        // Groups holding the held item come first, then the rest by case-insensitive name.
        out.sort(Comparator.comparing((Group g) -> !g.holdsItem())
                .thenComparing(g -> g.name().toLowerCase(Locale.ROOT)));
        return out;
    }

    @Override
    public List<String> groupItems(String group) {
        List<String> ids = group == null ? null : CustomGroups.live().get(group);
        // TreeSet removes duplicate ids and sorts them; the result is a new mutable list.
        return ids == null ? List.of() : new ArrayList<>(new TreeSet<>(ids));
    }

    /**
     * Built lazily on the first items() call and then reused as an immutable list.
     */
    private List<ItemChoice> itemChoices;

    @Override
    public List<ItemChoice> items() {
        if (itemChoices == null) {
            List<ItemChoice> out = new ArrayList<>();
            for (class_1792 item : class_7923.field_41178) {
                // The class_1802.field_8162 entry is left out of the choices.
                if (item == class_1802.field_8162) {
                    continue;
                }
                String id = class_7923.field_41178.method_10221(item).toString();
                String name;
                // If reading the display name throws, or the name is blank, the id is shown
                // instead.
                try {
                    name = new class_1799(item).method_7964().getString();
                } catch (RuntimeException e) {
                    name = id;
                }
                out.add(new ItemChoice(id, name == null || name.isBlank() ? id : name));
            }
            // Sorted by lower-case name, with the id breaking ties between items of equal name.
            out.sort(Comparator.comparing((ItemChoice c) -> c.name().toLowerCase(Locale.ROOT))
                    .thenComparing(ItemChoice::id));
            itemChoices = List.copyOf(out);
        }
        return itemChoices;
    }

    @Override
    public String groupName(String typed) {
        if (typed == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Upper-cases the input and keeps only A-Z, 0-9 and '_'. For example, "my sword.v2!"
        // becomes "MY_SWORD_V2". Letters outside A-Z, such as accented ones, are dropped.
        for (char c : typed.toUpperCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
                out.append(c);
            } else if (c == ' ' || c == '-' || c == '.') {
                out.append('_'); // natural word separators for a compound name
            }
            // any other character is dropped
        }
        return out.toString();
    }

    private static boolean isKindName(String name) {
        // The match ignores case and covers both kind enums, so a group cannot be named after any
        // item or arm kind.
        String upper = name.toUpperCase(Locale.ROOT);
        for (VanillaFirstPersonItemLayer.ToolKind k : VanillaFirstPersonItemLayer.ToolKind.values()) {
            if (k.name().equals(upper)) {
                return true;
            }
        }
        for (PlayerArmModelLayer.ToolKind k : PlayerArmModelLayer.ToolKind.values()) {
            if (k.name().equals(upper)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public GroupProblem checkGroup(String oldName, String name, List<String> items) {
        // Checks run in a fixed order and the first problem found is returned, so a blank name
        // reports NO_NAME even if items are missing too.
        if (name == null || name.isBlank()) {
            return GroupProblem.NO_NAME;
        }
        if (isKindName(name)) {
            return GroupProblem.KIND_NAME;
        }
        // a name already held by a group other than the one being edited is taken
        String taken = CustomGroups.existing(name);
        // Saving a group under its current name passes, because the name found equals oldName.
        if (taken != null && !taken.equals(oldName)) {
            return GroupProblem.TAKEN;
        }
        if (items == null || items.isEmpty()) {
            return GroupProblem.NO_ITEMS;
        }
        return GroupProblem.NONE;
    }

    @Override
    public boolean saveGroup(String oldName, String name, List<String> items) {
        // Validation runs again here, so an invalid group is never written.
        if (checkGroup(oldName, name, items) != GroupProblem.NONE) {
            return false;
        }
        // A rename removes the old entry before the new one is stored; items are stored without
        // duplicates and in sorted order.
        if (oldName != null && !oldName.equals(name)) {
            CustomGroups.remove(oldName); // renamed: drop the old entry
        }
        return CustomGroups.put(name, new ArrayList<>(new TreeSet<>(items)));
    }

    @Override
    public boolean deleteGroup(String name) {
        // A null name returns false without calling CustomGroups.
        return name != null && CustomGroups.remove(name);
    }

    @Override
    public String profileInUse() {
        return HandPoseProfiles.inUse();
    }

    @Override
    public String suggestedName() {
        // Fixed default name offered to the user when saving.
        return "hand_poses";
    }

    @Override
    public boolean save(String name) {
        return HandPoseProfiles.saveFromEditor(name);
    }

    @Override
    public String exportHelper() {
        // The export path is returned only when the export reports success; otherwise null.
        return PunchyTuningConfig.exportTuningHelperDevAndOpen() ? EXPORT_FILE : null;
    }

    /**
     * Baseline captured by captureBaseline: item, arm and line state for each arm. The globals
     * stay null until the first capture.
     */
    private ToolTuning.Profile baseItemRight;
    private ToolTuning.Profile baseItemLeft;
    /**
     * The specific-override maps start empty, so the restore loops do nothing if no capture has
     * happened.
     */
    private Map<class_2960, ToolTuning.SpecificSnapshot> baseItemSpecifics = new HashMap<>();
    private ArmToolTuning.Profile baseArmRight;
    private ArmToolTuning.Profile baseArmLeft;
    private Map<class_2960, ArmToolTuning.SpecificSnapshot> baseArmSpecifics = new HashMap<>();
    private FishingLineProxyTuning.Profile baseLineRight;
    private FishingLineProxyTuning.Profile baseLineLeft;

    @Override
    public void captureBaseline() {
        // snapshot both hands' globals, the specific overrides and the rod line
        baseItemRight = ToolTuning.snapshotGlobal(false);
        baseItemLeft = ToolTuning.snapshotGlobal(true);
        // The snapshot maps are copied into new HashMaps, so later changes to this instance's map
        // structure cannot alter the returned snapshot.
        baseItemSpecifics = new HashMap<>(ToolTuning.snapshotSpecifics());
        baseArmRight = ArmToolTuning.snapshotGlobal(false);
        baseArmLeft = ArmToolTuning.snapshotGlobal(true);
        baseArmSpecifics = new HashMap<>(ArmToolTuning.snapshotSpecifics());
        // The line values go through values/line to build a new Profile for each arm.
        baseLineRight = PoseShift.line(PoseShift.values(
                FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, false)));
        baseLineLeft = PoseShift.line(PoseShift.values(
                FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, true)));
    }

    @Override
    public void restoreBaseline() {
        // Without a captured baseline there is nothing to replay, so the stores are left
        // untouched.
        if (baseItemRight == null || baseItemLeft == null
                || baseArmRight == null || baseArmLeft == null) {
            return;
        }
        // reload the active profile (or the defaults), then replay the
        // captured baseline over it
        Path active = TuningProfileManager.getActiveProfileFilePath();
        // The active profile file is reloaded first, or the defaults if there is no active path or
        // the load fails. The baseline is then applied on top; reversing this order would let the
        // reload overwrite the baseline.
        if (active == null || !PunchyTuningConfig.applyProfileFromFileLight(active)) {
            PunchyTuningConfig.applyLoadedDefaultsOnly();
        }
        ToolTuning.applyGlobal(false, baseItemRight);
        ToolTuning.applyGlobal(true, baseItemLeft);
        for (var e : baseItemSpecifics.entrySet()) {
            // Entries with a null key, snapshot or kind are skipped.
            if (e.getKey() != null && e.getValue() != null && e.getValue().kind() != null) {
                ToolTuning.applySpecific(e.getKey(), e.getValue().kind(), null,
                        e.getValue().right(), e.getValue().left());
            }
        }
        ArmToolTuning.applyGlobal(false, baseArmRight);
        ArmToolTuning.applyGlobal(true, baseArmLeft);
        for (var e : baseArmSpecifics.entrySet()) {
            // Arm specifics are replayed with the same checks as item specifics.
            if (e.getKey() != null && e.getValue() != null && e.getValue().kind() != null) {
                ArmToolTuning.applySpecific(e.getKey(), e.getValue().kind(),
                        e.getValue().right(), e.getValue().left());
            }
        }
        // Each line profile is applied only if it was captured.
        if (baseLineRight != null) {
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, false, baseLineRight);
        }
        if (baseLineLeft != null) {
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, true, baseLineLeft);
        }
    }
}
