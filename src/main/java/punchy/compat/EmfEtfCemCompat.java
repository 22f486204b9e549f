/*
 * Asks the Fabric loader about a fixed list of mod ids on each call and maps the single physics
 * target to whether any of those mods is present.
 */
package punchy.compat;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Entity Model Features, Entity Texture Features and CEM: mods that replace entity models from
 * resource packs. A replaced model need not move as the mod's in-hand physics expect, so those
 * physics stand still while a model-replacing mod is loaded.
 */
public final class EmfEtfCemCompat {

    /** The mods that replace entity models. */
    private static final String[] MODEL_MODS = {"entity_model_features", "cem"};

    private EmfEtfCemCompat() {
    }

    /** A model whose in-hand physics may be turned off. */
    public enum ProxyPhysicsTarget {
        CHEST
    }

    /** True when the target's model may be replaced, so its physics are left off. */
    public static boolean disableProxyPhysics(ProxyPhysicsTarget target) {
        // A switch expression over the enum with no default, so adding a target without a case
        // fails to compile.
        return switch (target) {
            case CHEST -> modelModLoaded();
        };
    }

    private static boolean modelModLoaded() {
        // Stops at the first loaded id.
        for (String id : MODEL_MODS) {
            if (FabricLoader.getInstance().isModLoaded(id)) {
                return true;
            }
        }
        return false;
    }
}
