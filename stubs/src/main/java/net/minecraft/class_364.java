package net.minecraft;

/**
 * Stand-in for the game's GUI event listener (GuiEventListener): what a screen or widget does with
 * the pointer and the keyboard; by default nothing, and the event is left to others.
 */
public interface class_364 {

    /** mouseMoved */
    default void method_16014(double x, double y) {
    }

    /** mouseClicked */
    default boolean method_25402(class_11909 event, boolean doubleClick) {
        return false;
    }

    /** mouseReleased */
    default boolean method_25406(class_11909 event) {
        return false;
    }

    /** mouseDragged */
    default boolean method_25403(class_11909 event, double dragX, double dragY) {
        return false;
    }

    /** mouseScrolled */
    default boolean method_25401(double x, double y, double scrollX, double scrollY) {
        return false;
    }

    /** keyPressed */
    default boolean method_25404(class_11908 event) {
        return false;
    }

    /** keyReleased */
    default boolean method_16803(class_11908 event) {
        return false;
    }

    /** charTyped */
    default boolean method_25400(class_11905 event) {
        return false;
    }

    /** isMouseOver */
    default boolean method_25405(double x, double y) {
        return false;
    }
}
