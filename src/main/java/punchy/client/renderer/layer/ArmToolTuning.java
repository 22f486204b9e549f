/*
 * Keeps the first-person arm poses in the armLeft and armRight fields of the same tuning slots
 * that hold the held-item poses. A kind's arm pose is created the first time it is read, as an
 * identity right arm plus its mirror, so get never returns null. resolveProfile picks the item's
 * own pose, else the kind's. The global pose is only read through getGlobal. Edits change the
 * degrees in place and the matching commit method refreshes the radians, while the apply and
 * snapshot methods copy values.
 */
package punchy.client.renderer.layer;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import punchy.client.render.ToolKindResolver;
import punchy.config.PunchyTuningConfig;

/**
 * First-person arm poses: a global one, and per tool kind and per item a pose laid on top of it
 * (identity = no change); each per hand. Read from and edited in the live tuning
 * ({@link PunchyTuningConfig#current()}).
 */
public final class ArmToolTuning {

    private ArmToolTuning() {
    }

    /** An arm pose: offset, rotation in degrees and scale; the identity when new. */
    public static final class Profile {
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        /**
         * scale starts at 1 and everything else at 0, which is what makes a new Profile the
         * identity.
         */
        public float scale = 1f;
        /** The rotation in radians, as of the last {@link #recomputeRadians()}. */
        public transient float radX;
        public transient float radY;
        public transient float radZ;

        /** Brings the radians up to date with the degrees. */
        public void recomputeRadians() {
            // The same float narrowing as the held-item profile. For example, rotZ 45 gives a radZ
            // of about 0.785.
            radX = (float) Math.toRadians(rotX);
            radY = (float) Math.toRadians(rotY);
            radZ = (float) Math.toRadians(rotZ);
        }

        /** The pose for the other arm: offX, rotY and rotZ negated. */
        public Profile mirror() {
            // copyFrom takes every value first, then only three values are flipped. For example,
            // offX 0.3, rotY 20 and rotZ 5 become -0.3, -20 and -5. The radians are recomputed
            // after the flip because copyFrom worked them out from the unflipped degrees.
            Profile p = new Profile();
            p.copyFrom(this);
            p.offX = -offX;
            p.rotY = -rotY;
            p.rotZ = -rotZ;
            p.recomputeRadians();
            return p;
        }

        /** Takes every value of {@code other}. */
        public void copyFrom(Profile other) {
            offX = other.offX;
            offY = other.offY;
            offZ = other.offZ;
            rotX = other.rotX;
            rotY = other.rotY;
            rotZ = other.rotZ;
            scale = other.scale;
            // The radians are recomputed from the copied degrees rather than copied, so a source
            // with stale radians still gives a current target.
            recomputeRadians();
        }

        private Profile copy() {
            Profile p = new Profile();
            p.copyFrom(this);
            return p;
        }
    }

    /** An item's arm poses as they were, with the arm kind they were made for. */
    public record SpecificSnapshot(PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
    }

    private static String key(PlayerArmModelLayer.ToolKind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    private static Profile hand(PunchyTuningConfig.Slot slot, boolean left) {
        // Returns the live object or null. No slot is created here.
        return slot == null ? null : left ? slot.armLeft : slot.armRight;
    }

    /** The global arm pose of a hand (the live one, never null). */
    public static Profile getGlobal(boolean left) {
        return hand(PunchyTuningConfig.current().global, left);
    }

    /** Makes an edit of the global arm pose take effect. */
    public static void commitGlobal(boolean left) {
        getGlobal(left).recomputeRadians();
    }

    /** The kind's arm pose; made (the identity, both arms) when missing. */
    public static Profile get(PlayerArmModelLayer.ToolKind kind, boolean left) {
        // On first read, computeIfAbsent adds an empty kind slot to the live tuning, so reading a
        // kind also writes to the config.
        return withHands(PunchyTuningConfig.current().kinds.computeIfAbsent(key(kind), k -> new PunchyTuningConfig.Slot()), left);
    }

    private static Profile withHands(PunchyTuningConfig.Slot slot, boolean left) {
        // The right arm is made first and the left is mirrored from it. An existing right arm with
        // no left one therefore gets a left that mirrors it. An identity mirrors to an identity,
        // because negating zeros changes nothing.
        if (slot.armRight == null) slot.armRight = new Profile();
        if (slot.armLeft == null) slot.armLeft = slot.armRight.mirror();
        return left ? slot.armLeft : slot.armRight;
    }

    /** The stack's arm pose: its item's own, else its kind's; null for a null stack. */
    public static Profile resolveProfile(class_1799 stack, PlayerArmModelLayer.ToolKind kind, boolean left) {
        // Only null is turned away. An empty stack still goes through itemSlot and, failing that,
        // the kind.
        if (stack == null) return null;
        Profile own = hand(PunchyTuningConfig.itemSlot(stack), left);
        // kind must be non-null when the item has no pose of its own, because key calls
        // kind.name().
        return own != null ? own : get(kind, left);
    }

    /** The item's own arm pose; made (both arms, from its kind's poses) when missing. */
    public static Profile getSpecificProfile(class_2960 itemId, PlayerArmModelLayer.ToolKind kind, boolean left) {
        PunchyTuningConfig.Slot slot = PunchyTuningConfig.current().items
                .computeIfAbsent(itemId.toString(), k -> new PunchyTuningConfig.Slot());
        // Each missing arm is seeded with a copy of the kind's pose, which get creates if needed.
        // The global arm pose is never used as the seed.
        if (slot.armRight == null) slot.armRight = get(kind, false).copy();
        if (slot.armLeft == null) slot.armLeft = get(kind, true).copy();
        // The arm kind is stored once. A later call with another kind keeps the first.
        if (slot.armKind == null) slot.armKind = key(kind);
        return left ? slot.armLeft : slot.armRight;
    }

    /** Makes an edit of the item's arm pose take effect. */
    public static void commitSpecific(class_2960 itemId, boolean left) {
        // A missing slot or hand does nothing. Unlike getSpecificProfile, this creates no slot.
        Profile p = hand(PunchyTuningConfig.current().items.get(itemId.toString()), left);
        if (p != null) p.recomputeRadians();
    }

    /** Makes an edit of the kind's arm pose take effect. */
    public static void commitKind(PlayerArmModelLayer.ToolKind kind, boolean left) {
        get(kind, left).recomputeRadians();
    }

    /** Sets the global arm pose of a hand to the values of {@code profile}. */
    public static void applyGlobal(boolean left, Profile profile) {
        // The values are copied into the live object, so references handed out earlier stay live.
        // ToolTuning.applyGlobal, by contrast, swaps the object out.
        getGlobal(left).copyFrom(profile);
    }

    /** Sets the kind's arm pose of a hand to the values of {@code profile}. */
    public static void apply(PlayerArmModelLayer.ToolKind kind, boolean left, Profile profile) {
        get(kind, left).copyFrom(profile);
    }

    /** A copy of the global arm pose of a hand. */
    public static Profile snapshotGlobal(boolean left) {
        return getGlobal(left).copy();
    }

    /** Copies of every item's own arm poses, by item id. */
    public static Map<class_2960, SpecificSnapshot> snapshotSpecifics() {
        Map<class_2960, SpecificSnapshot> out = new LinkedHashMap<>();
        for (Map.Entry<String, PunchyTuningConfig.Slot> e : PunchyTuningConfig.current().items.entrySet()) {
            PunchyTuningConfig.Slot slot = e.getValue();
            class_2960 id = class_2960.method_12829(e.getKey());
            // A slot with item poses but no arm poses is skipped, as is a key that does not parse.
            if (slot == null || slot.armRight == null || slot.armLeft == null || id == null) continue;
            out.put(id, new SpecificSnapshot(kindOf(slot.armKind, id), slot.armRight.copy(), slot.armLeft.copy()));
        }
        return out;
    }

    /** The arm kind an item's poses were made for: as stored, else the item's own arm kind. */
    private static PlayerArmModelLayer.ToolKind kindOf(String stored, class_2960 id) {
        for (PlayerArmModelLayer.ToolKind kind : PlayerArmModelLayer.ToolKind.values()) {
            if (key(kind).equals(stored)) return kind;
        }
        class_1799 stack = class_7923.field_41178.method_17966(id).map(class_1799::new).orElse(class_1799.field_8037);
        // resolveArmKind only reaches the AXE fallback for an item kind that has no arm constant,
        // such as INGREDIENT.
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    /** Sets an item's arm poses (copies; a null pose is left as it is) and arm kind. */
    public static void applySpecific(class_2960 itemId, PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
        PunchyTuningConfig.Slot slot = PunchyTuningConfig.current().items
                .computeIfAbsent(itemId.toString(), k -> new PunchyTuningConfig.Slot());
        // A null kind keeps the stored arm kind, and a null pose leaves that arm unchanged.
        slot.armKind = kind == null ? slot.armKind : key(kind);
        if (right != null) slot.armRight = right.copy();
        if (left != null) slot.armLeft = left.copy();
    }
}
