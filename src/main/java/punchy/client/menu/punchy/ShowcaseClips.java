/*
 * Declares what the showcase preview needs from the game: resolving a clip name for an option, the
 * hand side and speed settings, and for each clip its timing, its rates and the bone poses it
 * samples into an ArmRig.Sample.
 */
package punchy.client.menu.punchy;

import punchy.client.menu.core.showcase.ArmRig;

/** The clips the showcase plays, as the game resolves and samples them. */
public interface ShowcaseClips {

    /** The clip {@code name} resolves to for the player's hand side in the option, or none. */
    Resolution resolve(String name, String optionId);

    boolean leftHanded();

    /** The game's animation speed divisor (1 at the default speed). */
    float animationSpeed();

    /** Whether a clip's camera bone moves the preview's view. */
    boolean v2CameraMovesView();

    /** The resolved clip (null: none), the option it came from, and a note on how it was found. */
    record Resolution(Clip clip, String optionId, String note) {
    }

    /** A playable clip. */
    interface Clip {
        String name();

        /** Length in seconds. */
        float length();

        boolean loop();

        /** Holds on its last frame instead of ending. */
        boolean hold();

        /** The clip's own playback rate. */
        float multiplier();

        /** The timeline's rate at {@code time}; NaN when the timeline sets none. */
        float timelineSpeed(float time);

        /**
         * Whether the clip has a track for the bone at all, whatever the time.
         */
        boolean hasTrack(String bone);

        /**
         * Asked for a given time, so the answer can change while the clip plays.
         */
        boolean dualHanded(float time);

        /** Samples the bone at {@code time} into {@code out}; false when the clip doesn't move it. */
        boolean sample(String bone, float time, ArmRig.Sample out);

        /** The game's own clip, for the live hand. */
        Object handle();
    }
}
