package net.minecraft;

/** Stand-in for the game's sound engine (SoundEngine); only its play result is named. */
public class class_1140 {

    /** Stand-in for SoundEngine.PlayResult. */
    public enum class_11518 {
        STARTED,
        NOT_STARTED
    }
}
