package net.minecraft;

/** Stand-in for the game's boat and raft base (AbstractBoat), a vehicle the player can ride. */
public abstract class class_10255 extends class_1297 {

    protected class_10255(class_1937 level) {
        super(level);
    }
}
