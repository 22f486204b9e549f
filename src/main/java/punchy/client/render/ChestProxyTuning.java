/*
 * Looks up a per-kind chest pose from the live tuning on every call, so tuning changes take effect
 * without caching.
 */
package punchy.client.render;

import java.util.Locale;

import punchy.config.PunchyTuningConfig;

/**
 * Where a chest drawn in place of held contents sits (such as the chest of a chest minecart),
 * per kind, kept in the live tuning ({@link PunchyTuningConfig#current()}).
 */
public final class ChestProxyTuning {

    private ChestProxyTuning() {
    }

    /** What carries the chest. */
    public enum Kind {
        /**
         * The only kind; its lowercased name is the tuning key.
         */
        MINECART
    }

    /** A chest pose: offset, rotation in degrees (X, then Y, then Z) and scale. */
    public static final class Profile {
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        /**
         * Scale defaults to 1 so a profile that omits it keeps the chest's size; the offsets and
         * rotations default to 0.
         */
        public float scale = 1f;
    }

    /** The kind's pose, or null when the tuning gives none (the contents are then not drawn). */
    public static Profile get(Kind kind) {
        // Lowercased with Locale.ROOT so the key does not depend on the system locale: MINECART
        // looks up "minecart".
        return PunchyTuningConfig.current().chestProxy.get(kind.name().toLowerCase(Locale.ROOT));
    }
}
