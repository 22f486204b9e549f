package net.minecraft;

/** Stand-in for the game's player (Player): its main arm is a setting. */
public class class_1657 extends class_1309 {

    private class_1306 mainArm = class_1306.field_6183;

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
}
