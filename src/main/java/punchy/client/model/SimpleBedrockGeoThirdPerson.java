/*
 * Holds a second static geometry slot beside SimpleBedrockGeo's own, filled through the same read
 * and parse so both slots follow the same parsing rules.
 */
package punchy.client.model;

import java.io.IOException;

import net.minecraft.class_2960;

/** The third-person player geometry of the resource packs, a Bedrock geometry read as {@link SimpleBedrockGeo}. */
public final class SimpleBedrockGeoThirdPerson {

    private static SimpleBedrockGeo loaded;

    private SimpleBedrockGeoThirdPerson() {
    }

    /** Loads the third-person player geometry; a missing or broken file throws and keeps the last one. */
    public static void load(class_2960 geoId) throws IOException {
        // Assigned only after read returns, so a failed read keeps the earlier geometry.
        loaded = SimpleBedrockGeo.read(geoId);
    }

    /** The third-person player geometry last loaded, or null. */
    public static SimpleBedrockGeo get() {
        return loaded;
    }
}
