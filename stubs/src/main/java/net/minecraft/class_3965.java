package net.minecraft;

/** Stand-in for the game's block hit result (BlockHitResult); a miss ends at the ray's end. */
public class class_3965 extends class_239 {

    private final boolean miss;

    class_3965(class_243 location, boolean miss) {
        super(location);
        this.miss = miss;
    }

    @Override
    public class_240 method_17783() {
        return this.miss ? class_240.field_1333 : class_240.field_1332;
    }
}
