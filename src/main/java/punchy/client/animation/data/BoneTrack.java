/*
 * Indexes a bone's keyframes by time in a sorted map, so callers can find the keys around a sample
 * time through the TreeMap returned by getTimeIndex.
 */
package punchy.client.animation.data;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;

/**
 * The keys of one bone, by time. A key holds whichever channels are keyed at its time.
 */
public final class BoneTrack {

    private final TreeMap<Float, Keyframe> timeIndex = new TreeMap<>();

    /** A track of {@code keyframes}; of two keys at one time the later one counts. */
    public BoneTrack(Collection<Keyframe> keyframes) {
        for (Keyframe keyframe : keyframes) {
            // put replaces an earlier key at the same time, so the later keyframe in the
            // collection's order wins.
            timeIndex.put(keyframe.timeStamp(), keyframe);
        }
    }

    /** The keys by time; shared with the track, so read it only. */
    public TreeMap<Float, Keyframe> getTimeIndex() {
        return timeIndex;
    }

    /** The keys in time order. */
    public Iterable<Keyframe> getKeyframes() {
        return Collections.unmodifiableCollection(timeIndex.values());
    }
}
