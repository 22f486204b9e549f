package punchy.client.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.client.DrawLog;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class TransformablePartTest {

    private static Matrix4f drawn(class_630 part) {
        DrawLog.clear();
        part.method_22699(new class_4587(), null, 0, 0, -1);
        return DrawLog.matrixOf(part);
    }

    @Test
    void explicitTransformReplacesThePartPoseUntilCleared() {
        class_630 arm = new class_630(Map.of());
        arm.field_3657 = -5.0F;
        arm.field_3654 = 0.4F;
        Matrix4f own = drawn(arm);
        assertTrue(own.equals(new Matrix4f().translate(-5.0F / 16.0F, 0.0F, 0.0F).rotateX(0.4F), 1.0E-5F));

        ((TransformablePart) arm).punchy$setExplicitTransform(new Matrix4f().translate(8, 16, 0).rotateY(1.0F));
        assertTrue(drawn(arm).equals(new Matrix4f().translate(0.5F, 1.0F, 0.0F).rotateY(1.0F), 1.0E-5F));

        ((TransformablePart) arm).punchy$setExplicitTransform(null);
        assertTrue(drawn(arm).equals(own, 1.0E-5F));
    }

    @Test
    void newExplicitTransformDropsBlendedGrip() {
        TransformablePart part = (TransformablePart) new class_630(Map.of());
        part.punchy$setBlendedGripTransform(new Matrix4f());
        part.punchy$setExplicitTransform(new Matrix4f());
        assertEquals(null, part.punchy$getBlendedGripTransform());
    }

    @Test
    void directPoseBaseHoldsUntilClearedThenReadsNeutral() {
        TransformablePart part = (TransformablePart) new class_630(Map.of());
        assertEquals(1.0F, part.punchy$getDirectPoseBaseYScale());
        part.punchy$setDirectPoseBase(1, 2, 3, 0.1F, 0.2F, 0.3F, 2, 3, 4);
        assertTrue(part.punchy$hasDirectPoseBase());
        assertEquals(2.0F, part.punchy$getDirectPoseBaseY());
        assertEquals(0.3F, part.punchy$getDirectPoseBaseZRot());
        assertEquals(4.0F, part.punchy$getDirectPoseBaseZScale());
        part.punchy$clearDirectPoseBase();
        assertFalse(part.punchy$hasDirectPoseBase());
        assertEquals(0.0F, part.punchy$getDirectPoseBaseY());
        assertEquals(1.0F, part.punchy$getDirectPoseBaseZScale());
    }
}
