package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** Stand-in for the game's living entity (LivingEntity): what it holds in each hand. */
public class class_1309 extends class_1297 {

    private final Map<class_1268, class_1799> hands = new EnumMap<>(class_1268.class);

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

    /** getMainArm */
    public class_1306 method_6068() {
        return class_1306.field_6183;
    }
}
