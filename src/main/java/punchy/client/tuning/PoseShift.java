/*
 * Converts pose profiles to and from flat float arrays so the editor can edit, compare and shift
 * them the same way. Held-item poses use ten values, while fishing lines and arms use seven. Arm
 * arrays are relative to a base pose, with differences for offset and rotation and a ratio for
 * scale, and the matching set applies them back. delta and shift carry a change made on one pose
 * onto others, such as the per-item poses that specificProfiles collects as live objects.
 */
package punchy.client.tuning;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.config.PunchyTuningConfig;

/**
 * Poses as the hand editor's field arrays: 0 to 2 offset, 3 to 5 rotation (degrees), 6 scale,
 * 7 to 9 pivot (held items only). Every array returned is new.
 */
final class PoseShift {

    private PoseShift() {
    }

    static float[] values(ToolTuning.Profile p) {
        return new float[] {p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ, p.scale, p.pivotX, p.pivotY, p.pivotZ};
    }

    static float[] values(FishingLineProxyTuning.Profile p) {
        return new float[] {p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ, p.scale};
    }

    /** The arm pose relative to {@code base}: offsets and rotations as differences, the scale as a factor. */
    static float[] values(ArmToolTuning.Profile p, ArmToolTuning.Profile base) {
        // Example: a base scale of 2 and a pose scale of 3 give 1.5; a base scale of 0 gives
        // infinity or NaN.
        return new float[] {p.offX - base.offX, p.offY - base.offY, p.offZ - base.offZ,
                p.rotX - base.rotX, p.rotY - base.rotY, p.rotZ - base.rotZ, p.scale / base.scale};
    }

    /** The arm pose that changes nothing. */
    static ArmToolTuning.Profile identityArm() {
        return new ArmToolTuning.Profile();
    }

    static ArmToolTuning.Profile copy(ArmToolTuning.Profile p) {
        ArmToolTuning.Profile copy = new ArmToolTuning.Profile();
        copy.copyFrom(p);
        return copy;
    }

    /** {@code after} minus {@code before}, field by field. */
    static float[] delta(float[] before, float[] after) {
        // Only the shared prefix is compared: a ten-value held pose against a seven-value line
        // gives seven differences.
        float[] d = new float[Math.min(before.length, after.length)];
        for (int i = 0; i < d.length; i++) {
            d[i] = after[i] - before[i];
        }
        return d;
    }

    static FishingLineProxyTuning.Profile line(float[] v) {
        FishingLineProxyTuning.Profile p = new FishingLineProxyTuning.Profile();
        p.offX = v[0];
        p.offY = v[1];
        p.offZ = v[2];
        p.rotX = v[3];
        p.rotY = v[4];
        p.rotZ = v[5];
        p.scale = v[6];
        return p;
    }

    /** Adds {@code delta} to the pose's fields. */
    static void shift(ToolTuning.Profile p, float[] delta) {
        float[] v = values(p);
        // A shorter delta moves only the leading fields; a seven-value delta leaves the pivot as
        // it was.
        for (int i = 0; i < Math.min(v.length, delta.length); i++) {
            v[i] += delta[i];
        }
        set(p, v);
    }

    static void set(ToolTuning.Profile p, float[] v) {
        p.offX = v[0];
        p.offY = v[1];
        p.offZ = v[2];
        p.rotX = v[3];
        p.rotY = v[4];
        p.rotZ = v[5];
        p.scale = v[6];
        // The pivot is written only from full ten-value arrays; a seven-value array leaves it
        // unchanged.
        if (v.length > 9) {
            p.pivotX = v[7];
            p.pivotY = v[8];
            p.pivotZ = v[9];
        }
        // Runs after every field is written, so it sees the final values.
        p.recomputeRadians();
    }

    /** Sets the arm pose to {@code base} plus the relative values (the inverse of {@link #values(ArmToolTuning.Profile, ArmToolTuning.Profile)}). */
    static void set(ArmToolTuning.Profile p, ArmToolTuning.Profile base, float[] v) {
        p.offX = base.offX + v[0];
        p.offY = base.offY + v[1];
        p.offZ = base.offZ + v[2];
        p.rotX = base.rotX + v[3];
        p.rotY = base.rotY + v[4];
        p.rotZ = base.rotZ + v[5];
        // Multiplies where values divided, so calling set with the same base and the array from
        // values gives back the original pose.
        p.scale = base.scale * v[6];
        p.recomputeRadians();
    }

    /** The items' own held poses of one hand, for the item ids the filter accepts. */
    static Iterable<ToolTuning.Profile> specificProfiles(boolean left, Predicate<String> itemIds) {
        List<ToolTuning.Profile> out = new ArrayList<>();
        for (Map.Entry<String, PunchyTuningConfig.Slot> e : PunchyTuningConfig.current().items.entrySet()) {
            // Null slots and hands with no pose of their own are skipped. The profiles returned
            // are the tuning's own objects, so shifting them edits the tuning.
            ToolTuning.Profile p = e.getValue() == null ? null : left ? e.getValue().left : e.getValue().right;
            if (p != null && itemIds.test(e.getKey())) {
                out.add(p);
            }
        }
        return out;
    }
}
