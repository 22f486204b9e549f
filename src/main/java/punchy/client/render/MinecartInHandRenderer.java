/*
 * Draws a class_1808 stack in hand as a real minecart entity rather than a flat item. A cached
 * entity is kept per hand, given the player's vertical motion, turned into a render state by the
 * entity render dispatcher, then shifted by a fall offset, scaled to 0.65 and turned half around.
 * Chest and TNT carts are drawn as a plain cart, with a chest block entity or a block drawn on top
 * using the MINECART chest proxy profile. MinecartInHandContext is pushed for the whole render and
 * popped in finally, so the vertical motion and TNT offset stored there are visible only while
 * this cart is drawn.
 */
package punchy.client.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;

import net.minecraft.class_10017;
import net.minecraft.class_10045;
import net.minecraft.class_11659;
import net.minecraft.class_11954;
import net.minecraft.class_11959;
import net.minecraft.class_12075;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1688;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1808;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3730;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_824;
import net.minecraft.class_827;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.joml.Quaternionf;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.AbstractMinecartRendererAccessor;
import punchy.mixin.client.accessor.ChestRenderStateAccessor;

public final class MinecartInHandRenderer {
    /**
     * One cache per hand, so each hand keeps its own entities and does not rebuild them on every
     * frame.
     */
    private static final EnumMap<class_1268, MinecartCache> CACHE = new EnumMap<>(class_1268.class);
    /**
     * These two maps are lid state that InHandLidPhysics.updateLid reads and writes for each hand.
     */
    private static final EnumMap<class_1268, Float> CHEST_LID_OPEN = new EnumMap<>(class_1268.class);
    private static final EnumMap<class_1268, Long> CHEST_LID_LAST_UPDATE = new EnumMap<>(class_1268.class);
    private static final EnumMap<class_1268, Float> TNT_OFFSET = new EnumMap<>(class_1268.class);
    private static final EnumMap<class_1268, Float> TNT_VEL = new EnumMap<>(class_1268.class);
    private static final float SCALE = 0.65f;
    /**
     * A half turn of pi radians, applied through field_40716.
     */
    private static final float ROT_Y = (float) Math.PI;
    /**
     * Found once by name and then reused; it stays null when none of the candidate names match, so
     * the search runs again on the next call.
     */
    private static Field MINECART_ENTITY_TYPE;

    private MinecartInHandRenderer() {}

    public static boolean isMinecartStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        return stack.method_7909() instanceof class_1808;
    }

    /**
     * Returns false, without drawing, whenever some piece is missing, and true only after the
     * dispatcher has been given the cart.
     */
    public static boolean tryRender(class_1799 stack, class_1268 hand, class_4587 matrices, class_11659 queue, int light, class_12075 camera) {
        if (!(stack.method_7909() instanceof class_1808 minecartItem)) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return false;
        }

        MinecartCache cache = CACHE.computeIfAbsent(hand, h -> new MinecartCache());
        class_1688 minecart = cache.resolve(minecartItem, stack, client);
        if (minecart == null) {
            return false;
        }

        class_1688 renderCart = cache.getRenderCart();
        if (renderCart == null) {
            return false;
        }

        // Without a player, vy stays 0; both entities get motion (0, vy, 0), and for plain carts
        // they are the same instance.
        double vy = 0.0;
        if (client.field_1724 != null) {
            vy = client.field_1724.method_18798().field_1351;
        }
        minecart.method_18800(0.0, vy, 0.0);
        renderCart.method_18800(0.0, vy, 0.0);

        class_898 dispatcher = client.method_1561();
        if (dispatcher == null) {
            return false;
        }
        class_12075 resolvedCamera = ensureCameraState(camera, client);
        if (resolvedCamera == null) {
            return false;
        }

        // The pop sits in finally, so an early return false at a null render state still restores
        // the context.
        MinecartInHandContext.push();
        try {
            MinecartInHandContext.setVy(vy);
            // Reset to 0 before the render state is built, then set to the real value once the
            // fall offset is known.
            MinecartInHandContext.setTntOffset(0.0f);
            dispatcher.method_3941(client.field_1773.method_19418(), renderCart);
            class_10017 renderState = dispatcher.method_72977(renderCart, 0f);
            if (renderState == null) {
                return false;
            }
            if (renderState instanceof MinecartLightState lightState) {
                lightState.punchy$setLight(light);
            }
            // Light is written both through the MinecartLightState hook, when present, and
            // directly on field_61820.
            renderState.field_61820 = light;

            // The push comes after the last early return, so every push is matched by the pop
            // below.
            matrices.method_22903();
            float baseFall = InHandFallPhysics.update(client.field_1724, hand);
            // For example, a baseFall of 1.0 lifts the cart by 0.30, and a TNT cart stores 0.30 ×
            // 1.7 = 0.51 for its contents.
            float fallOffset = baseFall * 0.30f;
            MinecartInHandContext.setTntOffset(isTntMinecart(stack) ? fallOffset * 1.7f : 0.0f);
            if (fallOffset != 0.0f) {
                matrices.method_46416(0.0f, fallOffset, 0.0f);
            }
            // Scaling comes after the translation, so the fall offset is not shrunk by SCALE.
            matrices.method_22905(SCALE, SCALE, SCALE);
            matrices.method_22907(class_7833.field_40716.rotation(ROT_Y));
            // Zero offsets draw the cart at the current origin of the pose stack rather than at a
            // world position.
            dispatcher.method_72976(renderState, resolvedCamera, 0.0, 0.0, 0.0, matrices, queue);
            if (isChestMinecart(stack)) {
                renderChestInMinecart(hand, matrices, queue, resolvedCamera, client, light);
            } else if (isTntMinecart(stack)) {
                renderTntInMinecart(matrices, queue, renderState, renderCart, client, light);
            }
            matrices.method_22909();
        } finally {
            MinecartInHandContext.pop();
        }

        return true;
    }

    private static boolean isChestMinecart(class_1799 stack) {
        // Only the path of the registry id is compared, so any namespace with that path matches.
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return id != null && "chest_minecart".equals(id.method_12832());
    }

    private static boolean isTntMinecart(class_1799 stack) {
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return id != null && "tnt_minecart".equals(id.method_12832());
    }

    private static class_1299<?> resolveEntityType(class_1808 minecartItem) {
        if (minecartItem == null) {
            return null;
        }

        try {
            // getDeclaredMethod on the runtime class finds only a method declared in that exact
            // class; any failure falls through to the field search.
            Method method = minecartItem.getClass().getDeclaredMethod("getType");
            method.setAccessible(true);
            Object value = method.invoke(minecartItem);
            if (value instanceof class_1299<?> type) {
                return type;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (MINECART_ENTITY_TYPE == null) {
                Field field = null;
                for (String name : new String[]{"entityType", "type", "minecartType"}) {
                    try {
                        // The first name that exists wins; later names are not tried.
                        field = class_1808.class.getDeclaredField(name);
                        field.setAccessible(true);
                        break;
                    } catch (NoSuchFieldException ignored) {
                    }
                }
                MINECART_ENTITY_TYPE = field;
                if (MINECART_ENTITY_TYPE == null) {
                    return null;
                }
                MINECART_ENTITY_TYPE.setAccessible(true);
            }

            Object value = MINECART_ENTITY_TYPE.get(minecartItem);
            return value instanceof class_1299<?> type ? type : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static void renderChestInMinecart(class_1268 hand, class_4587 matrices, class_11659 queue, class_12075 camera, class_310 client, int light) {
        if (client == null || client.field_1687 == null) {
            return;
        }

        class_824 dispatcher = client.method_31975();
        if (dispatcher == null) {
            return;
        }

        class_2680 state = class_2246.field_10034.method_9564();
        // A new chest block entity is built on every call at class_2338.field_10980, with the
        // default state of field_10034, and tied to the current level.
        class_2586 blockEntity = new class_2595(class_2338.field_10980, state);
        blockEntity.method_31662(client.field_1687);
        class_11954 blockRenderState = null;
        try {
            class_827<class_2586, class_11954> renderer = dispatcher.method_3550(blockEntity);
            if (renderer != null) {
                blockRenderState = renderer.method_74335();
                if (blockRenderState != null) {
                    renderer.method_74331(blockEntity, blockRenderState, 0.0f, class_243.field_1353, null);
                }
            }
        } catch (Throwable ignored) {
        }
        if (!(blockRenderState instanceof class_11959 chestState)) {
            return;
        }
        chestState.field_62676 = light;
        boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.CHEST);
        // With physics disabled the lid stays at 0, and the per-hand lid maps are left untouched.
        float open = disablePhysics ? 0.0f : InHandLidPhysics.computeFallTarget(client.field_1724);
        if (!disablePhysics) {
            open = InHandLidPhysics.updateLid(CHEST_LID_OPEN, CHEST_LID_LAST_UPDATE, hand, open);
        }
        ChestRenderStateAccessor accessor = (ChestRenderStateAccessor)chestState;
        accessor.punchy$setOpen(open);

        // A null profile ends the call after the lid state has already been updated.
        ChestProxyTuning.Profile profile = ChestProxyTuning.get(ChestProxyTuning.Kind.MINECART);
        if (profile == null) {
            return;
        }

        matrices.method_22903();
        // Translation, then rotations in rotX, rotY, rotZ order in degrees, then a uniform scale;
        // changing this order changes where the chest sits.
        matrices.method_46416(profile.offX, profile.offY, profile.offZ);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(profile.rotX));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(profile.rotY));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(profile.rotZ));
        matrices.method_22905(profile.scale, profile.scale, profile.scale);
        dispatcher.method_3555(blockRenderState, matrices, queue, camera);
        matrices.method_22909();
    }

    private static void renderTntInMinecart(class_4587 matrices, class_11659 queue, Object renderState, class_1688 renderCart, class_310 client, int light) {
        if (client == null) {
            return;
        }
        // Needs a class_10045 state and a renderer that implements the accessor; otherwise only
        // the empty cart is shown.
        if (!(renderState instanceof class_10045 minecartState)) {
            return;
        }
        class_898 dispatcher = client.method_1561();
        if (dispatcher == null) {
            return;
        }
        class_897<? super class_1688, ?> renderer = dispatcher.method_3953(renderCart);
        if (!(renderer instanceof AbstractMinecartRendererAccessor accessor)) {
            return;
        }
        ChestProxyTuning.Profile profile = ChestProxyTuning.get(ChestProxyTuning.Kind.MINECART);
        if (profile == null) {
            return;
        }
        float offset = MinecartInHandContext.getTntOffset();
        matrices.method_22903();
        // The offset stored in the context is added to offY; for example, offY 0.2 plus 0.51
        // places the block at 0.71.
        matrices.method_46416(profile.offX, profile.offY + offset, profile.offZ);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(profile.rotX));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(profile.rotY));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(profile.rotZ));
        matrices.method_22905(profile.scale, profile.scale, profile.scale);
        accessor.punchy$submitMinecartContents(minecartState, class_2246.field_10375.method_9564(), matrices, queue, light);
        matrices.method_22909();
    }

    private static class_12075 ensureCameraState(class_12075 camera, class_310 client) {
        // A supplied camera state is returned as is; one is built only when camera is null.
        if (camera != null) {
            return camera;
        }
        if (client == null) {
            return null;
        }
        class_4184 main = client.field_1773.method_19418();
        if (main == null) {
            return null;
        }
        // Build a camera state from the main camera when none was supplied
        class_12075 state = new class_12075();
        state.field_63079 = main.method_19332();
        state.field_63077 = main.method_19328();
        state.field_63078 = main.method_71156();
        // When method_19331 is null, field_63080 falls back to the camera position already stored
        // in field_63078.
        state.field_63080 = main.method_19331() != null ? main.method_19331().method_73189() : state.field_63078;
        state.field_63081 = new Quaternionf(main.method_23767());
        return state;
    }

    /**
     * Keyed on the item and the level, so different stacks of the same item reuse one entity
     * until the player's level changes.
     */
    private static final class MinecartCache {
        private class_1792 lastItem;
        private class_1688 minecart;
        private class_1688 renderCart;

        class_1688 resolve(class_1808 minecartItem, class_1799 stack, class_310 client) {
            class_1792 item = stack.method_7909();
            // The cache is reused only when the item is the same and the entity's level is still
            // the current one; a null minecart always forces a rebuild.
            if (minecart != null && lastItem == item && minecart.method_73183() == client.field_1687) {
                return minecart;
            }
            lastItem = item;
            // Lookup order is reflection on the item, then the item's registry id in field_41177,
            // then field_6096.
            class_1299<?> type = resolveEntityType(minecartItem);
            if (type == null) {
                class_2960 id = class_7923.field_41178.method_10221(item);
                if (id != null) {
                    type = class_7923.field_41177.method_63535(id);
                }
            }
            if (type == null) {
                type = class_1299.field_6096;
            }

            if (type == null) {
                minecart = null;
                renderCart = null;
                return null;
            }

            // A created entity that is not a class_1688 leaves minecart null, and tryRender then
            // returns false.
            minecart = type.method_5883(client.field_1687, class_3730.field_16462) instanceof class_1688 created ? created : null;
            if (minecart != null) {
                minecart.method_5814(0.0, 0.0, 0.0);
                minecart.method_36456(180.0f);
            }
            // Rebuilt together with minecart, so the two entities always come from the same item
            // and level.
            renderCart = resolveRenderCart(client, stack, minecart);
            return minecart;
        }

        class_1688 getRenderCart() {
            // Falls back to minecart when no separate base cart could be created.
            return renderCart != null ? renderCart : minecart;
        }

        // Chest and TNT carts render as a plain minecart with their contents drawn separately
        private class_1688 resolveRenderCart(class_310 client, class_1799 stack, class_1688 source) {
            // For any other item the render cart is the same instance as minecart.
            if (!isChestMinecart(stack) && !isTntMinecart(stack)) {
                return source;
            }
            // The base is always built from field_6096, whatever the stack's item is.
            class_1688 base = class_1299.field_6096.method_5883(client.field_1687, class_3730.field_16462) instanceof class_1688 created ? created : null;
            if (base != null) {
                base.method_5814(0.0, 0.0, 0.0);
                base.method_36456(180.0f);
            }
            return base;
        }
    }

}
