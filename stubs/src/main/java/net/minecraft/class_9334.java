package net.minecraft;

/** Stand-in for the game's data components (DataComponents): the kinds of stack data the mod reads or sets. */
public final class class_9334 {

    /** ITEM_MODEL: the id of the item model a stack is drawn with. */
    public static final class_9331<class_2960> field_54199 = new class_9331<>("item_model");
    /** CHARGED_PROJECTILES: what a crossbow is loaded with. */
    public static final class_9331<class_9278> field_49649 = new class_9331<>("charged_projectiles");

    private class_9334() {
    }
}
