package net.minecraft;

/** Stand-in for the game's fishing hook (FishingHook): cast by a player, it lies where it landed. */
public class class_1536 extends class_1297 {

    private static final double CAST_DISTANCE = 6.0;

    private final class_1657 owner;

    /** Casts from the owner's eyes along its yaw; the hook lands at its feet' height. */
    public class_1536(class_1657 owner) {
        super(owner.method_73183());
        this.owner = owner;
        double yaw = Math.toRadians(owner.method_36454());
        // Placed at once with no motion; the game's hook is thrown and flies each tick.
        method_5814(owner.method_23317() - Math.sin(yaw) * CAST_DISTANCE, owner.method_23318(),
            owner.method_23321() + Math.cos(yaw) * CAST_DISTANCE);
        owner.field_7513 = this;
    }

    /** getPlayerOwner */
    public class_1657 method_6947() {
        return this.owner;
    }
}
