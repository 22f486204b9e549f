/*
 * Answers PlatformHelper by asking the FabricLoader singleton on every call; nothing is cached.
 */
package punchy.platform;

import net.fabricmc.loader.api.FabricLoader;

/** The platform answers of the Fabric loader. */
final class FabricPlatformHelper implements PlatformHelper {

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public String getModDisplayName(String namespace) {
        // An absent container maps to null, as the interface promises; a present one gives its
        // metadata name.
        return FabricLoader.getInstance().getModContainer(namespace)
                .map(mod -> mod.getMetadata().getName())
                .orElse(null);
    }
}
