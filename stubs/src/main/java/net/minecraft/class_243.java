package net.minecraft;

/** Stand-in for the game's vector (Vec3). */
public class class_243 {

    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);

    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** add */
    public class_243 method_1031(double x, double y, double z) {
        return new class_243(this.field_1352 + x, this.field_1351 + y, this.field_1350 + z);
    }

    /** add */
    public class_243 method_1019(class_243 other) {
        return method_1031(other.field_1352, other.field_1351, other.field_1350);
    }

    /** subtract */
    public class_243 method_1020(class_243 other) {
        return method_1031(-other.field_1352, -other.field_1351, -other.field_1350);
    }

    /** scale */
    public class_243 method_1021(double factor) {
        return new class_243(this.field_1352 * factor, this.field_1351 * factor, this.field_1350 * factor);
    }

    /** dot */
    public double method_1026(class_243 other) {
        return this.field_1352 * other.field_1352 + this.field_1351 * other.field_1351 + this.field_1350 * other.field_1350;
    }

    /** lengthSqr */
    public double method_1027() {
        return method_1026(this);
    }

    /** distanceToSqr */
    public double method_1025(class_243 other) {
        return method_1020(other).method_1027();
    }

    /** distanceTo */
    public double method_1022(class_243 other) {
        return Math.sqrt(method_1025(other));
    }

    /** normalize: the zero vector for a (nearly) zero one. */
    public class_243 method_1029() {
        double length = Math.sqrt(method_1027());
        return length < 1.0E-5 ? field_1353 : method_1021(1.0 / length);
    }

    /** cross */
    public class_243 method_1036(class_243 o) {
        return new class_243(this.field_1351 * o.field_1350 - this.field_1350 * o.field_1351,
            this.field_1350 * o.field_1352 - this.field_1352 * o.field_1350,
            this.field_1352 * o.field_1351 - this.field_1351 * o.field_1352);
    }

    /** toVector3f */
    public org.joml.Vector3f method_46409() {
        return new org.joml.Vector3f((float) this.field_1352, (float) this.field_1351, (float) this.field_1350);
    }

    /** atCenterOf */
    public static class_243 method_24953(class_2338 pos) {
        return new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
    }

    @Override
    public String toString() {
        // Rounds each coordinate to three decimals, where the game's Vec3 prints the full double
        // values. This stub has no equals or hashCode, so two vectors with the same coordinates
        // are unequal, unlike Vec3, which compares the coordinates.
        return String.format(java.util.Locale.ROOT, "(%.3f, %.3f, %.3f)", this.field_1352, this.field_1351, this.field_1350);
    }
}
