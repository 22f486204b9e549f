package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** Stand-in for the game's living entity (LivingEntity): hands, health, climbing and gliding. */
public class class_1309 extends class_1297 {

    private final Map<class_1268, class_1799> hands = new EnumMap<>(class_1268.class);
    private float health = 20.0F;
    private boolean fallFlying;

    public class_1309(class_1937 level) {
        super(level);
    }

    /** getItemInHand */
    public class_1799 method_5998(class_1268 hand) {
        return this.hands.getOrDefault(hand, class_1799.field_8037);
    }

    /** setItemInHand */
    public void method_6122(class_1268 hand, class_1799 stack) {
        this.hands.put(hand, stack);
    }

    /** getMainHandItem */
    public class_1799 method_6047() {
        return method_5998(class_1268.field_5808);
    }

    /** getOffhandItem */
    public class_1799 method_6079() {
        return method_5998(class_1268.field_5810);
    }

    /** getItemHeldByArm */
    public class_1799 method_61420(class_1306 arm) {
        return method_5998(arm == method_6068() ? class_1268.field_5808 : class_1268.field_5810);
    }

    /** getMainArm */
    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    /** getHealth */
    public float method_6032() {
        return this.health;
    }

    /** setHealth */
    public void method_6033(float health) {
        this.health = class_3532.method_15363(health, 0.0F, method_6063());
    }

    /** getMaxHealth */
    public float method_6063() {
        return 20.0F;
    }

    /** onClimbable: standing in a climbable block. */
    public boolean method_6101() {
        return method_73183().method_8320(method_24515()).method_26164(
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("minecraft", "climbable")));
    }

    /** isFallFlying */
    public boolean method_6128() {
        return this.fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }
}
