package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for the game's pose stack (PoseStack): a stack of poses over JOML matrices. */
public class class_4587 {

    private final Deque<class_4665> poses = new ArrayDeque<>();

    public class_4587() {
        this.poses.push(new class_4665(new Matrix4f()));
    }

    /** pushPose */
    public void method_22903() {
        this.poses.push(new class_4665(new Matrix4f(this.poses.peek().pose)));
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
        this.poses.peek().pose.scale(x, y, z);
    }

    /** mulPose(Quaternionf) */
    public void method_22907(Quaternionf rotation) {
        this.poses.peek().pose.rotate(rotation);
    }

    /** mulPose(Matrix4f) */
    public void method_34425(Matrix4f matrix) {
        this.poses.peek().pose.mul(matrix);
    }

    /** last */
    public class_4665 method_23760() {
        return this.poses.peek();
    }

    /** Stand-in for PoseStack.Pose: the model matrix. */
    public static final class class_4665 {

        final Matrix4f pose;

        class_4665(Matrix4f pose) {
            this.pose = pose;
        }

        /** pose */
        public Matrix4f method_23761() {
            return this.pose;
        }

        /** set: takes the other pose's matrix. */
        public void method_66521(class_4665 other) {
            this.pose.set(other.pose);
        }
    }
}
