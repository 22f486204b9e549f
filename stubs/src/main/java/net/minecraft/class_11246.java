package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's GUI render state (GuiRenderState): the elements a frame's GUI hands
 * over to be drawn (the stand-in keeps the blits).
 */
public class class_11246 {

    private final List<class_11241> blits = new ArrayList<>();

    /** submitGuiElement */
    public void method_70919(class_11241 element) {
        this.blits.add(element);
    }

    /** The blits submitted this frame, oldest first. */
    public List<class_11241> blits() {
        return List.copyOf(this.blits);
    }
}
