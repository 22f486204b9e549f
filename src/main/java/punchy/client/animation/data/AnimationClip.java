/*
 * Stores a clip's bone tracks, its length and end mode, and a timeline of effect markers, and
 * answers questions about which effects apply at a time. The constructor sorts the markers, trims
 * names, drops blank ones and records the earliest time of each effect under a trimmed lower-case
 * key. hasEffectAny and isEffectActive use only that earliest-time map. getLastEffectTime and
 * getTimelineEffectsUpTo walk the sorted markers instead. All maps handed out are read-only views.
 */
package punchy.client.animation.data;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * A keyframe clip: bone tracks, a length, how it ends (loop, hold on the last frame or stop) and
 * a timeline of effect names. An effect named at a timeline marker is active from that marker to
 * the clip's end; one at 0 covers the whole clip. Effect names match trimmed and case-blind.
 * Timeline times match with a tolerance of 0.0001 s.
 */
public final class AnimationClip {

    /**
     * Added to the query time so a marker sitting just past it through float rounding still
     * counts; a query at 1.0 includes a marker at 1.00005.
     */
    private static final float EPSILON = 1.0e-4f;

    private final String name;
    private final float length;
    private final boolean loop;
    private final boolean holdOnLastFrame;
    private final Map<String, BoneTrack> tracks;
    private final NavigableMap<Float, Set<String>> timeline;
    /** Earliest marker time of each effect, by normalized name. */
    private final Map<String, Float> firstEffectTimes = new LinkedHashMap<>();

    /**
     * A clip; {@code timeline} maps marker times to the effect names written there (blank names
     * are dropped).
     */
    public AnimationClip(String name, float length, boolean loop, boolean holdOnLastFrame,
            Map<String, BoneTrack> tracks, Map<Float, ? extends Collection<String>> timeline) {
        this.name = name;
        this.length = length;
        this.loop = loop;
        this.holdOnLastFrame = holdOnLastFrame;
        // Copied, so later changes to the caller's map do not reach the clip; the caller's
        // iteration order is kept.
        this.tracks = Collections.unmodifiableMap(new LinkedHashMap<>(tracks));
        TreeMap<Float, Set<String>> markers = new TreeMap<>();
        // Copied into a TreeMap so markers are visited in ascending time, which putIfAbsent below
        // needs in order to keep each effect's earliest time.
        for (Map.Entry<Float, ? extends Collection<String>> entry : new TreeMap<>(timeline).entrySet()) {
            Set<String> effects = new LinkedHashSet<>();
            for (String effect : entry.getValue()) {
                if (effect != null && !effect.isBlank()) {
                    // Names keep their case; the set drops exact duplicates after trimming, but
                    // "Hit" and "hit" both stay.
                    effects.add(effect.trim());
                    firstEffectTimes.putIfAbsent(normalize(effect), entry.getKey());
                }
            }
            // A marker whose names were all blank is left out of the timeline.
            if (!effects.isEmpty()) {
                markers.put(entry.getKey(), Collections.unmodifiableSet(effects));
            }
        }
        this.timeline = Collections.unmodifiableNavigableMap(markers);
    }

    public float getLength() {
        return length;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isHoldOnLastFrame() {
        return holdOnLastFrame;
    }

    /** The clip's name without the leading {@code animation.}. */
    public String getName() {
        return name;
    }

    /** Bone name to track. */
    public Map<String, BoneTrack> getTracks() {
        return tracks;
    }

    /** Marker time to the effects named there, in time order. */
    public Map<Float, Set<String>> getTimelineEffects() {
        return timeline;
    }

    /** The markers at or before {@code time}, in time order. */
    public Iterable<Map.Entry<Float, Set<String>>> getTimelineEffectsUpTo(float time) {
        // The upper bound is inclusive, so a marker exactly at time, or within EPSILON above it,
        // is included.
        return timeline.headMap(time + EPSILON, true).entrySet();
    }

    /** The latest marker at or before {@code time} naming {@code effect}; NaN when none. */
    public float getLastEffectTime(String effect, float time) {
        String wanted = normalize(effect);
        // Walking backward from time, the first match is the latest marker naming the effect.
        for (Map.Entry<Float, Set<String>> entry : timeline.headMap(time + EPSILON, true).descendingMap().entrySet()) {
            for (String named : entry.getValue()) {
                if (normalize(named).equals(wanted)) {
                    return entry.getKey();
                }
            }
        }
        return Float.NaN;
    }

    /** Whether any marker names {@code effect}. */
    public boolean hasEffectAny(String effect) {
        return firstEffectTimes.containsKey(normalize(effect));
    }

    /**
     * Whether {@code effect} is active at {@code time}: a marker at or before it names the
     * effect. A marker at 0 also covers times before the clip starts.
     */
    public boolean isEffectActive(String effect, float time) {
        Float first = firstEffectTimes.get(normalize(effect));
        // Negative times count as 0, so a marker at 0 is active at -1; since only the earliest
        // marker is compared, an effect stays active to the clip's end once it starts.
        return first != null && first <= Math.max(time, 0.0f) + EPSILON;
    }

    private static String normalize(String effect) {
        // Null becomes the empty key, which matches no stored effect because blank names were
        // dropped.
        return effect == null ? "" : effect.trim().toLowerCase(Locale.ROOT);
    }
}
