package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

/**
 * Stand-in for Fabric API's key-binding helper: a mod registers its key mappings while it starts,
 * and the game's options list them after the game's own.
 */
public final class KeyBindingHelper {

    private static final List<class_304> MOD_KEYS = new ArrayList<>();

    private KeyBindingHelper() {
    }

    /** Registers a mod's key mapping; a second mapping with a name already taken is refused. */
    public static synchronized class_304 registerKeyBinding(class_304 keyBinding) {
        for (class_304 registered : MOD_KEYS) {
            if (registered.method_1431().equals(keyBinding.method_1431())) {
                throw new IllegalArgumentException("Attempted to register two key bindings with equal ID: "
                    + keyBinding.method_1431() + "!");
            }
        }
        MOD_KEYS.add(keyBinding);
        return keyBinding;
    }

    /** The game's key mappings followed by the mods' (what the API adds when the options are made). */
    public static synchronized class_304[] withModKeys(class_304[] gameKeys) {
        // Mod keys already in gameKeys are kept and appended again; Fabric API's version removes
        // them first, so none repeats.
        List<class_304> all = new ArrayList<>(List.of(gameKeys));
        all.addAll(MOD_KEYS);
        return all.toArray(new class_304[0]);
    }
}
