package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the Fabric loader's class loader: child-first for the game stand-in and all mod
 * code (Fabric API's stand-in included, being a mod), whose bytes pass through the Mixin transformer before they are defined; everything else
 * (the JDK, Mixin, ASM, Gson, JUnit, this launcher) comes from the parent. The folders of mods added at
 * start (unpacked mod jars, such as the Iris stand-in's) hold classes and resources found after the
 * parent's.
 */
final class ModClassLoader extends ClassLoader {

    /**
     * Names outside these prefixes go parent-first, so any class the parent holds is defined
     * without mixins, while the real loader runs mixins over the library classes it loads too.
     */
    private static final String[] TRANSFORMED = {
        "net.minecraft.", "com.mojang.", "net.irisshaders.", "punchy.", "net.fabricmc.fabric."
    };

    static {
        registerAsParallelCapable();
    }

    private final List<Path> modFolders = new CopyOnWriteArrayList<>();

    ModClassLoader(ClassLoader parent) {
        super("punchy-mods", parent);
    }

    static boolean transformed(String name) {
        for (String prefix : TRANSFORMED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** A mod's folder, whose classes and resources load from now on. */
    void addModFolder(Path folder) {
        this.modFolders.add(folder);
    }

    /** The untransformed bytes of a class from the parent's class path or a mod's folder, or null. */
    byte[] rawBytes(String name) throws IOException {
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        if (url == null) {
            url = findResource(path);
        }
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    protected URL findResource(String name) {
        for (Path folder : this.modFolders) {
            if (Files.isRegularFile(folder.resolve(name))) {
                try {
                    return folder.resolve(name).toUri().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name.replace('/', '.')) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transformed(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                found = findClass(name);
            }
            if (resolve) {
                resolveClass(found);
            }
            return found;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        IMixinTransformer transformer = StandInMixinService.transformer();
        byte[] bytes;
        try {
            bytes = rawBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (bytes == null) {
            bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
        } else {
            bytes = transformer.transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
