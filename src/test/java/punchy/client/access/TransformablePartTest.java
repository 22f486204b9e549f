package punchy.client.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_630;
import net.minecraft.client.DrawLog;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;


class TransformablePartTest {

    private static Matrix4f drawnRightArm(class_310 client) {
        client.method_1574();
        client.method_1523(true);
        return DrawLog.matrixOf(client.field_1773.field_4012.model.field_3401);
    }

    @Test
    void explicitTransformReplacesThePartPoseUntilCleared() {
        class_310 client = new class_310();
        client.joinLevel();
        class_630 arm = client.field_1773.field_4012.model.field_3401;
        arm.field_3654 = 0.4F;
        Matrix4f own = drawnRightArm(client);
        Matrix4f parent = new Matrix4f(own).mul(new Matrix4f()
            .translate(arm.field_3657 / 16.0F, arm.field_3656 / 16.0F, arm.field_3655 / 16.0F)
            .rotateX(arm.field_3654).invert());

        ((TransformablePart) arm).punchy$setExplicitTransform(new Matrix4f().translate(8, 16, 0).rotateY(1.0F));
        Matrix4f expected = new Matrix4f(parent).translate(0.5F, 1.0F, 0.0F).rotateY(1.0F);
        assertTrue(drawnRightArm(client).equals(expected, 1.0E-5F));

        ((TransformablePart) arm).punchy$setExplicitTransform(null);
        assertTrue(drawnRightArm(client).equals(own, 1.0E-5F));
    }

    @Test
    void newExplicitTransformDropsBlendedGrip() {
        TransformablePart part = (TransformablePart) new class_630(java.util.Map.of());
        part.punchy$setBlendedGripTransform(new Matrix4f());
        part.punchy$setExplicitTransform(new Matrix4f());
        assertEquals(null, part.punchy$getBlendedGripTransform());
    }

    @Test
    void directPoseBaseHoldsUntilClearedThenReadsNeutral() {
        TransformablePart part = (TransformablePart) new class_630(java.util.Map.of());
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
