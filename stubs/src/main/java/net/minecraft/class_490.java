package net.minecraft;

/** Stand-in for the game's inventory screen (InventoryScreen): the player's inventory menu, with the recipe book and its button. */
public class class_490 extends class_465 {

    private final class_507 recipeBook = new class_507();

    public class_490(class_1657 player) {
        super(player.field_7498, class_2561.method_43470("Crafting"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.recipeBook.place(this.field_2776, this.field_2800);
        method_37063(new class_4185(this.field_2776 + 104, this.field_22790 / 2 - 22, 20, 18, class_2561.method_43470("R"),
            button -> this.recipeBook.method_2591(), narration -> narration.get()));
    }

    /** mouseClicked: the open recipe book takes the clicks over it first. */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        return this.recipeBook.method_25402(event, doubleClick) || super.method_25402(event, doubleClick);
    }
}
