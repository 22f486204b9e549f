package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** Stand-in for a loaded mod's metadata, as read from its {@code fabric.mod.json}. */
public interface ModMetadata {

    String getId();

    Version getVersion();

    /** The mod's display name ({@code name} in its {@code fabric.mod.json}, else its id). */
    String getName();
}
