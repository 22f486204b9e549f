/*
 * Checks that ModVersions.of returns a loaded mod's version string (1.0.0 for punchy) and null for
 * an id no loaded mod has.
 */
package punchy.client.menu.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ModVersionsTest {

    @Test
    void loadedModReportsItsVersionAndAnAbsentOneNothing() {
        assertEquals("1.0.0", ModVersions.of("punchy"));
        assertNull(ModVersions.of("not_a_loaded_mod"));
    }
}
