/*
 * One interface for all loader lookups, so callers never touch the loader directly.
 */
package punchy.platform;

/** What the mod asks of the mod loader it runs on. */
public interface PlatformHelper {

    boolean isModLoaded(String modId);

    /** The display name of the mod owning the namespace, or null when no loaded mod has that id. */
    String getModDisplayName(String namespace);
}
