/*
 * Only four of the game's many data component types exist in this stub.
 */
package net.minecraft;

/** Stand-in for the game's data components (DataComponents): the ones the mod reads off or sets on a stack. */
public final class class_9334 {

    /** CUSTOM_NAME: the name given to the stack (in an anvil). */
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name");
    /** ENCHANTMENTS */
    public static final class_9331<class_9304> field_49633 = new class_9331<>("minecraft:enchantments");
    /** ITEM_MODEL: the id of the item model a stack is drawn with. */
    public static final class_9331<class_2960> field_54199 = new class_9331<>("minecraft:item_model");
    /** CHARGED_PROJECTILES: what a crossbow is loaded with. */
    public static final class_9331<class_9278> field_49649 = new class_9331<>("minecraft:charged_projectiles");

    private class_9334() {
    }
}
