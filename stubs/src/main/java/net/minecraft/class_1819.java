package net.minecraft;

/** Stand-in for the game's ShieldItem: raised while the use lasts. */
public class class_1819 extends class_1792 {

    @Override
    public boolean method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        player.method_6019(hand);
        return true;
    }

    @Override
    public int method_7881(class_1799 stack, class_1309 user) {
        return 72000;
    }
}
