package net.minecraft;

import java.util.List;

import org.joml.Quaternionf;

/**
 * Stand-in for the game's ordered submit collector (OrderedSubmitNodeCollector): what a renderer
 * hands on to be drawn later.
 */
public interface class_11785 {

    /** submitItem */
    void method_73480(class_4587 poseStack, class_811 context, int light, int overlay, int outline, int[] tints,
                      List<class_777> quads, class_1921 renderType, class_10444.class_10445 foil);

    /** submitModelPart */
    void method_73494(class_630 part, class_4587 poseStack, class_1921 renderType, int light, int overlay,
                      class_1058 sprite, boolean sheeted, boolean foil, int tint,
                      class_11683.class_11792 crumbling, int outline);

    /** submitBlock */
    void method_73481(class_4587 poseStack, class_2680 block, int light, int overlay, int outline);

    /** submitCustomGeometry */
    void method_73483(class_4587 poseStack, class_1921 renderType, class_11659.class_11660 geometry);

    /** submitFlame: the fire on a burning entity (the stand-in draws none). */
    default void method_73488(class_4587 poseStack, class_10017 entity, Quaternionf rotation) {
    }
}
