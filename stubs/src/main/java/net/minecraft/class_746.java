package net.minecraft;

/** Stand-in for the game's local player (LocalPlayer); not final, the mod casts it. */
public class class_746 extends class_1657 {

    public class_746(class_1937 level) {
        super(level);
    }

    /** getSkin: the default skin of the signed-in user's profile. */
    public class_8685 method_52814() {
        return class_1068.method_4648(class_310.method_1551().method_1548().method_44717());
    }
}
