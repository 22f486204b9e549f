package net.minecraft;

/** Stand-in for the game's player (Player): main arm, abilities and food. */
public class class_1657 extends class_1309 {

    /** fishing: the hook this player has cast, or null. */
    public class_1536 field_7513;
    private class_1306 mainArm = class_1306.field_6183;
    private final class_1656 abilities = new class_1656();
    private final class_1702 foodData = new class_1702();

    public class_1657(class_1937 level) {
        super(level);
    }

    @Override
    public class_1306 method_6068() {
        return this.mainArm;
    }

    /** setMainArm */
    public void method_7283(class_1306 arm) {
        this.mainArm = arm;
    }

    /** getAbilities */
    public class_1656 method_31549() {
        return this.abilities;
    }

    /** getFoodData */
    public class_1702 method_7344() {
        return this.foodData;
    }
}
