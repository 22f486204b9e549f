package net.minecraft;

/**
 * Stand-in for the game's entity render dispatcher (EntityRenderDispatcher), with the renderers
 * of the entities the stand-in draws: minecarts and the fishing hook.
 */
public class class_898 {

    public final class_889 minecartRenderer = new class_889();
    public final class_906 fishingHookRenderer = new class_906();
    private class_4184 camera;

    /** prepare: the camera entities are drawn for. */
    public void method_3941(class_4184 camera, class_1297 crosshairEntity) {
        this.camera = camera;
    }

    /** getRenderer; null for an entity the stand-in does not draw. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T, ?> method_3953(T entity) {
        if (entity instanceof class_1688) {
            return (class_897<? super T, ?>) (class_897<?, ?>) this.minecartRenderer;
        }
        if (entity instanceof class_1536) {
            return (class_897<? super T, ?>) (class_897<?, ?>) this.fishingHookRenderer;
        }
        return null;
    }

    /** extractEntity; null without a renderer or before a camera was prepared. */
    public <E extends class_1297> class_10017 method_72977(E entity, float partialTick) {
        class_897<? super E, ?> renderer = method_3953(entity);
        return renderer == null || this.camera == null ? null : extract(renderer, entity, partialTick);
    }

    private static <E extends class_1297, S extends class_10017> S extract(class_897<? super E, S> renderer, E entity, float partialTick) {
        S state = renderer.method_55269();
        renderer.method_62354(entity, state, partialTick);
        return state;
    }

    /** submit: the state's renderer draws it at (x, y, z) from the camera. */
    public <S extends class_10017> void method_72976(S state, class_12075 camera, double x, double y, double z,
                                                   class_4587 poseStack, class_11659 collector) {
        poseStack.method_22903();
        poseStack.method_46416((float) x, (float) y, (float) z);
        if (state instanceof class_10045 minecart) {
            this.minecartRenderer.method_3936(minecart, poseStack, collector, camera);
        } else if (state instanceof class_10026 hook) {
            this.fishingHookRenderer.method_3936(hook, poseStack, collector, camera);
        }
        poseStack.method_22909();
    }
}
