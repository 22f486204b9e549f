/*
 * Asks whichever mod loader is present for a mod's version, using reflection so the code needs
 * none of the loaders at compile time. Fabric is tried first, then NeoForge, then Forge. Each
 * probe returns null on a missing class, a missing method or any exception, which lets the next
 * probe run.
 */
package punchy.client.menu.mc;

import java.util.Optional;

/**
 * The version a mod reports for itself.
 *
 * <p>Each loader answers through its own types, which are looked up by name at
 * runtime; whichever loader is present answers.
 */
final class ModVersions {

    private ModVersions() {
    }

    /**
     * The version the mod {@code namespace} reports, asking Fabric, then
     * NeoForge, then Forge. Null when no loader knows the mod.
     */
    static String of(String namespace) {
        // The first non-null answer wins, so a Fabric result is never checked against the other
        // loaders.
        String version = fabric(namespace);
        if (version == null) {
            version = fml("net.neoforged.fml.ModList", "net.neoforged.fml.ModContainer",
                "net.neoforged.neoforgespi.language.IModInfo", namespace);
        }
        if (version == null) {
            version = fml("net.minecraftforge.fml.ModList", "net.minecraftforge.fml.ModContainer",
                "net.minecraftforge.forgespi.language.IModInfo", namespace);
        }
        return version;
    }

    private static String fabric(String namespace) {
        try {
            // When Fabric is absent this throws ClassNotFoundException, which the catch below
            // turns into null.
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Class<?> containerClass = Class.forName("net.fabricmc.loader.api.ModContainer");
            Class<?> metadataClass = Class.forName("net.fabricmc.loader.api.metadata.ModMetadata");
            Class<?> versionClass = Class.forName("net.fabricmc.loader.api.Version");
            // getInstance is static, so it is invoked with a null receiver.
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Optional<?> found = (Optional<?>) loaderClass.getMethod("getModContainer", String.class)
                .invoke(loader, namespace);
            if (found.isEmpty()) {
                return null;
            }
            Object metadata = containerClass.getMethod("getMetadata").invoke(found.get());
            Object version = metadataClass.getMethod("getVersion").invoke(metadata);
            return (String) versionClass.getMethod("getFriendlyString").invoke(version);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return null;
        }
    }

    /**
     * NeoForge and Forge expose the same method names under different packages, so one helper
     * takes the three class names as arguments.
     */
    private static String fml(String listClass, String containerClass, String infoClass,
            String namespace) {
        try {
            Class<?> list = Class.forName(listClass);
            Class<?> container = Class.forName(containerClass);
            Class<?> info = Class.forName(infoClass);
            Object modList = list.getMethod("get").invoke(null);
            Optional<?> found = (Optional<?>) list.getMethod("getModContainerById", String.class)
                .invoke(modList, namespace);
            if (found.isEmpty()) {
                return null;
            }
            Object modInfo = container.getMethod("getModInfo").invoke(found.get());
            // String.valueOf turns the returned version object into text.
            return String.valueOf(info.getMethod("getVersion").invoke(modInfo));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return null;
        }
    }
}
