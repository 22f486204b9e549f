package net.minecraft;

/** Stand-in for the game's particle types (ParticleTypes), registered in the particle type registry. */
public final class class_2398 {

    /** crit */
    public static final class_2396<?> field_11205 = register("crit");

    static {
        register("flame");
    }

    private class_2398() {
    }

    private static class_2396<?> register(String path) {
        return class_7923.field_41180.register(class_2960.method_60655("minecraft", path), new class_2396<>());
    }

    static void bootstrap() {
    }
}
