package net.minecraft;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Stand-in for the game's item renderer (ItemRenderer): writes an item's quads as vertices. */
public final class class_918 {

    private class_918() {
    }

    /**
     * renderItem: each quad's four corners, moved by the pose, into the render type's consumer,
     * with the tint (white without one), the texture coordinates of a flat sprite (x across, y up
     * the image), the overlay, the light and the quad's facing.
     */
    public static void method_62476(class_811 context, class_4587 poseStack, class_4597 buffers, int light, int overlay,
                                    int[] tints, List<class_777> quads, class_1921 renderType, class_10444.class_10445 foil) {
        // foil is ignored: no glint layer is drawn, unlike the game.
        class_4588 consumer = buffers.method_73477(renderType);
        Matrix4f pose = poseStack.method_23760().method_23761();
        // One tint for every quad; the game picks each quad's tint by its tint index.
        int color = tints.length > 0 ? tints[0] : 0xFFFFFFFF;
        for (class_777 quad : quads) {
            Vector3fc a = quad.method_76648(0);
            Vector3f normal = new Vector3f(quad.method_76648(2)).sub(a)
                .cross(new Vector3f(quad.method_76648(3)).sub(quad.method_76648(1)));
            pose.transformDirection(normal).normalize();
            for (int corner = 0; corner < 4; corner++) {
                Vector3f at = pose.transformPosition(new Vector3f(quad.method_76648(corner)));
                consumer.method_22912(at.x, at.y, at.z)
                    .method_39415(color)
                    .method_22913(quad.method_76648(corner).x(), 1.0F - quad.method_76648(corner).y())
                    .method_60796(overlay & 0xFFFF, overlay >> 16 & 0xFFFF)
                    .method_22921(light & 0xFFFF, light >> 16 & 0xFFFF)
                    .method_22914(normal.x, normal.y, normal.z);
            }
        }
    }
}
