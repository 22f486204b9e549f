/*
 * Resolves an item stack to a model id through ResourcePackGeoRegistry, caching each item's
 * answer, and fetches the loaded model for an id from ResourcePackItemModelRegistry.
 * getModelWorldEmission chains both lookups. onResourcesReload must clear the cache whenever the
 * mapping reloads, or stale answers stay.
 */
package punchy.client.modelparts;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import punchy.client.model.ItemModelDefinition;
import punchy.client.model.ResourcePackGeoRegistry;
import punchy.client.model.ResourcePackItemModelRegistry;

/**
 * Picks the model an item is drawn from: the packs' mapping of its item id. Answers are kept per
 * item until the next resource reload.
 */
final class SelectionStateMachine {

    /**
     * Values are Optional because computeIfAbsent stores nothing for a null result; an empty
     * Optional caches unmapped items too.
     */
    private final Map<class_1792, Optional<class_2960>> modelByItem = new HashMap<>();

    void onResourcesReload() {
        modelByItem.clear();
    }

    /** The model id mapped to the stack's item, or null for an empty stack or an unmapped item. */
    class_2960 resolveModelId(class_1799 stack, class_1657 player) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        // The key is the stack's item; the registry is queried with the id that
        // class_7923.field_41178 gives for it.
        return modelByItem.computeIfAbsent(stack.method_7909(), item ->
                Optional.ofNullable(ResourcePackGeoRegistry.getModelId(class_7923.field_41178.method_10221(item)))).orElse(null);
    }

    /** The loaded model, or null when the id is null or its model did not load. */
    ItemModelDefinition getItemModel(class_2960 modelId) {
        return ResourcePackItemModelRegistry.getModel(modelId);
    }

    /** The light level (0..15) the stack's model gives off into the world; 0 without a model. */
    int getModelWorldEmission(class_1657 player, class_1799 stack) {
        // An empty stack resolves to a null id, which getItemModel turns into a null model and so
        // into 0.
        ItemModelDefinition model = getItemModel(resolveModelId(stack, player));
        return model == null ? 0 : model.getWorldEmission();
    }
}
