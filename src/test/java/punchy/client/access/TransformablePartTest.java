/*
 * Checks that a model part cast to TransformablePart draws with an explicit matrix when one is
 * set, and goes back to its own pose when it is set to null. Each drawn matrix is read back from
 * DrawLog.
 */
package punchy.client.access;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.client.DrawLog;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class TransformablePartTest {

    /**
     * DrawLog is cleared and a fresh pose stack is used, so the returned matrix is this part's
     * transform alone.
     */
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
        // The pivot of -5 is in sixteenths of a block, so the expected translation is -5/16 before
        // the X rotation of 0.4.
        assertTrue(own.equals(new Matrix4f().translate(-5.0F / 16.0F, 0.0F, 0.0F).rotateX(0.4F), 1.0E-5F));

        ((TransformablePart) arm).punchy$setExplicitTransform(new Matrix4f().translate(8, 16, 0).rotateY(1.0F));
        // The explicit translation (8, 16, 0) is drawn as (0.5, 1, 0): it is divided by 16 like
        // the pose's pivot, while the rotation passes through.
        assertTrue(drawn(arm).equals(new Matrix4f().translate(0.5F, 1.0F, 0.0F).rotateY(1.0F), 1.0E-5F));

        ((TransformablePart) arm).punchy$setExplicitTransform(null);
        // Clearing with null brings back exactly the matrix drawn before the explicit one was set.
        assertTrue(drawn(arm).equals(own, 1.0E-5F));
    }
}
