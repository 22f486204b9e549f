package net.minecraft;

/** Stand-in for the game's entity (Entity): its level and a tick counter. */
public class class_1297 {

    public int field_6012;
    private final class_1937 level;

    public class_1297(class_1937 level) {
        this.level = level;
    }

    /** level */
    public class_1937 method_73183() {
        return this.level;
    }

    /** tick */
    public void method_5773() {
        this.field_6012++;
    }
}
