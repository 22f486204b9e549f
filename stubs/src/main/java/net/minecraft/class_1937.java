package net.minecraft;

/** Stand-in for the game's level (Level): its game time. */
public class class_1937 {

    private long gameTime;

    /** Advances the level by one tick. */
    public void method_18765() {
        this.gameTime++;
    }

    /** getGameTime */
    public long method_75260() {
        return this.gameTime;
    }
}
