package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's sound manager (SoundManager): what it is asked to play is recorded. */
public class class_1144 {

    private final List<class_1113> played = new ArrayList<>();

    /** play; the result says it started. */
    public class_1140.class_11518 method_4873(class_1113 sound) {
        this.played.add(sound);
        // Always STARTED and silent; the game's engine may refuse.
        return class_1140.class_11518.STARTED;
    }

    /** The sounds played so far, oldest first. */
    public List<class_1113> played() {
        return List.copyOf(this.played);
    }
}
