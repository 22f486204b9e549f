/*
 * Drives one PoseHandler directly, with no client. Each step ticks it in 0.05 s steps, applies its
 * pose to a bare right arm part, draws the part and reads the rotation from DrawLog. The clips
 * come from the test pack, loaded once for the class through PunchyAnimationLoader. The tests
 * cover sampling between keys, how a held clip and a plain clip end, and blending from the current
 * pose.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.client.DrawLog;
import net.minecraft.client.resource.FolderPack;
import net.minecraft.client.resource.PackResourceManager;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;

/** The clip player's rules, on a right arm part of its own. */
class PoseHandlerTest {

    /**
     * JUnit makes a new instance for each test by default, so each test gets its own handler and
     * arm and needs no reset.
     */
    private final PoseHandler handler = new PoseHandler();
    private final class_630 arm = new class_630(Map.of());

    @BeforeAll
    static void loadPack() {
        // Runs once; the loader's static clip table then serves every test.
        PunchyAnimationLoader.reload(new PackResourceManager(List.of(new FolderPack("test", Path.of("src/test/resources/testpack")))));
    }

    private static AnimationClip clip(String name) {
        return PunchyAnimationLoader.clips().get(name);
    }

    /** Ticks the handler, poses and draws the arm, and gives its rotation in degrees. */
    private Vector3f armAfter(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // 0.05 s a tick, so 20 ticks make one second of clip time.
            this.handler.tick(0.05f, 1.0f);
        }
        // The arm is passed under the right_arm key, the track name the clips and samples use.
        this.handler.applyTransformations(Map.of("right_arm", this.arm), 1.0f);
        // Cleared before the draw, so matrixOf reads only this draw.
        DrawLog.clear();
        this.arm.method_22699(new class_4587(), null, 0, 0, -1);
        Vector3f angles = DrawLog.matrixOf(this.arm).getEulerAnglesXYZ(new Vector3f());
        return new Vector3f((float) Math.toDegrees(angles.x), (float) Math.toDegrees(angles.y), (float) Math.toDegrees(angles.z));
    }

    @Test
    void keysAreInterpolatedLinearlyOrByTheArrivingKeysEasing() {
        // sword_swing sampled at 0.25 s gives -30 on X; 57.29578 is degrees per radian.
        assertEquals(-30.0f, this.handler.sampleClipPose(clip("sword_swing"), "right_arm", 0.25f).legacyTransform()
            .getEulerAnglesXYZ(new Vector3f()).x * 57.29578f, 0.5f);
        // ease_in_quad at half time gives a quarter of the way.
        assertEquals(-10.0f, this.handler.sampleClipPose(clip("sword_eased"), "right_arm", 0.5f).legacyTransform()
            .getEulerAnglesXYZ(new Vector3f()).x * 57.29578f, 0.5f);
    }

    @Test
    void aHeldClipKeepsItsLastFrameWhileAPlainOneEndsAtRest() {
        AnimationClip hold = clip("sword_hold");
        // The clip's own isHoldOnLastFrame flag is passed, so the test follows the pack's data.
        this.handler.play(hold, 1.0f, true, hold.isHoldOnLastFrame());
        // At 30 ticks (1.5 s) the arm still shows the -60 last frame.
        assertEquals(-60.0f, armAfter(30).x, 0.5f);

        AnimationClip swing = clip("sword_swing");
        // resetImmediate drops the held pose, so the swing starts from rest.
        this.handler.resetImmediate();
        this.handler.play(swing, 1.0f, true, swing.isHoldOnLastFrame());
        // 5 ticks is 0.25 s, matching the -30 sampled above. After 30 more ticks the plain clip
        // has ended and every angle is 0.
        assertEquals(-30.0f, armAfter(5).x, 0.5f);
        assertEquals(0.0f, armAfter(30).length(), 0.01f);
    }

    @Test
    void aNewClipBlendsInFromTheCurrentPose() {
        this.handler.play(clip("sword_idle"), 1.0f, true);
        assertEquals(-40.0f, armAfter(10).x, 0.5f);
        // The raise blends from the -40 on show, not from rest.
        this.handler.playWithBlendFromCurrent(clip("sword_raise"), 1.0f, false);
        Vector3f first = armAfter(1);
        // One tick in, X keeps part of the -40 and Z is partway from 0 to 30, so the first frame
        // mixes both clips.
        assertTrue(first.x < -5.0f && first.z > 0.5f && first.z < 29.5f, "first frame " + first);
        // After 20 more ticks the blend is done and the arm shows sword_raise's X 0, Z 30.
        Vector3f settled = armAfter(20);
        assertEquals(0.0f, settled.x, 0.5f);
        assertEquals(30.0f, settled.z, 0.5f);
    }
}
