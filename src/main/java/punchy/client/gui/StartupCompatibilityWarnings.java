/*
 * Runs the startup compatibility check from the client tick, once a player and world exist and no
 * screen is open. It retries on later ticks while CompatWarnings.startup returns NOT_YET; any
 * other result sets checked, so the check never runs again. Only a result other than SETTLED goes
 * on to open a single screen listing a warning for each of the two mods found loaded.
 */
package punchy.client.gui;

import java.util.ArrayList;

import net.minecraft.class_310;

import punchy.client.fixes.CompatWarnings;
import punchy.platform.Services;

public final class StartupCompatibilityWarnings {
	private static boolean checked;

	private StartupCompatibilityWarnings() {
	}

	public static void tick(class_310 client) {
		if (checked || client.field_1724 == null || client.field_1687 == null || client.method_18506() != null || client.field_1755 != null) {
			return;
		}
		int result = CompatWarnings.startup(client);
		// NOT_YET means try again next tick; SETTLED settles the check without warnings.
		if (result == CompatWarnings.NOT_YET) {
			return;
		}
		checked = true;
		if (result == CompatWarnings.SETTLED) {
			return;
		}
		ArrayList<CompatibilityWarningScreen.Warning> warnings = new ArrayList<>();
		if (Services.PLATFORM.isModLoaded("holdmyitems")) {
			warnings.add(CompatibilityWarningScreen.Warning.HOLD_MY_ITEMS);
		}
		if (Services.PLATFORM.isModLoaded("locomotion")) {
			warnings.add(CompatibilityWarningScreen.Warning.LOCOMOTION);
		}
		// If neither mod is loaded, no screen is opened, but the check still stays settled.
		if (!warnings.isEmpty()) {
			client.method_1507(new CompatibilityWarningScreen(warnings));
		}
	}
}
