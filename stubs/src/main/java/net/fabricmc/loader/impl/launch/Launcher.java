package net.fabricmc.loader.impl.launch;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for the Fabric loader's launcher. It reads each {@code fabric.mod.json} on the class
 * path and in the mod folders named by the system property {@code fabric.addMods} (whose classes it
 * loads from there), boots Mixin
 * with {@link StandInMixinService}, adds the mods' mixin configs, starts MixinExtras, loads the
 * game and the mods through {@link ModClassLoader} (which applies the mixins), calls the client
 * entrypoints and hands over to the game stand-in's main.
 */
public final class Launcher implements FabricLoader {

    private static final String GAME_MAIN = "net.minecraft.client.main.Main";
    private static Launcher instance;

    private final ModClassLoader classLoader;
    private final Map<String, Mod> mods = new LinkedHashMap<>();

    /**
     * Only the game is a built-in mod here, so isModLoaded gives false for fabricloader or java,
     * which the real loader lists; the game's version is a fixed string rather than read from the
     * game.
     */
    private Launcher(ModClassLoader classLoader) {
        this.classLoader = classLoader;
        // As in the real loader, the game itself is a mod.
        this.mods.put("minecraft", new Mod("minecraft", "1.21.11", "Minecraft"));
    }

    /** The Iris stand-in's mod folder as the stubs module builds it, from the project's root. */
    private static final String IRIS = "stubs/target/iris";

    /**
     * Boots the loader (once per JVM) and runs the game stand-in with {@code args}; with
     * {@code --iris} among them the Iris stand-in is one of the mods.
     */
    public static void main(String[] args) throws Exception {
        if (List.of(args).contains("--iris")) {
            System.setProperty("fabric.addMods", System.getProperty("fabric.addMods", "") + File.pathSeparator + IRIS);
        }
        Launcher launcher = boot();
        Thread.currentThread().setContextClassLoader(launcher.classLoader);
        launcher.classLoader.loadClass(GAME_MAIN).getMethod("main", String[].class)
            .invoke(null, (Object) args);
    }

    /**
     * Applies the mods' mixins and calls their client entrypoints; later calls return the same
     * launcher, since Mixin boots once per JVM.
     */
    public static synchronized Launcher boot() {
        if (instance != null) {
            return instance;
        }
        ClassLoader parent = Launcher.class.getClassLoader();
        Launcher launcher = new Launcher(new ModClassLoader(parent));
        instance = launcher;
        List<String> entrypoints = new ArrayList<>();
        MixinBootstrap.init();
        try {
            for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
                launcher.read(url, entrypoints);
            }
            // A jar path fails here (there is no folder to list), ending in the exception below;
            // the real fabric.addMods takes jars as well.
            for (String path : System.getProperty("fabric.addMods", "").split(File.pathSeparator)) {
                if (!path.isEmpty()) {
                    launcher.addMods(Path.of(path), entrypoints);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        StandInMixinService.transformer();
        MixinExtrasBootstrap.init();
        StandInMixinService.gotoPhase(MixinEnvironment.Phase.INIT);
        StandInMixinService.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(launcher.classLoader);
        try {
            for (String name : entrypoints) {
                ((ClientModInitializer) launcher.classLoader.loadClass(name).getConstructor().newInstance())
                    .onInitializeClient();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start the client entrypoint", e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        return launcher;
    }

    /** The running loader, or null before {@link #boot()}. */
    public static Launcher loader() {
        return instance;
    }

    /** The loader that defines the game and mod classes with their mixins applied. */
    public ClassLoader classLoader() {
        return this.classLoader;
    }

    /**
     * Loads a further mod from its folder (holding its {@code fabric.mod.json}); a mod already
     * loaded under its id is replaced. Returns the mod's id.
     */
    public String addMod(Path folder) {
        try {
            return read(folder.resolve("fabric.mod.json").toUri().toURL(), new ArrayList<>());
        } catch (IOException e) {
            throw new IllegalArgumentException("no mod in " + folder, e);
        }
    }

    /** Unloads the mod {@code id}, as if the game had started without it. */
    public void removeMod(String id) {
        this.mods.remove(id);
    }

    /**
     * A mod folder, or a folder of mod folders (as the game's mods folder), given with
     * {@code fabric.addMods}; each mod's classes and resources load from its folder.
     */
    private void addMods(Path path, List<String> entrypoints) throws IOException {
        if (Files.isRegularFile(path.resolve("fabric.mod.json"))) {
            this.classLoader.addModFolder(path);
            read(path.resolve("fabric.mod.json").toUri().toURL(), entrypoints);
            return;
        }
        // Sub-folders only: jar files in a mods folder are skipped, where the real loader loads
        // mods from jars.
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(path, Files::isDirectory)) {
            for (Path folder : folders) {
                if (Files.isRegularFile(folder.resolve("fabric.mod.json"))) {
                    this.classLoader.addModFolder(folder);
                    read(folder.resolve("fabric.mod.json").toUri().toURL(), entrypoints);
                }
            }
        }
    }

    private String read(URL url, List<String> entrypoints) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        Mod mod = new Mod(id, json.get("version").getAsString(), json.has("name") ? json.get("name").getAsString() : id);
        this.mods.put(mod.getId(), mod);
        // An object entry is added by its config alone, and its environment is ignored, which the
        // real loader honours.
        if (json.has("mixins")) {
            for (JsonElement config : json.getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.isJsonObject()
                    ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        // Only client entrypoints named by plain strings are taken; the real loader also runs main
        // entrypoints first and accepts object entries, on which getAsString throws here.
        JsonObject points = json.getAsJsonObject("entrypoints");
        if (points != null && points.has("client")) {
            for (JsonElement point : points.getAsJsonArray("client")) {
                entrypoints.add(point.getAsString());
            }
        }
        return id;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(this.mods.get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        return this.mods.containsKey(id);
    }

    @Override
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", ".")).toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    /** One loaded mod: its container, metadata and version at once. */
    private record Mod(String id, String version, String name) implements ModContainer, ModMetadata, Version {

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getFriendlyString() {
            return this.version;
        }
    }
}
