/*
 * Loads the animation loader from the test pack folder before each test, then reads back the
 * clips, mix options, loop and hold flags, timeline effect markers and keyframe samples it built.
 * The loader's state is static, so each reload replaces whatever the previous test left. After
 * reload(null) it reports no first-person animations.
 */
package punchy.client.animation.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.resource.FolderPack;
import net.minecraft.client.resource.PackResourceManager;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.Keyframe;

class PunchyAnimationLoaderTest {

    @BeforeEach
    void load() {
        // The path is relative to the working directory, so these tests must run from the project
        // root.
        PunchyAnimationLoader.reload(new PackResourceManager(List.of(new FolderPack("test", Path.of("src/test/resources/testpack")))));
    }

    @Test
    void readsDefaultClipsAndMixOptionsApart() {
        assertTrue(PunchyAnimationLoader.hasFirstPersonAnimations());
        assertEquals(1.0f, PunchyAnimationLoader.clips().get("loader_swing").getLength());
        // Each mix option keeps its own clip map: loader_swing is 1 s by default and 2 s under
        // loader_mix, and an unknown option gives an empty map.
        assertTrue(PunchyAnimationLoader.options().contains("loader_mix"));
        assertEquals(2.0f, PunchyAnimationLoader.optionClips("loader_mix").get("loader_swing").getLength());
        assertTrue(PunchyAnimationLoader.optionClips("nothing").isEmpty());
        // Reloading with no resource manager clears the loaded set; the next test's own reload
        // puts it back.
        PunchyAnimationLoader.reload(null);
        assertFalse(PunchyAnimationLoader.hasFirstPersonAnimations());
    }

    @Test
    void brokenClipLosesOnlyThatClip() {
        // One unreadable clip is skipped while the other clips in the same pack still load.
        assertFalse(PunchyAnimationLoader.clips().containsKey("loader_broken"));
        assertTrue(PunchyAnimationLoader.clips().containsKey("loader_hold"));
    }

    @Test
    void loopAgainstHoldOnLastFrame() {
        AnimationClip swing = PunchyAnimationLoader.clips().get("loader_swing");
        AnimationClip hold = PunchyAnimationLoader.clips().get("loader_hold");
        assertTrue(swing.isLoop() && !swing.isHoldOnLastFrame());
        assertTrue(!hold.isLoop() && hold.isHoldOnLastFrame());
        // Without animation_length the clip ends at its last key.
        assertEquals(0.75f, hold.getLength());
    }

    @Test
    void timelineEffectsStayActiveFromTheirMarker() {
        AnimationClip swing = PunchyAnimationLoader.clips().get("loader_swing");
        // use_keyframes_v2 already counts as active at -0.1, and disable_tuning is off at 0.49 but
        // on at 0.9.
        assertTrue(swing.isEffectActive("use_keyframes_v2", -0.1f));
        assertFalse(swing.isEffectActive("disable_tuning", 0.49f));
        assertTrue(swing.isEffectActive("disable_tuning", 0.9f));
        // getLastEffectTime gives the time of the last marker passed, 0.5 by time 1.0, and NaN
        // when none has been passed by 0.4.
        assertEquals(0.5f, swing.getLastEffectTime("anim_speed_2", 1.0f));
        assertTrue(Float.isNaN(swing.getLastEffectTime("anim_speed_2", 0.4f)));
        int markers = 0;
        // Exactly one marker comes back for times up to 0.3.
        for (var marker : swing.getTimelineEffectsUpTo(0.3f)) {
            markers++;
        }
        assertEquals(1, markers);
    }

    @Test
    void samplesPrePostAndExpressions() {
        var index = PunchyAnimationLoader.clips().get("loader_swing").getTracks().get("right_arm").getTimeIndex();
        // The index is keyed by key time in seconds; the key at 0.5 has separate pre and post
        // rotations.
        Keyframe jump = index.get(0.5f);
        // Pre is 90 and post 45 degrees on X, and the plain sampled rotation equals the post
        // value.
        assertEquals(new Vector3f(90, 0, 0), jump.sampledRotationPreEulerV2(0.0f));
        assertEquals(new Vector3f(45, 0, 0), jump.sampledRotationPostEulerV2(0.0f));
        assertEquals(new Vector3f(45, 0, 0), jump.sampledRotationEuler(0.0f));
        assertEquals("ease_out_back", jump.interpolation());

        Keyframe end = index.get(1.0f);
        // The last key has no fixed Euler rotation, only an expression, and it is sampled at the
        // time passed in: 10 at 0.5 and 0 at 1.0.
        assertNull(end.rotationEuler());
        assertTrue(end.rotationExpression() != null);
        assertEquals(10.0f, end.sampledRotationEuler(0.5f).x, 1.0e-4f);
        assertEquals(0.0f, end.sampledRotationEuler(1.0f).x, 1.0e-4f);

        Keyframe start = index.get(0.0f);
        // The V2 position negates Y, so (1, 2, 3) becomes (1, -2, 3); scale reads 1.5 on all three
        // axes.
        assertEquals(new Vector3f(1, 2, 3), start.sampledPosition(0.0f));
        assertEquals(new Vector3f(1, -2, 3), start.sampledPositionV2(0.0f));
        assertEquals(new Vector3f(1.5f), start.scale());
    }
}
