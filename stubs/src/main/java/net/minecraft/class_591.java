package net.minecraft;

import java.util.Map;

/** Stand-in for the game's player model (PlayerModel): the two arm parts drawn in first person. */
public class class_591 {

    public final class_630 field_3401 = arm(-5.0F);
    public final class_630 field_27433 = arm(5.0F);

    private static class_630 arm(float x) {
        class_630 arm = new class_630(Map.of());
        arm.field_3657 = x;
        arm.field_3656 = 2.0F;
        return arm;
    }
}
