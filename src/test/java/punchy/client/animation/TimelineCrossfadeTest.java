/*
 * Exercises TimelineCrossfade with Float poses, an identity of 0 and linear mixing, so every
 * sampled value can be worked out by hand. The first test follows one fade over its full duration.
 * The second retargets partway through and swaps tracks.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class TimelineCrossfadeTest {

    @Test
    void movesFromOutgoingToIncomingOverItsDuration() {
        // Outgoing: 10 plus its own clock; incoming: the time itself. Identity is 0.
        TimelineCrossfade<Float> fade = new TimelineCrossfade<>(
                new TimelineCrossfade.Pose<>(Set.of("arm"), (bone, time, expression) -> 10.0f + time),
                () -> 0.0f, (from, to, t) -> from + (to - from) * t);
        // After this shift, the outgoing side gives arm 11 at caller time 0, which is 10 plus 1,
        // as the first sample below shows.
        fade.shiftTimeline(1.0f, 1.0f);
        // A 1 s retarget toward a pose that also holds item.
        fade.retarget(new TimelineCrossfade.Pose<>(Set.of("arm", "item"), (bone, time, expression) -> time), 1.0f);
        assertTrue(fade.isTransitioning());
        // tracks() is the union of both sides' bones.
        assertEquals(Set.of("arm", "item"), fade.tracks());
        // Before any tick the weight is 0, so only the outgoing 11 shows.
        assertEquals(11.0f, fade.sample("arm", 0.0f, 0.0f, 1.0f));

        // Half of the 1 s duration. The samples below at partial tick 1 and 0 read the weight at
        // this tick and at the tick before it.
        fade.tick(0.5f);
        // Halfway in real time is halfway between the two (smooth step at 0.5).
        assertEquals((11.0f + 0.0f) / 2.0f, fade.sample("arm", 0.0f, 0.0f, 1.0f), 1.0e-5f);
        // The partial tick reads the weight between the last two ticks.
        assertEquals(11.0f, fade.sample("arm", 0.0f, 0.0f, 0.0f), 1.0e-5f);
        // A bone only the incoming side holds rises from identity.
        assertEquals(0.25f, fade.sample("item", 0.5f, 0.5f, 1.0f), 1.0e-5f);

        // The second half brings the weight to 1 and ends the transition. After that only the
        // incoming side is sampled, so arm at time 0.3 gives 0.3.
        fade.tick(0.5f);
        assertFalse(fade.isTransitioning());
        assertEquals(0.3f, fade.sample("arm", 0.3f, 0.3f, 1.0f), 1.0e-5f);
    }

    @Test
    void retargetMidwayLeavesFromTheShownMix() {
        TimelineCrossfade<Float> fade = new TimelineCrossfade<>(
                new TimelineCrossfade.Pose<>(Set.of("arm"), (bone, time, expression) -> 0.0f),
                () -> 0.0f, (from, to, t) -> from + (to - from) * t);
        fade.retarget(new TimelineCrossfade.Pose<>(Set.of("arm"), (bone, time, expression) -> 10.0f), 1.0f);
        // Half of a 1 s fade from 0 to 10, so arm shows 5 at this point.
        fade.tick(0.5f);
        // Swaps the incoming side's pose without starting a new fade; other's 7 then carries into
        // the pose the next retarget leaves from.
        fade.replaceTracks(new TimelineCrossfade.Pose<>(Set.of("other"), (bone, time, expression) -> 7.0f));
        fade.retarget(new TimelineCrossfade.Pose<>(Set.of("arm"), (bone, time, expression) -> 20.0f), 0.2f);
        // At weight 0 of the new fade, arm still shows the mid-fade 5, with no jump to either
        // side.
        assertEquals(5.0f, fade.sample("arm", 0.0f, 0.0f, 1.0f), 1.0e-5f);
        // other, held only by the replaced tracks, keeps its 7.
        assertEquals(7.0f, fade.sample("other", 0.0f, 0.0f, 1.0f), 1.0e-5f);
        fade.tick(0.2f);
        // A 0.2 s tick completes the 0.2 s fade, so arm reaches 20.
        assertEquals(20.0f, fade.sample("arm", 0.0f, 0.0f, 1.0f), 1.0e-5f);
    }
}
