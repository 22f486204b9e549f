/*
 * Decides when to show the missing animation pack warning and keeps all its bookkeeping in one
 * shared MissingAnimationPackState. A reload calls beginReload, then resourcesLoaded. recordAction
 * passes an action on only while a player and world exist, the mod is enabled and no screen is
 * open. tick discards a pending action when those conditions fail, waits while a screen is open,
 * and opens the warning once consumeWarning reports it is due.
 */
package punchy.client.gui;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_437;

import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.fixes.CompatWarnings;
import punchy.config.PunchyConfig;

public final class MissingAnimationPackWarnings {
	private static final MissingAnimationPackState STATE = new MissingAnimationPackState();

	private MissingAnimationPackWarnings() {
	}

	public static void beginReload() {
		STATE.beginReload();
	}

	public static void resourcesLoaded(class_3300 manager) {
		// Compat data counts as present if any .json resource exists under "punchy/compat" in the
		// minecraft namespace or under "compat" in the punchy namespace.
		boolean hasCompat = !manager.method_14488("punchy/compat", id -> id.method_12836().equals("minecraft") && id.method_12832().endsWith(".json")).isEmpty()
			|| !manager.method_14488("compat", id -> id.method_12836().equals("punchy") && id.method_12832().endsWith(".json")).isEmpty();
		STATE.resourcesLoaded(hasCompat, PunchyAnimationLoader.hasFirstPersonAnimations());
	}

	public static void recordAction() {
		if (!STATE.needsAction()) {
			return;
		}
		class_310 client = class_310.method_1551();
		if (client == null
			|| client.field_1724 == null
			|| client.field_1687 == null
			|| !PunchyConfig.isModEnabled()
			|| !client.field_1690.method_31044().method_31034()
			|| client.method_18506() != null
			|| client.field_1755 != null) {
			return;
		}
		STATE.recordAction();
	}

	public static void tick(class_310 client) {
		if (client.field_1724 == null
			|| client.field_1687 == null
			|| !PunchyConfig.isModEnabled()
			|| !client.field_1690.method_31044().method_31034()) {
			STATE.discardAction();
			return;
		}
		if (client.method_18506() != null || client.field_1755 != null) {
			return;
		}
		if (STATE.consumeWarning()) {
			class_437 before = client.field_1755;
			client.method_1507(new CompatibilityWarningScreen(List.of(CompatibilityWarningScreen.Warning.MISSING_PACK)));
			CompatWarnings.missingPackShown(client, before);
		}
	}
}
