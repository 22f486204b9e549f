package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for the game's rotation axes (com.mojang.math.Axis). */
@FunctionalInterface
public interface class_7833 {

    /**
     * No negative axes here, unlike the game's Axis.
     */
    class_7833 field_40714 = radians -> new Quaternionf().rotationX(radians);
    class_7833 field_40716 = radians -> new Quaternionf().rotationY(radians);
    class_7833 field_40718 = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
