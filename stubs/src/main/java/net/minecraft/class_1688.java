package net.minecraft;

/** Stand-in for the game's minecart (AbstractMinecart): its carried block and its motion. */
public class class_1688 extends class_1297 {

    private final class_2680 displayBlock;

    public class_1688(class_1937 level, class_2248 carried) {
        super(level);
        this.displayBlock = carried.method_9564();
    }

    /** getDisplayBlockState */
    public class_2680 method_7519() {
        return this.displayBlock;
    }

    /** setDeltaMovement */
    public void method_18800(double x, double y, double z) {
        method_18799(new class_243(x, y, z));
    }
}
