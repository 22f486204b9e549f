package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig;

class ToolTuningTest {

    @BeforeEach
    void loadProfile() throws Exception {
        PunchyTuningConfig.reload(null);
        assertTrue(PunchyTuningConfig.applyProfileFromFileLight(
                Path.of(getClass().getResource("/punchy/tuning_profile.json").toURI())));
    }

    @Test
    void specificItemProfileWinsOverItsKinds() {
        assertEquals(0.3f, ToolTuning.resolveProfile(ToolKindResolverTest.stack("iron_axe"), ToolKind.AXE, false).offX);
        assertEquals(0.1f, ToolTuning.resolveProfile(ToolKindResolverTest.stack("stone_axe"), ToolKind.AXE, false).offX);
    }

    @Test
    void leftHandProfileIsTheRightOneMirrored() {
        ToolTuning.Profile left = ToolTuning.resolveProfile(ToolKindResolverTest.stack("stone_axe"), ToolKind.AXE, true);
        assertEquals(-0.1f, left.offX);
        assertEquals(0.2f, left.offY);
        assertEquals(-20f, left.rotY);
        assertEquals(-5f, left.rotZ);
    }
}
