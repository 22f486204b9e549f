package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * Stand-in for the Fabric loader's API: answers from the mods the launcher really loaded.
 */
public interface FabricLoader {

    static FabricLoader getInstance() {
        // Null before Launcher.boot; the real loader's getInstance never returns null.
        return Launcher.loader();
    }

    Optional<ModContainer> getModContainer(String id);

    boolean isModLoaded(String id);

    /** The game directory: the system property {@code fabric.gameDir}, else the working directory. */
    Path getGameDir();

    /** {@code config} in the game directory. */
    Path getConfigDir();
}
