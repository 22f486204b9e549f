/*
 * Keeps the held-item poses in the live tuning config and picks one for each stack and hand: the
 * item's own slot, else its kind's slot, else the global slot. An item's own pose is created when
 * first asked for, by copying whatever that hand showed before, so creating it does not change how
 * the item is drawn. The snapshot and apply methods copy Profiles in and out, while the get
 * methods hand out the live objects. Rotations are stored in degrees, and the cached radians go
 * stale after an edit until recomputeRadians runs. Custom animation lists are built from override
 * entries, then item-or-kind entries, then default entries.
 */
package punchy.client.render;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig;

/**
 * Held-item poses (global, per tool kind, per item; each per hand) and the per-item custom
 * animations, read from and edited in the live tuning ({@link PunchyTuningConfig#current()}).
 */
public final class ToolTuning {

    private ToolTuning() {
    }

    /** A held-item pose: offset, rotation in degrees, scale and pivot. */
    public static final class Profile {
        public float scale;
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float pivotX;
        public float pivotY;
        public float pivotZ;
        /** Clips keep the arm tuning while this pose is held (null = no). */
        public Boolean keepArmTuning;
        /** Clips keep the arm tuning on the arm that triggered them (null = no). */
        public Boolean keepTriggerArmTuning;
        /** The rotation in radians, as of the last {@link #recomputeRadians()}. */
        public transient float radX;
        public transient float radY;
        public transient float radZ;

        /**
         * scale starts at 1 rather than the float default, and every offset, rotation and pivot
         * starts at 0. The radians stay 0 and the flags stay null until they are set.
         */
        private Profile() {
            this.scale = 1f;
        }

        /**
         * Leaves the flags null and the radians at 0. withFlags fills both in for the copies made
         * here.
         */
        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ,
                       float pivotX, float pivotY, float pivotZ) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
        }

        /** Brings the radians up to date with the degrees. */
        public void recomputeRadians() {
            // Math.toRadians works in double and the cast narrows back to float. For example, rotY
            // 90 gives a radY of about 1.5708.
            radX = (float) Math.toRadians(rotX);
            radY = (float) Math.toRadians(rotY);
            radZ = (float) Math.toRadians(rotZ);
        }

        /** The pose for the other hand: offX, rotY, rotZ and pivotX negated. */
        public Profile mirror() {
            // Example: offX 0.2, rotY 30, rotZ -10 and pivotX 0.1 become -0.2, -30, 10 and -0.1.
            // Scale, rotX and the Y and Z of the offset and pivot stay as they are.
            return withFlags(new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ, -pivotX, pivotY, pivotZ));
        }

        private Profile copy() {
            return withFlags(new Profile(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ));
        }

        /**
         * Carries both flags over and computes fresh radians, so every copy or mirror is ready to
         * draw even when this profile's radians were stale.
         */
        private Profile withFlags(Profile p) {
            p.keepArmTuning = keepArmTuning;
            p.keepTriggerArmTuning = keepTriggerArmTuning;
            p.recomputeRadians();
            return p;
        }
    }

    /** An item's poses as they were, with the kind they were made for. */
    public record SpecificSnapshot(ToolKind kind, Profile right, Profile left) {
    }

    /**
     * For example, FISHING_ROD gives "fishing_rod", the key used in the kinds map and in
     * Slot.kind. Locale.ROOT keeps the key the same whatever the default locale is.
     */
    private static String key(ToolKind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    private static Profile hand(PunchyTuningConfig.Slot slot, boolean left) {
        // A null slot gives null for either hand, and callers take null to mean they should fall
        // back a level.
        return slot == null ? null : left ? slot.left : slot.right;
    }

    /**
     * The pose a stack is drawn with: its item's own, else its kind's, else the global one. The
     * stack may be null.
     */
    public static Profile resolveProfile(class_1799 stack, ToolKind kind, boolean left) {
        // Each hand is resolved on its own, so an item slot that holds only the other hand's pose
        // still falls back for this hand.
        Profile own = hand(PunchyTuningConfig.itemSlot(stack), left);
        return own != null ? own : kindOrGlobal(kind, left);
    }

    private static Profile kindOrGlobal(ToolKind kind, boolean left) {
        // A null kind skips the kind level and goes straight to the global pose.
        Profile p = kind == null ? null : get(kind, left);
        return p != null ? p : getGlobal(left);
    }

    /** The global pose of a hand (the live one, never null). */
    public static Profile getGlobal(boolean left) {
        // This is the live object, so edits to its degrees are stored at once. The radians it
        // draws with wait for commitGlobal.
        return hand(PunchyTuningConfig.current().global, left);
    }

    /** Makes an edit of the global pose take effect. */
    public static void commitGlobal(boolean left) {
        getGlobal(left).recomputeRadians();
    }

    /** The kind's own pose, or null when the kind follows the global pose. */
    public static Profile get(ToolKind kind, boolean left) {
        // The kinds map is only read here. Unlike ArmToolTuning.get, a missing kind stays missing.
        return hand(PunchyTuningConfig.current().kinds.get(key(kind)), left);
    }

    /** True when the kind has no pose of its own and so moves with the global pose. */
    public static boolean isKindAttached(ToolKind kind, boolean left) {
        return get(kind, left) == null;
    }

    /**
     * The item's own pose; made (both hands, from the poses it showed so far) when missing. Null
     * for a null or empty stack.
     */
    public static Profile getSpecificProfile(class_1799 stack, ToolKind kind, boolean left) {
        if (stack == null || stack.method_7960()) return null;
        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        // computeIfAbsent adds the slot to the live tuning, so asking for the pose also writes an
        // entry to the config.
        PunchyTuningConfig.Slot slot = PunchyTuningConfig.current().items.computeIfAbsent(id, k -> new PunchyTuningConfig.Slot());
        // Each missing hand is seeded with a copy of what it showed before. Because it is a copy,
        // later edits do not reach the kind pose or the global pose.
        if (slot.right == null) slot.right = kindOrGlobal(kind, false).copy();
        if (slot.left == null) slot.left = kindOrGlobal(kind, true).copy();
        // A kind that is already stored is kept, even if the kind passed now is different.
        if (slot.kind == null && kind != null) slot.kind = key(kind);
        return left ? slot.left : slot.right;
    }

    /** A copy of the global pose of a hand. */
    public static Profile snapshotGlobal(boolean left) {
        // A detached copy with fresh radians. Later edits to the live pose do not reach it.
        return getGlobal(left).copy();
    }

    /** Copies of every item's own poses, by item id. */
    public static Map<class_2960, SpecificSnapshot> snapshotSpecifics() {
        // The LinkedHashMap keeps the items map's iteration order.
        Map<class_2960, SpecificSnapshot> out = new LinkedHashMap<>();
        for (Map.Entry<String, PunchyTuningConfig.Slot> e : PunchyTuningConfig.current().items.entrySet()) {
            PunchyTuningConfig.Slot slot = e.getValue();
            // A key that does not parse gives null and is skipped. So is a slot missing either
            // hand, so the result only holds complete pairs.
            class_2960 id = class_2960.method_12829(e.getKey());
            if (slot == null || slot.right == null || slot.left == null || id == null) continue;
            // The profiles are copied, so edits made after the snapshot do not change it.
            out.put(id, new SpecificSnapshot(kindOf(slot.kind, id), slot.right.copy(), slot.left.copy()));
        }
        return out;
    }

    /** The kind an item's poses were made for: as stored, else the item's own kind. */
    private static ToolKind kindOf(String stored, class_2960 id) {
        // A stored key that is null or matches no constant falls through to resolving the item
        // itself.
        for (ToolKind kind : ToolKind.values()) {
            if (key(kind).equals(stored)) return kind;
        }
        // method_17966 gives an Optional, so an id missing from the registry falls back to
        // class_1799.field_8037 instead of failing.
        class_1799 stack = class_7923.field_41178.method_17966(id).map(class_1799::new).orElse(class_1799.field_8037);
        return ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT);
    }

    /** Sets the global pose of a hand to a copy of {@code profile}. */
    public static void applyGlobal(boolean left, Profile profile) {
        // The slot's reference is replaced, so an object that getGlobal handed out earlier is no
        // longer the live pose. The copy already carries fresh radians.
        PunchyTuningConfig.Slot global = PunchyTuningConfig.current().global;
        if (left) {
            global.left = profile.copy();
        } else {
            global.right = profile.copy();
        }
    }

    /**
     * Sets an item's poses (copies; a null pose is left as it is), its kind and, unless null, its
     * mix-pack option.
     */
    public static void applySpecific(class_2960 itemId, ToolKind kind, String mixPackOption, Profile right, Profile left) {
        PunchyTuningConfig.Slot slot = PunchyTuningConfig.current().items
                .computeIfAbsent(itemId.toString(), k -> new PunchyTuningConfig.Slot());
        // A null kind keeps the stored one, and a given kind overwrites it. getSpecificProfile, by
        // contrast, never replaces a stored kind.
        slot.kind = kind == null ? slot.kind : key(kind);
        if (mixPackOption != null) slot.mix_pack_option = mixPackOption;
        // Copies recompute their radians, so the applied poses need no commit.
        if (right != null) slot.right = right.copy();
        if (left != null) slot.left = left.copy();
    }

    /**
     * The stack's custom animation entries (its item's, else its kind's), after those its held
     * Bedrock item definition gives, or null.
     */
    public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimationWithoutDefaults(class_1799 stack) {
        List<PunchyTuningConfig.CustomAnimationEntry> own = PunchyTuningConfig.pick(stack, s -> s.customAnimation);
        List<PunchyTuningConfig.CustomAnimationEntry> overrides = PunchyAnimationManager.getItemOverrides(stack);
        if (overrides == null) return own;
        // The result is a new list: the overrides first, then the stack's own entries if there are
        // any.
        List<PunchyTuningConfig.CustomAnimationEntry> all = new ArrayList<>(overrides);
        if (own != null) all.addAll(own);
        return all;
    }

    /** The stack's own entries followed by the default entries for every item, or null for none. */
    public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimation(class_1799 stack) {
        List<PunchyTuningConfig.CustomAnimationEntry> own = getCustomAnimationWithoutDefaults(stack);
        List<PunchyTuningConfig.CustomAnimationEntry> defaults = PunchyTuningConfig.current().customAnimation;
        // With no defaults, the result of the step above is returned unchanged, and it may be
        // null.
        if (defaults == null || defaults.isEmpty()) return own;
        // For example, own [a, b] and defaults [c] give [a, b, c]. A null own list leaves only the
        // defaults.
        List<PunchyTuningConfig.CustomAnimationEntry> all = new ArrayList<>();
        if (own != null) all.addAll(own);
        all.addAll(defaults);
        return all;
    }

    /** The stack's Better Combat entries (its item's, else its kind's), or null. */
    public static List<PunchyTuningConfig.BetterCombatEntry> getBetterCombat(class_1799 stack) {
        return PunchyTuningConfig.pick(stack, s -> s.betterCombat);
    }

    /** The bone physics set on the stack's item itself, or null. */
    public static JsonObject getSpecificBonePhysics(class_1799 stack) {
        // Only the item's own slot is read. Unlike the poses, there is no fallback to the kind or
        // the global slot.
        PunchyTuningConfig.Slot slot = PunchyTuningConfig.itemSlot(stack);
        return slot == null ? null : slot.bonePhysics;
    }
}
