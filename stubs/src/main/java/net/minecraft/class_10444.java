package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's item render state (ItemStackRenderState): the layers an item model
 * resolved to for one display context, each submitted as an item with its quads.
 */
public class class_10444 {

    private class_811 displayContext = class_811.field_4320;
    private final List<class_10446> layers = new ArrayList<>();

    /** isEmpty */
    public boolean method_65606() {
        return this.layers.isEmpty();
    }

    /** clear */
    public void method_65605() {
        this.layers.clear();
    }

    void setDisplayContext(class_811 context) {
        this.displayContext = context;
    }

    /** newLayer */
    public class_10446 method_65601() {
        class_10446 layer = new class_10446();
        this.layers.add(layer);
        return layer;
    }

    /** submit: every layer, in order. */
    public void method_65604(class_4587 poseStack, class_11659 collector, int light, int overlay, int outline) {
        for (class_10446 layer : this.layers) {
            layer.method_65615(poseStack, collector, light, overlay, outline);
        }
    }

    /** Stand-in for ItemStackRenderState.FoilType. */
    public enum class_10445 {
        field_55341
    }

    /** Stand-in for ItemStackRenderState.LayerRenderState: quads, how they are lit, their render type. */
    public class class_10446 {

        private final List<class_777> field_55344 = new ArrayList<>();
        private boolean field_55345;
        private class_1921 renderType;
        /**
         * Always empty, so no layer is tinted; the game fills tint layers from the item model.
         */
        private final int[] tints = new int[0];

        /** prepareQuadList */
        public List<class_777> method_65618() {
            return this.field_55344;
        }

        /** setRenderType */
        public void method_65616(class_1921 renderType) {
            this.renderType = renderType;
        }

        /** setUsesBlockLight */
        public void method_65617(boolean usesBlockLight) {
            this.field_55345 = usesBlockLight;
        }

        /** submit: the model's unit cube is centred on the pose. */
        public void method_65615(class_4587 poseStack, class_11659 collector, int light, int overlay, int outline) {
            poseStack.method_22903();
            poseStack.method_46416(-0.5F, -0.5F, -0.5F);
            collector.method_73480(poseStack, class_10444.this.displayContext, light, overlay, outline, this.tints,
                this.field_55344, this.renderType, class_10445.field_55341);
            poseStack.method_22909();
        }
    }
}
