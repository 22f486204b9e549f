/*
 * Applies per-key easing curves on top of linear keyframe sampling. mode makes keys with such
 * curves sample linearly, curve and progress find the segment's curve and position, and ease maps
 * that position. Then either timeAt retimes the sample, or, for eased values outside 0..1, points
 * taken at pointTime are checked with still and extended by carryOn (or carryOnSpherical for
 * rotations). angles cleans every Euler triple and can capture one through catchAngles and caught,
 * which share two static fields, so one catch must end before another starts.
 */
package punchy.client.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.Keyframe;

/**
 * Custom per-key easing curves, named by a keyframe's interpolation: {@code ease_in_<family>},
 * {@code ease_out_<family>} and {@code ease_in_out_<family>} for the families sine, quad, cubic,
 * quart, quint, expo, circ, back, elastic and bounce ({@code easeOutBack} and the like match
 * too). The key a segment arrives at names the segment's curve; its base sampling is linear.
 * A curve that stays inside 0..1 retimes the sample; one that overshoots carries the value on
 * along points sampled across the segment.
 */
final class KeyEasing {

    /** Points sampled across a segment for an overshooting curve. */
    static final int POINT_COUNT = 17;

    private static final String[] FAMILIES = {"sine", "quad", "cubic", "quart", "quint", "expo", "circ", "back", "elastic", "bounce"};
    private static final String[] KINDS = {"in", "out", "in_out"};
    /**
     * Each family gets three consecutive ids, family * 3 + kind: ease_out_back is 7 * 3 + 1 = 22
     * and ease_in_out_quad is 5. Keys are compacted, so ease-out-back, Ease_Out_Back and
     * easeOutBack all find 22.
     */
    private static final Map<String, Integer> CURVES = new HashMap<>();
    /**
     * Time tolerance below which two keys form no segment; still also uses it as its tolerance
     * between point values.
     */
    private static final float SAME_TIME = 1.0e-4f;
    private static final double BACK = 1.70158;

    static {
        for (int family = 0; family < FAMILIES.length; family++) {
            for (int kind = 0; kind < KINDS.length; kind++) {
                CURVES.put(compact("ease_" + KINDS[kind] + "_" + FAMILIES[family]), family * KINDS.length + kind);
            }
        }
    }

    /** Set by {@link #catchAngles()}; the next angles seen are kept in {@link #caught}. */
    private static boolean catching;
    private static Vector3f caught;

    private KeyEasing() {
    }

    /** The base mode of an interpolation: "linear" for a custom curve, else it unchanged. */
    static String mode(String interpolation) {
        // Any name that isn't a custom curve, unknown ones included, is returned unchanged.
        return curveOf(interpolation) >= 0 ? "linear" : interpolation;
    }

    /** The segment's curve, named by {@code next}; negative when it has none. */
    static int curve(Keyframe prev, Keyframe next) {
        return isSegment(prev, next) ? curveOf(next.interpolation()) : -1;
    }

    /** How far {@code time} is through the segment, 0..1. */
    static double progress(Keyframe prev, Keyframe next, float time) {
        if (!isSegment(prev, next)) {
            return 1.0;
        }
        // Example: keys at 1.0 and 2.0 with time 1.25 give 0.25. Times outside the segment clamp
        // to 0 or 1.
        double p = (time - prev.timeStamp()) / (double) (next.timeStamp() - prev.timeStamp());
        return Math.max(0.0, Math.min(1.0, p));
    }

    /** The curve's value at {@code progress} (0 at 0, 1 at 1); linear for a negative curve. */
    static double ease(int curve, double progress) {
        double x = Math.max(0.0, Math.min(1.0, progress));
        if (curve < 0) {
            return x;
        }
        // The id splits back into family and kind. out mirrors the in curve, and in_out runs it at
        // double speed on each half: in_out_quad at 0.25 gives quad(0.5) / 2 = 0.125, and at 0.75
        // it gives 0.875.
        int family = curve / KINDS.length;
        return switch (curve % KINDS.length) {
            case 0 -> easeIn(family, x);
            // Example: out_back at 0.7 is 1 minus back's in value at 0.3 (about -0.080), so about
            // 1.080, which is an overshoot.
            case 1 -> 1.0 - easeIn(family, 1.0 - x);
            default -> x < 0.5 ? easeIn(family, 2.0 * x) / 2.0 : 1.0 - easeIn(family, 2.0 - 2.0 * x) / 2.0;
        };
    }

    /** Whether an eased value leaves 0..1, so retiming can't show it. */
    static boolean overshoots(double eased) {
        // The 1e-6 margin keeps end rounding, such as 1.0000001 at progress 1, from counting as
        // overshoot.
        return eased < -1.0e-6 || eased > 1.0 + 1.0e-6;
    }

    /** The segment time at an eased progress inside 0..1. */
    static float timeAt(Keyframe prev, Keyframe next, double eased) {
        // Example: keys at 1.0 and 2.0 with eased 0.125 give time 1.125.
        return prev.timeStamp() + (float) (eased * (next.timeStamp() - prev.timeStamp()));
    }

    /** The time of point {@code i} of {@link #POINT_COUNT}, spread evenly from prev to next. */
    static float pointTime(Keyframe prev, Keyframe next, int i) {
        // i 0 gives prev's time, i 16 gives next's, and i 8 the midpoint.
        return timeAt(prev, next, i / (double) (POINT_COUNT - 1));
    }

    /** Whether the points don't move (or one is missing), so there is nothing to carry on. */
    static boolean still(Vector3f[] points) {
        // A missing point counts as still, matching carryOn, which returns null in that case.
        if (points == null || points.length == 0 || points[0] == null) {
            return true;
        }
        for (Vector3f point : points) {
            if (point == null) {
                return true;
            }
            if (Math.abs(point.x - points[0].x) > SAME_TIME || Math.abs(point.y - points[0].y) > SAME_TIME
                    || Math.abs(point.z - points[0].z) > SAME_TIME) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value at {@code eased} along the path the points trace: inside 0..1 read off the path;
     * past an end, the path mirrored through that end (a straight path runs straight on). Null
     * when a point is missing or the segment has no length.
     */
    static Vector3f carryOn(Vector3f[] points, Keyframe prev, Keyframe next, double eased) {
        if (points == null || points.length < 2 || !isSegment(prev, next)) {
            return null;
        }
        for (Vector3f point : points) {
            if (point == null) {
                return null;
            }
        }
        Vector3f first = points[0];
        Vector3f last = points[points.length - 1];
        // Past 1 the path is mirrored through its last point, below 0 through its first. The
        // distance past that end is measured in units of progress.
        if (eased > 1.0) {
            return mirrored(points, last, first, eased - 1.0, false);
        }
        if (eased < 0.0) {
            return mirrored(points, first, last, -eased, true);
        }
        return along(points, eased);
    }

    /**
     * Rotation {@code first} to {@code last} (Euler degrees, XYZ) turned by {@code eased} of the
     * way along the shorter arc, also past either end; the result in Euler degrees.
     */
    static Vector3f carryOnSpherical(Vector3f first, Vector3f last, double eased) {
        Quaternionf from = rotation(first);
        // delta is the rotation taking first to last in first's frame. Flipping it to w >= 0 picks
        // the shorter of the two arcs the quaternion pair can describe.
        Quaternionf delta = new Quaternionf(from).conjugate().mul(rotation(last));
        if (delta.w < 0.0f) {
            delta.set(-delta.x, -delta.y, -delta.z, -delta.w);
        }
        AxisAngle4f arc = new AxisAngle4f(delta);
        // A turn under 1e-6 rad has no usable axis, so a copy of first is returned.
        if (Math.abs(arc.angle) < 1.0e-6f) {
            return new Vector3f(first);
        }
        // Scaling the angle instead of slerping lets eased go below 0 or above 1: eased 1.2 turns
        // 20% past last on the same axis.
        arc.angle *= (float) eased;
        Quaternionf turned = from.mul(new Quaternionf(arc));
        // Angles read back from the quaternion can differ in form from first and last while
        // describing the same orientation.
        return turned.getEulerAnglesXYZ(new Vector3f()).mul((float) (180.0 / Math.PI));
    }

    /**
     * Runs on every Euler rotation (degrees) about to become a quaternion: parts that are not
     * finite (a Molang division by zero, say) become 0. While a catch is armed the angles are kept.
     */
    static void angles(Vector3f eulerDeg) {
        if (eulerDeg == null) {
            return;
        }
        // Example: (NaN, 45, Infinity) becomes (0, 45, 0), changed in place.
        eulerDeg.set(finite(eulerDeg.x), finite(eulerDeg.y), finite(eulerDeg.z));
        // Every call while a catch is armed replaces the kept copy, so caught() returns the latest
        // angles seen.
        if (catching) {
            caught = new Vector3f(eulerDeg);
        }
    }

    /** Arms a catch: the next angles passed to {@link #angles} are kept for {@link #caught()}. */
    static void catchAngles() {
        catching = true;
        caught = null;
    }

    /** The angles kept since {@link #catchAngles()} (null when none came), ending the catch. */
    static Vector3f caught() {
        Vector3f angles = caught;
        catching = false;
        caught = null;
        return angles;
    }

    /** Whether two keys span a segment of some length. */
    private static boolean isSegment(Keyframe prev, Keyframe next) {
        return prev != null && next != null && Math.abs(next.timeStamp() - prev.timeStamp()) > SAME_TIME;
    }

    private static int curveOf(String interpolation) {
        if (interpolation == null) {
            return -1;
        }
        Integer curve = CURVES.get(compact(interpolation));
        return curve == null ? -1 : curve;
    }

    private static String compact(String name) {
        // Example: " Ease_Out-Back " becomes easeoutback.
        return name.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }

    /** The ease-in curve of a family; ease-out and ease-in-out are built from it. */
    private static double easeIn(int family, double x) {
        return switch (FAMILIES[family]) {
            case "sine" -> 1.0 - Math.cos(x * Math.PI / 2.0);
            case "quad" -> x * x;
            case "cubic" -> x * x * x;
            case "quart" -> x * x * x * x;
            case "quint" -> x * x * x * x * x;
            // Without the guard, x 0 would give 2^-10 (about 0.001) instead of 0.
            case "expo" -> x <= 0.0 ? 0.0 : Math.pow(2.0, 10.0 * x - 10.0);
            case "circ" -> 1.0 - Math.sqrt(1.0 - x * x);
            case "back" -> (BACK + 1.0) * x * x * x - BACK * x * x;
            // The ends are returned unchanged so the curve meets 0 and 1 exactly.
            case "elastic" -> x <= 0.0 || x >= 1.0 ? x
                    : -Math.pow(2.0, 10.0 * x - 10.0) * Math.sin((10.0 * x - 10.75) * (2.0 * Math.PI / 3.0));
            // Bounce is defined through its out curve, mirrored: the in value at x is 1 minus the
            // out value at 1 - x.
            default -> 1.0 - bounceOut(1.0 - x);
        };
    }

    private static double bounceOut(double x) {
        double n = 7.5625;
        double d = 2.75;
        // Four parabola arcs whose bases rise toward 1. At x 1 the last arc gives 7.5625 *
        // (1/22)^2 + 0.984375 = 0.015625 + 0.984375 = 1.
        if (x < 1.0 / d) {
            return n * x * x;
        } else if (x < 2.0 / d) {
            x -= 1.5 / d;
            return n * x * x + 0.75;
        } else if (x < 2.5 / d) {
            x -= 2.25 / d;
            return n * x * x + 0.9375;
        }
        x -= 2.625 / d;
        return n * x * x + 0.984375;
    }

    /** The path's value {@code u} (0..1) of the way along its points. */
    private static Vector3f along(Vector3f[] points, double u) {
        // f is the fractional point index. Clamping i to length - 2 lets u = 1 land on the last
        // point with fraction 1. Example: 17 points with u 0.5 give f 8, which is points[8].
        double f = Math.max(0.0, Math.min(1.0, u)) * (points.length - 1);
        int i = Math.min((int) Math.floor(f), points.length - 2);
        return new Vector3f(points[i]).lerp(points[i + 1], (float) (f - i));
    }

    /**
     * {@code d} past {@code end}: the path point {@code d} back from that end mirrored through it;
     * beyond a whole path's length it runs on straight along end minus start.
     */
    private static Vector3f mirrored(Vector3f[] points, Vector3f end, Vector3f start, double d, boolean fromFirst) {
        // Example on a straight 1D path from 0 to 10: eased 1.2 gives d 0.2, along(0.8) = 8, and
        // 20 - 8 = 12. Eased 2.5 gives d 1.5 and 20 - 0 + 10 * 0.5 = 25, still on the line. At d 1
        // both branches give 20.
        Vector3f out = new Vector3f(end).mul(2.0f);
        if (d <= 1.0) {
            return out.sub(along(points, fromFirst ? d : 1.0 - d));
        }
        return out.sub(start).add(new Vector3f(end).sub(start).mul((float) (d - 1.0)));
    }

    private static Quaternionf rotation(Vector3f eulerDeg) {
        // The XYZ order matches getEulerAnglesXYZ in carryOnSpherical, so angles read back
        // describe the same rotation.
        return new Quaternionf().rotationXYZ((float) Math.toRadians(eulerDeg.x), (float) Math.toRadians(eulerDeg.y),
                (float) Math.toRadians(eulerDeg.z));
    }

    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0f;
    }
}
