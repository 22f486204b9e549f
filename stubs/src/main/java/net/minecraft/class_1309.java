package net.minecraft;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's living entity (LivingEntity): hands, the item in use, health, climbing
 * and gliding.
 */
public class class_1309 extends class_1297 {

    /** xxa: sideways movement input, positive to the left. */
    public float field_6212;
    /** swinging: whether the arm of {@link #field_6266} swings; the stand-in's attacks don't swing it. */
    public boolean field_6252;
    /** swingingArm: the hand that swings. */
    public class_1268 field_6266 = class_1268.field_5808;
    private final Map<class_1268, class_1799> hands = new EnumMap<>(class_1268.class);
    private float health = 20.0F;
    private boolean fallFlying;
    private class_1799 useItem = class_1799.field_8037;
    private int useItemRemaining;
    private boolean usingItem;
    private class_1268 usedHand = class_1268.field_5808;
    /** The effects on the entity. */
    public final Set<class_6880<class_1291>> effects = new HashSet<>();

    public class_1309(class_1937 level) {
        super(level);
    }

    /** tick: a use counts down while its item stays in the hand, and ends when it leaves it. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (this.usingItem) {
            if (method_5998(this.usedHand).method_7909() != this.useItem.method_7909()) {
                method_6021();
            } else {
                // The count runs past zero without ending the use; in the game the use completes
                // at zero and the item finishes it.
                this.useItemRemaining--;
            }
        }
    }

    /** startUsingItem: the hand's item is in use for its use duration. */
    public void method_6019(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || this.usingItem) {
            return;
        }
        this.useItem = stack;
        this.useItemRemaining = stack.method_7935(this);
        this.usingItem = true;
        this.usedHand = hand;
    }

    /** releaseUsingItem: the item is told how many ticks were left, then the use ends. */
    public void method_6075() {
        if (this.usingItem) {
            this.useItem.method_7909().method_7840(this.useItem, method_73183(), this, this.useItemRemaining);
        }
        method_6021();
    }

    /** stopUsingItem */
    public void method_6021() {
        this.useItem = class_1799.field_8037;
        this.useItemRemaining = 0;
        this.usingItem = false;
    }

    /** getUseItem */
    public class_1799 method_6030() {
        return this.useItem;
    }

    /** getUseItemRemainingTicks */
    public int method_6014() {
        return this.useItemRemaining;
    }

    /** isUsingItem */
    public boolean method_6115() {
        return this.usingItem;
    }

    /** getUsedItemHand: the hand of the current or last use. */
    public class_1268 method_6058() {
        return this.usedHand;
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

    /** getMaxHealth */
    public float method_6063() {
        // Fixed at 20; the game reads the max health attribute.
        return 20.0F;
    }

    /** onClimbable: standing in a climbable block. */
    public boolean method_6101() {
        // Only the tag is checked; the game also counts an open trapdoor above a ladder and never
        // counts a spectator.
        return method_73183().method_8320(method_24515()).method_26164(
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("minecraft", "climbable")));
    }

    /** isFallFlying */
    public boolean method_6128() {
        return this.fallFlying;
    }

    /** hasEffect */
    public boolean method_6059(class_6880<class_1291> effect) {
        return this.effects.contains(effect);
    }
}
