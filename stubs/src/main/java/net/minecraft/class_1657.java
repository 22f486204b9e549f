package net.minecraft;

/** Stand-in for the game's player (Player): main arm, abilities, food and the projectiles at hand. */
public class class_1657 extends class_1309 {

    /** fishing: the hook this player has cast, or null. */
    public class_1536 field_7513;
    private class_1306 mainArm = class_1306.field_6183;
    private final class_1656 abilities = new class_1656();
    private final class_1702 foodData = new class_1702();
    /** Ticks since the player last attacked. */
    private int attackStrengthTicker;
    /** inventory */
    private final class_1661 inventory = new class_1661(this);
    /** inventoryMenu: the player's inventory as a menu, see {@link class_1661}. */
    public final class_1703 field_7498 = this.inventory.menu();

    public class_1657(class_1937 level) {
        super(level);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        this.attackStrengthTicker++;
    }

    /** getAttackStrengthScale: how far the arm has recharged since the last attack, 0 to 1 (a full charge takes 5 ticks). */
    public float method_7261(float partialTick) {
        // Always 5 ticks, which matches the game only at the default attack speed; in the game,
        // held weapons change the delay.
        return class_3532.method_15363((this.attackStrengthTicker + partialTick) / 5.0F, 0.0F, 1.0F);
    }

    /** resetAttackStrengthTicker: an attack spends the charge. */
    public void method_7350() {
        this.attackStrengthTicker = 0;
    }

    @Override
    public class_1306 method_6068() {
        return this.mainArm;
    }

    /** getInventory */
    public class_1661 method_31548() {
        return this.inventory;
    }

    /** getAbilities */
    public class_1656 method_31549() {
        return this.abilities;
    }

    /** getFoodData */
    public class_1702 method_7344() {
        return this.foodData;
    }

    /**
     * getProjectile: for a bow or crossbow, arrows held in a hand (the off hand first), else a
     * free arrow when the player builds instantly; empty otherwise. The stand-in has no inventory.
     */
    public class_1799 method_18808(class_1799 weapon) {
        if (!(weapon.method_7909() instanceof class_1753) && !(weapon.method_7909() instanceof class_1764)) {
            return class_1799.field_8037;
        }
        for (class_1799 held : new class_1799[] {method_6079(), method_6047()}) {
            // Only plain arrows count; the game also takes tipped and spectral arrows, and
            // fireworks for a crossbow.
            if (held.method_31574(class_1802.field_8107)) {
                return held;
            }
        }
        return this.abilities.field_7477 ? new class_1799(class_1802.field_8107) : class_1799.field_8037;
    }
}
