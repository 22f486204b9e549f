/*
 * Holds the one PlatformHelper, fixed to the Fabric implementation when the class loads.
 */
package punchy.platform;

/** The platform services the mod runs with. */
public final class Services {

    public static final PlatformHelper PLATFORM = new FabricPlatformHelper();

    /**
     * Private, so the class only carries static state.
     */
    private Services() {
    }
}
