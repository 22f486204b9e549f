package net.minecraft;

/** Stand-in for the game's multiplayer game mode (MultiPlayerGameMode): the local player's game type. */
public class class_636 {

    private final class_1934 gameType = class_1934.field_9215;

    /** getPlayerMode */
    public class_1934 method_2920() {
        return this.gameType;
    }
}
