package net.minecraft;

/** Stand-in for the game's local player (LocalPlayer); not final, the mod casts it. */
public class class_746 extends class_1657 {

    public class_746(class_1937 level) {
        super(level);
    }

    /** tick: on the ground with the jump key held, the player jumps (0.42 upward), then falls back under gravity. */
    @Override
    public void method_5773() {
        if (method_24828() && class_310.method_1551().field_1690.field_1903.method_1434()) {
            method_18799(new class_243(method_18798().field_1352, 0.42, method_18798().field_1350));
            method_24830(false);
        }
        super.method_5773();
    }

    /** getSkin: the default skin of the signed-in user's profile. */
    public class_8685 method_52814() {
        // Always a default skin, unlike the game, which can use the player's downloaded skin.
        return class_1068.method_4648(class_310.method_1551().method_1548().method_44717());
    }
}
