/*
 * Checks how a held item's preferred mix-pack option is looked up from the tuning_pack test
 * resources, per clip type and per animation entry.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.render.ToolKindResolverTest;

class PunchyTuningConfigTest {

    /** Reads the test pack's tuning ({@code assets/minecraft/punchy/compat/mix.json}). */
    @BeforeEach
    void loadPack() throws Exception {
        class_310 client = new class_310();
        // The pack folder comes from the test classpath; resources are reloaded before the tuning
        // reads them from the resource manager.
        client.resourcePacks.add(Path.of(getClass().getResource("/tuning_pack").toURI()));
        client.method_1521();
        PunchyTuningConfig.reload(client.method_1478());
    }

    @Test
    void slotsPreferredOptionServesTheTypesItOffers() {
        assertEquals("heavy", PunchyTuningConfig.getMixPreferredOptionForType(ToolKindResolverTest.stack("iron_sword"), "idle"));
        // The iron sword's slot offers no option for use_bow, so null, while the diamond sword's
        // does.
        assertNull(PunchyTuningConfig.getMixPreferredOptionForType(ToolKindResolverTest.stack("iron_sword"), "use_bow"));
        assertEquals("light", PunchyTuningConfig.getMixPreferredOptionForType(ToolKindResolverTest.stack("diamond_sword"), "use_bow"));
    }

    @Test
    void compatOptionIsKnownAndAnEntrysOwnOptionComesFirst() {
        assertTrue(PunchyTuningConfig.isMixCompatOption("legacy"));
        assertFalse(PunchyTuningConfig.isMixCompatOption("heavy"));
        PunchyTuningConfig.CustomAnimationEntry entry = new PunchyTuningConfig.CustomAnimationEntry();
        entry.type = "idle";
        // Spaces and case are dropped, giving legacy, and the entry's own option wins over the
        // sword's heavy.
        entry.mix_pack_option = " Legacy ";
        assertEquals("legacy", PunchyTuningConfig.getMixPreferredOptionForEntry(ToolKindResolverTest.stack("iron_sword"), entry));
    }
}
