package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** Stand-in for the Fabric loader's handle of one loaded mod. */
public interface ModContainer {

    ModMetadata getMetadata();
}
