/*
 * Derives a clip's playback rate from the effect markers passed in, each a set of effect strings.
 * The last valid anim_speed value in iteration order wins, so the caller's ordering decides which
 * marker counts.
 */
package punchy.client.menu.core.showcase;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A clip's timeline rate: its {@code anim_speed_<n>} effects, as the game's pose handler reads them. */
public final class ClipRate {

    private static final String PREFIX = "anim_speed_";
    /** The number at the start of the effect's value; a comma may stand for the decimal point. */
    private static final Pattern NUMBER = Pattern.compile("^[-+]?\\d+(?:[.,]\\d+)?");
    static final float MIN = 0.5f;
    static final float MAX = 5.5f;

    private ClipRate() {
    }

    /**
     * The rate the last {@code anim_speed_<n>} effect up to now sets, held within 0.5 to 5.5;
     * NaN when there is none.
     */
    public static float timelineSpeed(Iterable<Map.Entry<Float, Set<String>>> effectsUpToTime) {
        float rate = Float.NaN;
        for (Map.Entry<Float, Set<String>> marker : effectsUpToTime) {
            for (String effect : marker.getValue()) {
                // Null effects become empty and never match; trimming and lowercasing let
                // "ANIM_SPEED_2" match.
                String name = effect == null ? "" : effect.trim().toLowerCase(Locale.ROOT);
                // Effects without the prefix are matched against "", so find fails. The pattern is
                // anchored, so "anim_speed_x2" is ignored while "anim_speed_1,5" reads 1.5.
                Matcher number = NUMBER.matcher(name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : "");
                if (number.find()) {
                    // The pattern admits only digits, so parsing cannot throw. "anim_speed_9"
                    // clamps to 5.5, and "anim_speed_0" to 0.5.
                    float value = Float.parseFloat(number.group().replace(',', '.'));
                    // A very long digit string parses to Infinity and is skipped.
                    if (Float.isFinite(value)) {
                        rate = Math.max(MIN, Math.min(MAX, value));
                    }
                }
            }
        }
        return rate;
    }
}
