/*
 * Keeps one screen-space tip point per arm for the field_8378 item held in hand, and turns it back
 * into a world position later. begin and end mark, per thread, which player and arm are being
 * drawn. While that mark is set, capture reads each model layer's quads, picks a tip point and
 * projects it with the stored hand projection into clip space. beginWorld and handProjection must
 * run first, because they provide the world matrices, the camera position and the hand projection.
 * getWorldAnchor then unprojects a recent clip point through the world matrices and adds the
 * camera position.
 */
package punchy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.EnumMap;

import net.minecraft.class_10444;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_746;
import net.minecraft.class_777;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

public final class FishingLineAttachment {
    /**
     * Set by begin only when the stack is the field_8378 item, so capture does nothing for any
     * other item.
     */
    private record Capture(class_746 player, class_1306 arm) {
    }

    /**
     * The tick is compared with the player's current tick count so that old captures expire.
     */
    private record Attachment(class_746 player, int tick, Vector3f clip) {
    }

    /**
     * Per thread, so a capture only records layers drawn on the same thread between begin and end.
     */
    private static final ThreadLocal<Capture> CURRENT = new ThreadLocal<>();
    /**
     * Holds at most one entry per arm, and each successful capture replaces it; clear, reset and a
     * change of level remove entries.
     */
    private static final EnumMap<class_1306, Attachment> ATTACHMENTS = new EnumMap<>(class_1306.class);
    /**
     * These three matrices are filled with Matrix4f.set, which copies the values, so later changes
     * to the caller's matrices do not reach them.
     */
    private static final Matrix4f WORLD_VIEW = new Matrix4f();
    private static final Matrix4f WORLD_PROJECTION = new Matrix4f();
    private static final Matrix4f HAND_PROJECTION = new Matrix4f();
    private static class_243 cameraPosition;
    private static Object level;
    /**
     * Stays false until handProjection runs; captureModelTip stores nothing before then.
     */
    private static boolean handProjectionReady;

    private FishingLineAttachment() {
    }

    /**
     * The level is compared by identity, and a different level drops every stored attachment
     * because their clip points belong to the old world.
     */
    public static void beginWorld(class_4184 camera, Matrix4f view, Matrix4f projection) {
        Object currentLevel = class_310.method_1551().field_1687;
        if (level != currentLevel) {
            level = currentLevel;
            ATTACHMENTS.clear();
        }
        WORLD_VIEW.set(view);
        WORLD_PROJECTION.set(projection);
        cameraPosition = camera.method_71156();
    }

    public static void handProjection(Matrix4f projection) {
        HAND_PROJECTION.set(projection);
        handProjectionReady = true;
    }

    public static void clear(class_1306 arm) {
        ATTACHMENTS.remove(arm);
    }

    public static void reset() {
        CURRENT.remove();
        ATTACHMENTS.clear();
        cameraPosition = null;
        level = null;
        handProjectionReady = false;
    }

    public static void begin(class_746 player, class_1306 arm, class_1799 stack) {
        // Cleared first so that drawing any other stack cannot inherit the mark left by an earlier
        // matching stack.
        CURRENT.remove();
        if (stack.method_31574(class_1802.field_8378)) {
            CURRENT.set(new Capture(player, arm));
        }
    }

    public static void end() {
        CURRENT.remove();
    }

    public static void capture(class_10444.class_10446 layer, Matrix4f modelToView) {
        Capture capture = CURRENT.get();
        if (capture == null) {
            return;
        }
        ItemStackRenderStateLayerAccessor accessor = (ItemStackRenderStateLayerAccessor) (Object) layer;
        // Each vertex position is packed as three raw float bits, so each quad becomes an int[12]
        // holding x, y and z for four corners in order.
        ArrayList<int[]> quads = new ArrayList<>();
        ArrayList<int[]> edgeQuads = new ArrayList<>();
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (class_777 quad : accessor.punchy$getQuads()) {
            int[] vertices = new int[12];
            for (int i = 0; i < 4; ++i) {
                Vector3fc position = quad.method_76648(i);
                minZ = Math.min(minZ, position.z());
                maxZ = Math.max(maxZ, position.z());
                vertices[i * 3] = Float.floatToRawIntBits(position.x());
                vertices[i * 3 + 1] = Float.floatToRawIntBits(position.y());
                vertices[i * 3 + 2] = Float.floatToRawIntBits(position.z());
            }
            quads.add(vertices);
            // Quads not facing along Z form the edges of a flat sprite model
            if (quad.comp_3723().method_10166() != class_2350.class_2351.field_11051) {
                edgeQuads.add(vertices);
            }
        }
        // Block-lit or deep models are treated as 3D; otherwise the rod is a flat generated sprite
        boolean solidModel = accessor.punchy$usesBlockLight() || maxZ - minZ > 0.25F;
        // For example, a z range of 0.0625 without block light selects spriteTip over the edge
        // quads only, while a range of 0.5 selects modelTip over all quads.
        Vector3f tip = solidModel ? FishingLineProjection.modelTip(quads) : FishingLineProjection.spriteTip(edgeQuads);
        // A null tip leaves any earlier attachment for this arm in place, and the tick check in
        // getWorldAnchor decides whether it is still used.
        if (tip == null) {
            return;
        }
        captureModelTip(capture.player(), capture.arm(), modelToView, tip);
    }

    /**
     * The current RenderSystem model-view matrix is multiplied by modelToView, then the tip is moved
     * by the hand's rod line pose (offset in blocks, rotation X, Y, Z in degrees, scale, in the item's
     * space) before projecting. The clip point is stored with the player's tick count, which
     * getWorldAnchor checks later.
     */
    public static void captureModelTip(class_746 player, class_1306 arm, Matrix4f modelToView, Vector3f tip) {
        if (player == null || arm == null || modelToView == null || tip == null || !handProjectionReady) {
            return;
        }
        // The left-arm profile is chosen when arm is field_6182, and the right-arm profile
        // otherwise.
        FishingLineProxyTuning.Profile line = FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD,
                arm == class_1306.field_6182);
        Matrix4f renderedView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(modelToView)
                .translate(line.offX, line.offY, line.offZ).rotateXYZ((float) Math.toRadians(line.rotX),
                        (float) Math.toRadians(line.rotY), (float) Math.toRadians(line.rotZ)).scale(line.scale);
        // Projected with HAND_PROJECTION rather than the world projection, because the item is
        // drawn in hand space.
        Vector3f clip = FishingLineProjection.projectTip(renderedView, HAND_PROJECTION, tip);
        if (clip != null) {
            ATTACHMENTS.put(arm, new Attachment(player, player.field_6012, clip));
        }
    }

    public static class_243 getWorldAnchor(class_746 player, class_1306 arm) {
        // Returns null until beginWorld has set cameraPosition, when the player is in another
        // level, or when that arm no longer holds the field_8378 item.
        if (player == null || arm == null || cameraPosition == null || player.method_73183() != level
                || !player.method_61420(arm).method_31574(class_1802.field_8378)) {
            return null;
        }
        Attachment attachment = ATTACHMENTS.get(arm);
        // Only trust a capture from the last couple of ticks
        if (attachment == null || attachment.player() != player || Math.abs(player.field_6012 - attachment.tick()) > 2) {
            return null;
        }
        Vector3f relative = FishingLineProjection.unprojectTip(WORLD_VIEW, WORLD_PROJECTION, attachment.clip());
        // unprojectTip gives an offset from the camera, and adding cameraPosition turns it into a
        // world point.
        return relative == null ? null : cameraPosition.method_1031(relative.x, relative.y, relative.z);
    }

}
