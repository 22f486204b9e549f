package net.minecraft;

/** Stand-in for the game's block entity (BlockEntity): a position, a block state, a level. */
public class class_2586 {

    private final class_2338 pos;
    private final class_2680 state;
    private class_1937 level;

    public class_2586(class_2338 pos, class_2680 state) {
        this.pos = pos;
        this.state = state;
    }

    /** setLevel */
    public void method_31662(class_1937 level) {
        this.level = level;
    }
}
