package net.minecraft;

/** Stand-in for the game's item model (ItemModel): the model an item model id names. */
public record class_10439(class_2960 id) {
}
