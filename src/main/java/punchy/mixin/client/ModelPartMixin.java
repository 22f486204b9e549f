/*
 * Lets outside code attach extra transforms to each class_630 instance and, when an explicit
 * matrix is set, swap it in for the part's own transform while method_22703 runs. The setters and
 * getters share per-instance state: an explicit matrix, a blended grip matrix, and a direct pose
 * base (origin, rotation, scale, plus a flag saying it is set). Setting the explicit matrix also
 * drops the blended grip matrix, so a caller that wants both must set the explicit one first. The
 * injection at the tail of method_22703 reads only the explicit matrix and the part's own fields;
 * the direct pose base and blended grip matrix are only stored and returned here.
 */
package punchy.mixin.client;

import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.access.TransformablePart;

@Mixin(class_630.class)
public class ModelPartMixin
implements TransformablePart
{
    /**
     * Null means the part renders with its own transform. When set, its translation is in the same
     * units as the part's position fields and is divided by 16 when applied.
     */
    @Unique
    private Matrix4f punchy$explicitMatrix;
    /**
     * Only stored and returned in this class; any call to punchy$setExplicitTransform resets it to
     * null.
     */
    @Unique
    private Matrix4f punchy$blendedGripMatrix;
    /**
     * Tells readers whether the base fields hold a value that was set, since zero offsets and unit
     * scale are also valid set values.
     */
    @Unique
    private boolean punchy$hasDirectPoseBase;
    @Unique
    private float punchy$directPoseBaseX;
    @Unique
    private float punchy$directPoseBaseY;
    @Unique
    private float punchy$directPoseBaseZ;
    @Unique
    private float punchy$directPoseBaseXRot;
    @Unique
    private float punchy$directPoseBaseYRot;
    @Unique
    private float punchy$directPoseBaseZRot;
    /**
     * The scale fields start at 1 so an unset or cleared base means unit scale rather than a scale
     * of zero.
     */
    @Unique
    private float punchy$directPoseBaseXScale = 1.0f;
    @Unique
    private float punchy$directPoseBaseYScale = 1.0f;
    @Unique
    private float punchy$directPoseBaseZScale = 1.0f;

    @Override
    public void punchy$setExplicitTransform(Matrix4f matrix) {
        this.punchy$explicitMatrix = matrix;
        // A new explicit matrix invalidates any grip blend computed earlier, so the blended grip
        // must be set again after it.
        this.punchy$blendedGripMatrix = null;
    }

    @Override
    public Matrix4f punchy$getExplicitTransform() {
        return this.punchy$explicitMatrix;
    }

    @Override
    public void punchy$setBlendedGripTransform(Matrix4f matrix) {
        this.punchy$blendedGripMatrix = matrix;
    }

    @Override
    public Matrix4f punchy$getBlendedGripTransform() {
        return this.punchy$blendedGripMatrix;
    }

    @Override
    public void punchy$setDirectPoseBase(
        float originX,
        float originY,
        float originZ,
        float xRotation,
        float yRotation,
        float zRotation,
        float xScale,
        float yScale,
        float zScale
    ) {
        // The values are stored as given, with no checks on range or on zero scale.
        this.punchy$hasDirectPoseBase = true;
        this.punchy$directPoseBaseX = originX;
        this.punchy$directPoseBaseY = originY;
        this.punchy$directPoseBaseZ = originZ;
        this.punchy$directPoseBaseXRot = xRotation;
        this.punchy$directPoseBaseYRot = yRotation;
        this.punchy$directPoseBaseZRot = zRotation;
        this.punchy$directPoseBaseXScale = xScale;
        this.punchy$directPoseBaseYScale = yScale;
        this.punchy$directPoseBaseZScale = zScale;
    }

    @Override
    public boolean punchy$hasDirectPoseBase() {
        return this.punchy$hasDirectPoseBase;
    }

    @Override
    public float punchy$getDirectPoseBaseX() {
        return this.punchy$directPoseBaseX;
    }

    @Override
    public float punchy$getDirectPoseBaseY() {
        return this.punchy$directPoseBaseY;
    }

    @Override
    public float punchy$getDirectPoseBaseZ() {
        return this.punchy$directPoseBaseZ;
    }

    @Override
    public float punchy$getDirectPoseBaseXRot() {
        return this.punchy$directPoseBaseXRot;
    }

    @Override
    public float punchy$getDirectPoseBaseYRot() {
        return this.punchy$directPoseBaseYRot;
    }

    @Override
    public float punchy$getDirectPoseBaseZRot() {
        return this.punchy$directPoseBaseZRot;
    }

    @Override
    public float punchy$getDirectPoseBaseXScale() {
        return this.punchy$directPoseBaseXScale;
    }

    @Override
    public float punchy$getDirectPoseBaseYScale() {
        return this.punchy$directPoseBaseYScale;
    }

    @Override
    public float punchy$getDirectPoseBaseZScale() {
        return this.punchy$directPoseBaseZScale;
    }

    @Override
    public void punchy$clearDirectPoseBase() {
        // Resets every field to its initial value: zero offsets and rotations, unit scale, and the
        // flag false.
        this.punchy$hasDirectPoseBase = false;
        this.punchy$directPoseBaseX = 0.0f;
        this.punchy$directPoseBaseY = 0.0f;
        this.punchy$directPoseBaseZ = 0.0f;
        this.punchy$directPoseBaseXRot = 0.0f;
        this.punchy$directPoseBaseYRot = 0.0f;
        this.punchy$directPoseBaseZRot = 0.0f;
        this.punchy$directPoseBaseXScale = 1.0f;
        this.punchy$directPoseBaseYScale = 1.0f;
        this.punchy$directPoseBaseZScale = 1.0f;
    }

    @Inject(method = "method_22703(Lnet/minecraft/class_4587;)V", at = @At("TAIL"))
    private void punchy$applyExplicitTransformAtTail(class_4587 poseStack, CallbackInfo ci) {
        // Without an explicit matrix the transform that method_22703 already applied is left as it
        // is.
        if (this.punchy$explicitMatrix == null) {
            return;
        }

        class_630 self = (class_630)(Object)this;
        // The work is done on a new matrix, so the stored matrix keeps its unscaled translation
        // for the next frame.
        Matrix4f explicit = new Matrix4f(this.punchy$explicitMatrix);
        Vector3f translation = explicit.getTranslation(new Vector3f());
        // Only the translation is scaled: a stored translation of (16, 8, 0) becomes (1, 0.5, 0),
        // while rotation and scale are left alone.
        translation.div(16.0f);
        explicit.setTranslation(translation);
        // Rebuilds the part's own transform in the same order it uses here: translate by the
        // position fields over 16, rotate Z then Y then X, then scale. The inverse only cancels it
        // when the order and values match exactly.
        Matrix4f vanilla = new Matrix4f()
            .translate(self.field_3657 / 16.0F, self.field_3656 / 16.0F, self.field_3655 / 16.0F)
            .rotateZ(self.field_3674)
            .rotateY(self.field_3675)
            .rotateX(self.field_3654)
            .scale(self.field_37938, self.field_37939, self.field_37940);

        // Undo the vanilla part transform already applied, then apply the explicit one
        Matrix4f correction = vanilla.invert(new Matrix4f()).mul(explicit);
        // Multiplying the current pose by inverse(vanilla) × explicit gives a net result of
        // explicit in place of the part's own transform.
        poseStack.method_34425(correction);
    }
}
