package net.minecraft;

import java.util.Map;

/** Stand-in for the game's player model (PlayerModel): the two arm parts drawn in first person. */
public class class_591 {

    public final class_630 field_3401 = arm(-5.0F);
    public final class_630 field_27433 = arm(5.0F);

    /** setupAnim: both arms back to their rest pose. */
    public void method_2819(class_746 player) {
        // The game also swings the arms here as the player walks and attacks. This stub only
        // resets them.
        rest(this.field_3401, -5.0F);
        rest(this.field_27433, 5.0F);
    }

    private static class_630 arm(float x) {
        return rest(new class_630(Map.of()), x);
    }

    private static class_630 rest(class_630 arm, float x) {
        arm.field_3657 = x;
        arm.field_3656 = 2.0F;
        arm.field_3655 = 0.0F;
        arm.field_3654 = 0.0F;
        arm.field_3675 = 0.0F;
        arm.field_3674 = 0.0F;
        arm.field_37938 = 1.0F;
        arm.field_37939 = 1.0F;
        arm.field_37940 = 1.0F;
        return arm;
    }
}
