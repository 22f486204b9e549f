package net.minecraft;

import java.util.List;

/** Stand-in for the game's fluids (Fluids): empty and water, with the water tag bound. */
public final class class_3612 {

    public static final class_3611 field_15906 = register("empty");
    public static final class_3611 field_15910 = register("water");

    static {
        class_7923.field_41173.bindTag(class_2960.method_60655("minecraft", "water"), List.of(field_15910));
    }

    private class_3612() {
    }

    static void bootstrap() {
    }

    private static class_3611 register(String path) {
        return class_7923.field_41173.register(class_2960.method_60655("minecraft", path), new class_3611());
    }
}
