package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the Fabric loader's class loader: child-first for the game stand-in and all mod
 * code (Fabric API's stand-in included, being a mod), whose bytes pass through the Mixin transformer before they are defined; everything else
 * (the JDK, Mixin, ASM, Gson, JUnit, this launcher) comes from the parent.
 */
final class ModClassLoader extends ClassLoader {

    private static final String[] TRANSFORMED = {
        "net.minecraft.", "com.mojang.", "net.irisshaders.", "punchy.", "net.fabricmc.fabric."
    };

    static {
        registerAsParallelCapable();
    }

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

    /** The untransformed bytes of a class from the parent's class path, or null. */
    byte[] rawBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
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
