/*
 * Checks the showcase arm drawing and clip speed parsing. ArmRig draws each arm as a box and blits
 * only the faces turned to the eye, so one arm gives one to three blits. ClipRate.timelineSpeed
 * reads speed effects from a timeline of times and effect sets.
 */
package punchy.client.menu.core.showcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import punchy.client.menu.core.FakeGfx;
import punchy.client.menu.core.TexKey;

class ShowcaseTest {

    @Test
    void theArmShowsOnlyTheFacesTurnedToTheEye() {
        FakeGfx gfx = new FakeGfx();
        ArmRig rig = new ArmRig(new TexKey("minecraft:textures/entity/player/wide/steve.png"), false);
        rig.view(0, 0, 200, 200);
        rig.arm(false, null, null, 1f);
        rig.draw(gfx);
        // FakeGfx keeps counting across draws, so the second draw's blits are the difference from
        // this count.
        int atRest = gfx.blits;
        assertTrue(atRest >= 1 && atRest <= 3, "a box shows one to three faces, not " + atRest);

        ArmRig.Sample raised = new ArmRig.Sample();
        raised.setV2(0, 0, 0, 0, 180, 0, 1, 1, 1);
        rig.arm(false, raised, null, 1f);
        rig.arm(true, null, null, 1f);
        rig.draw(gfx);
        // Two arms are drawn now, each showing one to three faces, hence two to six new blits.
        assertTrue(gfx.blits - atRest >= 2 && gfx.blits - atRest <= 6);
    }

    @Test
    void theLastSpeedEffectSetsTheRateWithinItsBounds() {
        assertTrue(Float.isNaN(ClipRate.timelineSpeed(List.of(Map.entry(0f, Set.of("sound_swing"))))));
        // The later entry wins over anim_speed_9; it is matched in upper case and with a comma as
        // the decimal sign, giving 1.5.
        assertEquals(1.5f, ClipRate.timelineSpeed(List.of(Map.entry(0f, Set.of("anim_speed_9")),
                Map.entry(0.5f, Set.of("ANIM_SPEED_1,5")))));
        // A speed of 0.1 is raised to the lower bound 0.5.
        assertEquals(0.5f, ClipRate.timelineSpeed(List.of(Map.entry(0f, Set.of("anim_speed_0.1")))));
    }
}
