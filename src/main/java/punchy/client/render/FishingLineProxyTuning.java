/*
 * Looks up and edits the line's attach pose for each item kind and hand in the shared live tuning,
 * and creates the entries on first use. get fills in what is missing, so callers always get a
 * Profile and can change it in place. apply copies values into that stored instance rather than
 * replacing it, so any reference handed out earlier sees the change.
 */
package punchy.client.render;

import java.util.Locale;

import punchy.config.PunchyTuningConfig;

/**
 * Where the fishing line leaves the held item, per kind and hand, kept in the live tuning
 * ({@link PunchyTuningConfig#current()}).
 */
public final class FishingLineProxyTuning {

    private FishingLineProxyTuning() {
    }

    /** The items that cast a line. */
    public enum Kind {
        ROD
    }

    /** A line pose: offset, rotation in degrees and scale; the identity when new. */
    public static final class Profile {
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float scale = 1f;
    }

    /** The kind's line pose for a hand; made (the identity, mirrored for the left) when missing. */
    public static Profile get(Kind kind, boolean left) {
        // The key is the kind's name in lower case, e.g. ROD gives "rod"; Locale.ROOT keeps it the
        // same whatever the user's locale.
        PunchyTuningConfig.Line line = PunchyTuningConfig.current().fishingLine
                .computeIfAbsent(kind.name().toLowerCase(Locale.ROOT), k -> new PunchyTuningConfig.Line());
        if (line.right == null) line.right = new Profile();
        // The left pose is copied from the right only when it is first missing; later edits to the
        // right pose do not reach it.
        if (line.left == null) line.left = mirror(line.right);
        return left ? line.left : line.right;
    }

    /** Sets the kind's line pose for a hand to the values of {@code profile}. */
    public static void apply(Kind kind, boolean left, Profile profile) {
        Profile target = get(kind, left);
        target.offX = profile.offX;
        target.offY = profile.offY;
        target.offZ = profile.offZ;
        target.rotX = profile.rotX;
        target.rotY = profile.rotY;
        target.rotZ = profile.rotZ;
        target.scale = profile.scale;
    }

    /** A new pose for the other hand: offX, rotY and rotZ negated. */
    public static Profile mirror(Profile profile) {
        Profile p = new Profile();
        // Example: an offset of (0.1, 0.2, 0) with rotation (0, 15, 5) becomes (-0.1, 0.2, 0) with
        // rotation (0, -15, -5).
        p.offX = -profile.offX;
        p.offY = profile.offY;
        p.offZ = profile.offZ;
        p.rotX = profile.rotX;
        p.rotY = -profile.rotY;
        p.rotZ = -profile.rotZ;
        p.scale = profile.scale;
        return p;
    }
}
