package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * Stand-in for the Fabric loader's API: answers from the mods the launcher really loaded.
 */
public interface FabricLoader {

    static FabricLoader getInstance() {
        return Launcher.loader();
    }

    Optional<ModContainer> getModContainer(String id);

    boolean isModLoaded(String id);
}
