/*
 * Checks that FailureGuard calls its save action only once, and that at the third failure it gives
 * up through a static flag shared by every guard.
 */
package punchy.client.menu.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FailureGuardTest {

    /**
     * The give-up flag is static, so it is reset through reflection after each test; otherwise
     * later tests would start already given up.
     */
    @AfterEach
    void forgetTheGiveUp() throws ReflectiveOperationException {
        Field gaveUp = FailureGuard.class.getDeclaredField("gaveUp");
        gaveUp.setAccessible(true);
        gaveUp.set(null, false);
    }

    @Test
    void savesOnceAndGivesUpForEveryWindowAtTheThirdFailure() {
        FailureGuard guard = new FailureGuard();
        int[] saves = {0};
        assertFalse(guard.failed(() -> saves[0]++));
        assertFalse(guard.failed(() -> saves[0]++));
        assertFalse(FailureGuard.gaveUp());
        // The third failure is the first that reports true, and the save action has still run only
        // once over all three.
        assertTrue(guard.failed(() -> saves[0]++));
        assertEquals(1, saves[0]);
        assertEquals(3, guard.failures());
        assertTrue(FailureGuard.gaveUp());
    }
}
