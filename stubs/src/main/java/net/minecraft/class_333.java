package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's narrator (GameNarrator): off unless turned on; what it says is kept. */
public class class_333 {

    /** Whether the narrator is on. */
    public boolean active;
    private final List<String> said = new ArrayList<>();

    /** isActive */
    public boolean method_1791() {
        return this.active;
    }

    /** sayNow */
    public void method_19788(String text) {
        // The text is kept even while the narrator is off, unlike the game, which says nothing
        // then.
        this.said.add(text);
    }

    /** What it has said, oldest first. */
    public List<String> said() {
        return List.copyOf(this.said);
    }
}
