/*
 * Single shared entry point for the resource-pack model parts feature, sending reloads, ticks,
 * model lookups, world-emission queries and hand rendering to four separate state machines. Every
 * public method first checks PunchyConfig.disableResourcePackModelParts() and, when it is set,
 * does nothing or returns null, false or 0 without touching any state machine.
 */
package punchy.client.modelparts;

import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_746;

import punchy.client.model.ItemModelDefinition;
import punchy.config.PunchyConfig;

public final class ModelPartsSystem {
    /**
     * Created eagerly, so each caller of get() shares the same four state machines.
     */
    private static final ModelPartsSystem INSTANCE = new ModelPartsSystem();

    private final ResourceStateMachine resources = new ResourceStateMachine();
    private final SelectionStateMachine selection = new SelectionStateMachine();
    private final AnimationStateMachine animation = new AnimationStateMachine();
    private final RenderStateMachine render = new RenderStateMachine();

    private ModelPartsSystem() {
    }

    public static ModelPartsSystem get() {
        return INSTANCE;
    }

    public void onResourceReload(class_3300 manager) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return;
        }
        // Resources are loaded before selection is told of the reload, so selection reacts after
        // the new models are in place.
        resources.load(manager);
        selection.onResourcesReload();
    }

    public void tick(class_310 minecraft) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return;
        }
        animation.tick(minecraft);
    }

    /**
     * Returns null when the feature is disabled, the same value callers get when no model applies.
     */
    public class_2960 resolveItemModelId(class_1799 stack, class_1657 player) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return null;
        }
        return selection.resolveModelId(stack, player);
    }

    public ItemModelDefinition getItemModel(class_2960 modelId) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return null;
        }
        return selection.getItemModel(modelId);
    }

    /**
     * Returns false when disabled, leaving the caller to draw the item its normal way.
     */
    public boolean tryRenderItem(
            class_1799 stack,
            class_746 player,
            class_1306 hand,
            class_4587 poseStack,
            class_11659 bufferSource,
            int packedLight,
            float partialTicks,
            boolean transformApplied
    ) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        return render.tryRenderItem(stack, player, hand, poseStack, bufferSource, packedLight, partialTicks, transformApplied);
    }

    /**
     * Returns 0 when disabled, so the model adds no light.
     */
    public int getModelWorldEmission(class_1657 player, class_1799 stack) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return 0;
        }
        return selection.getModelWorldEmission(player, stack);
    }
}
