/*
 * Reads field_1755 of the client instance; a null client or a null field both count as no screen
 * open.
 */
package punchy.client.fixes;

import net.minecraft.class_310;

/** Whether a screen is open over the game, which puts the first-person actions on hold. */
public final class ScreenOpen {

    private ScreenOpen() {
    }

    /** True while any screen is open. */
    public static boolean any() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1755 != null;
    }
}
