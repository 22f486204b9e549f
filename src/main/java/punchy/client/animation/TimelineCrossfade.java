/*
 * Crossfades bone samples from an outgoing pose to an incoming one, with the caller supplying both
 * the real-time ticks and the clip and expression times to sample at. retarget folds whatever
 * shows now into the outgoing side and resets the clock. tick moves elapsed toward duration and
 * keeps the previous value, so sample can read an eased weight between the last two ticks from
 * partialTicks. shiftTimeline and replaceTracks wrap the sides' samplers in new lambdas rather
 * than changing any state. The order is: construct, retarget to start a fade, tick once per game
 * tick, then sample any number of times per frame.
 */
package punchy.client.animation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Crossfades the outgoing variation into a new clip in real time. Each side is a {@link Pose}
 * sampled live on the timeline the caller passes; a bone a side doesn't hold (or samples as
 * null) is at rest (identity) on that side. The weight runs 0 to 1 over the duration along a
 * smooth step; {@code partialTicks} reads it between the last two ticks.
 */
final class TimelineCrossfade<S> {

    /** Samples a bone at a clip time and an expression time. */
    @FunctionalInterface
    interface Sampler<S> {
        S sample(String bone, float time, float expressionTime);
    }

    /** Mixes two samples: {@code t} 0 gives {@code from}, 1 gives {@code to}. */
    @FunctionalInterface
    interface Blend<S> {
        S blend(S from, S to, float t);
    }

    /** The bones a side holds and how to sample them. */
    record Pose<S>(Set<String> tracks, Sampler<S> sampler) {
    }

    /**
     * Asked anew each time a side lacks a bone or samples null, so the blend always gets a value
     * for both sides.
     */
    private final Supplier<S> identity;
    private final Blend<S> blend;
    /**
     * The outgoing side; after a retarget mid-fade, this is a composite pose whose sampler blends
     * the two previous sides at the weight frozen at that moment.
     */
    private Pose<S> from;
    /** The incoming side; null until the first {@link #retarget}. */
    private Pose<S> to;
    private float duration;
    /**
     * Kept within 0 to duration by tick; prevElapsed holds the value from before the last tick so
     * weight can interpolate between ticks.
     */
    private float elapsed;
    private float prevElapsed;

    TimelineCrossfade(Pose<S> initial, Supplier<S> identity, Blend<S> blend) {
        this.from = initial;
        this.identity = identity;
        this.blend = blend;
    }

    /**
     * Re-expresses the timeline: every side held now is sampled {@code timeShift} later (and
     * {@code expressionShift} later in expression time) than the times passed from now on.
     */
    void shiftTimeline(float timeShift, float expressionShift) {
        // Each shift wraps another lambda around the sampler, so a no-op shift is skipped rather
        // than deepening the chain.
        if (timeShift == 0.0f && expressionShift == 0.0f) {
            return;
        }
        // Shifts stack: a shift of 1 and then 2 makes this side sample at time + 3.
        from = shifted(from, timeShift, expressionShift);
        if (to != null) {
            to = shifted(to, timeShift, expressionShift);
        }
    }

    /** The bones of both sides. */
    Set<String> tracks() {
        // A fresh set, so the sides' own track sets are never changed.
        Set<String> tracks = new HashSet<>(from.tracks());
        if (to != null) {
            tracks.addAll(to.tracks());
        }
        return Collections.unmodifiableSet(tracks);
    }

    /**
     * Shows {@code pose} for its bones in place of what the crossfade shows now, so at the next
     * {@link #retarget} those bones leave from {@code pose}.
     */
    void replaceTracks(Pose<S> pose) {
        // Both sides take pose's sampler for its bones, so those bones read from pose on each side
        // whatever the current weight.
        from = overridden(from, pose);
        if (to != null) {
            to = overridden(to, pose);
        }
    }

    /**
     * Starts a crossfade to {@code next} over {@code seconds}. The outgoing side is what shows now:
     * mid-crossfade, both old sides held at the current weight, each still running on its timeline.
     */
    void retarget(Pose<S> next, float seconds) {
        // Weight at the latest tick (partialTicks 1), not between ticks.
        float w = weight(1.0f);
        if (to != null && w >= 1.0f) {
            from = to;
        } else if (to != null && w > 0.0f) {
            Pose<S> a = from;
            Pose<S> b = to;
            Set<String> tracks = new HashSet<>(a.tracks());
            tracks.addAll(b.tracks());
            from = new Pose<>(tracks, (bone, time, expression) ->
                    blend.blend(side(a, bone, time, expression), side(b, bone, time, expression), w));
        }
        to = next;
        // A negative duration becomes 0, which weight reads as an immediate switch to next.
        duration = Math.max(0.0f, seconds);
        elapsed = 0.0f;
        // prevElapsed is reset too, so the interpolation between ticks does not start from the old
        // fade's clock.
        prevElapsed = 0.0f;
    }

    /** Advances the crossfade by real {@code seconds}. */
    void tick(float seconds) {
        if (to == null) {
            return;
        }
        prevElapsed = elapsed;
        // Negative ticks add nothing; once elapsed reaches duration, later ticks set both values
        // to duration, which holds the weight at 1.
        elapsed = Math.min(duration, elapsed + Math.max(0.0f, seconds));
    }

    /** Whether a crossfade is under way. */
    boolean isTransitioning() {
        // A zero-length fade never counts as under way, even right after retarget.
        return to != null && elapsed < duration;
    }

    /** The bone's blended sample at the timeline's {@code time} and {@code expressionTime}. */
    S sample(String bone, float time, float expressionTime, float partialTicks) {
        float w = weight(partialTicks);
        // Before the first retarget, or at weight 0, only the outgoing side is sampled.
        if (to == null || w <= 0.0f) {
            return side(from, bone, time, expressionTime);
        }
        S incoming = side(to, bone, time, expressionTime);
        // At full weight the outgoing side is not sampled at all.
        if (w >= 1.0f) {
            return incoming;
        }
        return blend.blend(side(from, bone, time, expressionTime), incoming, w);
    }

    /** The incoming side's weight between the last two ticks; 0 with no incoming side. */
    private float weight(float partialTicks) {
        if (to == null) {
            return 0.0f;
        }
        if (duration <= 0.0f) {
            return 1.0f;
        }
        // partialTicks is clamped to 0..1; for example, prevElapsed 0.1, elapsed 0.15 and
        // partialTicks 0.5 give e = 0.125, and with duration 0.5 the ratio 0.25 goes to the smooth
        // step.
        float e = prevElapsed + (elapsed - prevElapsed) * Math.max(0.0f, Math.min(1.0f, partialTicks));
        return Easing.smoothStep(Math.max(0.0f, Math.min(1.0f, e / duration)));
    }

    private S side(Pose<S> pose, String bone, float time, float expressionTime) {
        // A bone missing from the side and a null sample both fall back to identity.
        S sample = pose.tracks().contains(bone) ? pose.sampler().sample(bone, time, expressionTime) : null;
        return sample != null ? sample : identity.get();
    }

    private static <S> Pose<S> shifted(Pose<S> pose, float timeShift, float expressionShift) {
        Sampler<S> sampler = pose.sampler();
        // The shift is captured in the lambda, so it applies on every sample from now on.
        return new Pose<>(pose.tracks(), (bone, time, expression) ->
                sampler.sample(bone, time + timeShift, expression + expressionShift));
    }

    private static <S> Pose<S> overridden(Pose<S> base, Pose<S> pose) {
        Set<String> tracks = new HashSet<>(base.tracks());
        tracks.addAll(pose.tracks());
        // Each sample checks pose's bones first and falls back to base for all the others.
        return new Pose<>(tracks, (bone, time, expression) -> pose.tracks().contains(bone)
                ? pose.sampler().sample(bone, time, expression)
                : base.sampler().sample(bone, time, expression));
    }
}
