package net.minecraft;

/** Stand-in for the game's block hit result (BlockHitResult); a miss ends at the ray's end. */
public class class_3965 extends class_239 {

    private final boolean miss;
    private final class_2350 face;
    private final class_2338 pos;

    class_3965(class_243 location, boolean miss) {
        // A miss has a null face and position here; the game's misses carry both.
        this(location, null, null, miss);
    }

    /** A hit on the block at {@code pos}, on its {@code face}, at {@code location}. */
    public class_3965(class_243 location, class_2350 face, class_2338 pos) {
        this(location, face, pos, false);
    }

    private class_3965(class_243 location, class_2350 face, class_2338 pos, boolean miss) {
        super(location);
        this.face = face;
        this.pos = pos;
        this.miss = miss;
    }

    /** getBlockPos */
    public class_2338 method_17777() {
        return this.pos;
    }

    /** getDirection */
    public class_2350 method_17780() {
        return this.face;
    }

    @Override
    public class_240 method_17783() {
        return this.miss ? class_240.field_1333 : class_240.field_1332;
    }
}
