package net.minecraft;

/** Stand-in for the game's food data (FoodData). */
public class class_1702 {

    private int foodLevel = 20;

    /** getFoodLevel */
    public int method_7586() {
        return this.foodLevel;
    }
}
