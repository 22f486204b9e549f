package punchy.client.bedrockitems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_1306;

import punchy.config.PunchyTuningConfig;

/**
 * Animations that resource-pack (Bedrock) held items play on the arm holding them, kept per arm.
 */
public final class BedrockItemAnimationManager {
    /** The animation entry each arm's Bedrock held item is playing. */
    private static final Map<class_1306, PunchyTuningConfig.CustomAnimationEntry> ACTIVE_ENTRIES = new EnumMap<>(class_1306.class);

    private BedrockItemAnimationManager() {
    }

    /** An arm playing its Bedrock held item's animation keeps it instead of swimming. */
    public static boolean isSwimSuppressed(class_1306 arm) {
        return arm != null && ACTIVE_ENTRIES.containsKey(arm);
    }
}
