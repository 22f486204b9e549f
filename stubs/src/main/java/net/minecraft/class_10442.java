package net.minecraft;

import java.util.List;

import org.joml.Vector3f;

/**
 * Stand-in for the game's item model resolver (ItemModelResolver). Every item has the game's
 * generated (flat sprite) model of a diagonal stroke: the pixels (1, 1) to (14, 14) of a 16x16
 * sprite, one pixel deep, as its front and back faces and the four sides of each pixel.
 */
public class class_10442 {

    private static final class_2960 BLOCK_ATLAS = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");
    private static final float FRONT = 8.5F / 16.0F;
    private static final float BACK = 7.5F / 16.0F;

    /** updateForTopItem */
    public void method_65598(class_10444 state, class_1799 stack, class_811 context, class_1937 level,
                             class_1309 owner, int seed) {
        state.method_65605();
        state.setDisplayContext(context);
        if (stack.method_7960()) {
            return;
        }
        // Only the item's registry id picks the sprite; level, owner and seed are ignored.
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        class_1058 sprite = new class_1058(BLOCK_ATLAS, class_2960.method_60655(id.method_12836(), "item/" + id.method_12832()));
        class_10444.class_10446 layer = state.method_65601();
        layer.method_65616(new class_1921("item_entity_translucent_cull", BLOCK_ATLAS));
        layer.method_65617(false);
        List<class_777> quads = layer.method_65618();
        quads.add(quad(sprite, class_2350.field_11035, 0, 0, FRONT, 1, 0, FRONT, 1, 1, FRONT, 0, 1, FRONT));
        quads.add(quad(sprite, class_2350.field_11043, 0, 0, BACK, 0, 1, BACK, 1, 1, BACK, 1, 0, BACK));
        // Fourteen pixels with four sides each, plus the front and back, make 58 quads per item.
        for (int pixel = 1; pixel <= 14; pixel++) {
            float lo = pixel / 16.0F;
            float hi = (pixel + 1) / 16.0F;
            quads.add(quad(sprite, class_2350.field_11033, lo, lo, BACK, hi, lo, BACK, hi, lo, FRONT, lo, lo, FRONT));
            quads.add(quad(sprite, class_2350.field_11036, lo, hi, FRONT, hi, hi, FRONT, hi, hi, BACK, lo, hi, BACK));
            quads.add(quad(sprite, class_2350.field_11039, lo, lo, BACK, lo, lo, FRONT, lo, hi, FRONT, lo, hi, BACK));
            quads.add(quad(sprite, class_2350.field_11034, hi, lo, FRONT, hi, lo, BACK, hi, hi, BACK, hi, hi, FRONT));
        }
    }

    private static class_777 quad(class_1058 sprite, class_2350 face, float... xyz) {
        return new class_777(new Vector3f(xyz[0], xyz[1], xyz[2]), new Vector3f(xyz[3], xyz[4], xyz[5]),
            new Vector3f(xyz[6], xyz[7], xyz[8]), new Vector3f(xyz[9], xyz[10], xyz[11]), face, sprite);
    }
}
