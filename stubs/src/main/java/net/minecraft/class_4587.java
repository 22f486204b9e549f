package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for the game's pose stack (PoseStack): a stack of poses over JOML matrices. */
public class class_4587 {

    private final Deque<class_4665> poses = new ArrayDeque<>();

    public class_4587() {
        this.poses.push(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** pushPose */
    public void method_22903() {
        class_4665 last = this.poses.peek();
        this.poses.push(new class_4665(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    /** popPose */
    public void method_22909() {
        this.poses.pop();
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        this.poses.peek().pose.translate(x, y, z);
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        class_4665 last = this.poses.peek();
        last.pose.scale(x, y, z);
        if (x != y || y != z) {
            last.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    /** mulPose(Quaternionf) */
    public void method_22907(Quaternionf rotation) {
        class_4665 last = this.poses.peek();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    /** mulPose(Matrix4f) */
    public void method_34425(Matrix4f matrix) {
        class_4665 last = this.poses.peek();
        last.pose.mul(matrix);
        last.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    /** last */
    public class_4665 method_23760() {
        return this.poses.peek();
    }

    /** Stand-in for PoseStack.Pose: a model matrix and its normal matrix. */
    public static final class class_4665 {

        final Matrix4f pose;
        final Matrix3f normal;

        class_4665(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose */
        public Matrix4f method_23761() {
            return this.pose;
        }

        /** normal */
        public Matrix3f method_23762() {
            return this.normal;
        }
    }
}
