package net.minecraft;

import java.util.Map;

import org.joml.Quaternionf;

import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game's model part (ModelPart): a pose (offset in 1/16 units, rotation in
 * radians, scale) and children. Rendering records the part's final matrix in {@link DrawLog}.
 */
public class class_630 {

    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public float field_37938 = 1.0F;
    public float field_37939 = 1.0F;
    public float field_37940 = 1.0F;
    public boolean field_3665 = true;
    private final Map<String, class_630> field_3661;

    public class_630(Map<String, class_630> children) {
        this.field_3661 = children;
    }

    /** translateAndRotate */
    public void method_22703(class_4587 poseStack) {
        poseStack.method_46416(this.field_3657 / 16.0F, this.field_3656 / 16.0F, this.field_3655 / 16.0F);
        if (this.field_3654 != 0.0F || this.field_3675 != 0.0F || this.field_3674 != 0.0F) {
            poseStack.method_22907(new Quaternionf().rotationZYX(this.field_3674, this.field_3675, this.field_3654));
        }
        if (this.field_37938 != 1.0F || this.field_37939 != 1.0F || this.field_37940 != 1.0F) {
            poseStack.method_22905(this.field_37938, this.field_37939, this.field_37940);
        }
    }

    /** render */
    public void method_22699(class_4587 poseStack, class_4588 consumer, int light, int overlay, int color) {
        if (!this.field_3665) {
            return;
        }
        poseStack.method_22903();
        method_22703(poseStack);
        // The consumer, light, overlay and color go unused, where the game draws the part's cubes
        // with them.
        DrawLog.part(this, poseStack.method_23760().method_23761());
        for (class_630 child : this.field_3661.values()) {
            child.method_22699(poseStack, consumer, light, overlay, color);
        }
        poseStack.method_22909();
    }
}
