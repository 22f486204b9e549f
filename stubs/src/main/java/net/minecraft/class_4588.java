package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for the game's vertex consumer (VertexConsumer): takes vertices one attribute at a time. */
public interface class_4588 {

    /** addVertex: starts a vertex at a position. */
    class_4588 method_22912(float x, float y, float z);

    /** setColor(r, g, b, a) */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** setColor(argb) */
    class_4588 method_39415(int argb);

    /** setUv */
    class_4588 method_22913(float u, float v);

    /** setUv1: the overlay coordinates. */
    class_4588 method_60796(int u, int v);

    /** setUv2: the light coordinates. */
    class_4588 method_22921(int u, int v);

    /** setNormal */
    class_4588 method_22914(float x, float y, float z);

    /** setLineWidth */
    class_4588 method_75298(float width);

    /** addVertex(Matrix4f, x, y, z): the point moved by the matrix. */
    default class_4588 method_22918(Matrix4f pose, float x, float y, float z) {
        Vector3f at = pose.transformPosition(x, y, z, new Vector3f());
        return method_22912(at.x, at.y, at.z);
    }

    /** setOverlay (packed) */
    default class_4588 method_22922(int overlay) {
        return method_60796(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    /** setLight (packed) */
    default class_4588 method_60803(int light) {
        return method_22921(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    /** setNormal(Pose, x, y, z): the normal turned by the pose's normal matrix. */
    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
        // The game turns the normal by the pose's stored normal matrix. This stub derives a normal
        // matrix from the model matrix on every call.
        Vector3f normal = pose.method_23761().normal(new Matrix3f()).transform(x, y, z, new Vector3f()).normalize();
        return method_22914(normal.x, normal.y, normal.z);
    }
}
