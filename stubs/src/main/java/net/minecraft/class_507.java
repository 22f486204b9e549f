package net.minecraft;

/**
 * Stand-in for the game's recipe book (RecipeBookComponent): hidden until its button toggles it,
 * then a panel left of the inventory's, whose tabs down its left edge a click picks (the stand-in
 * knows no recipes).
 */
public class class_507 {

    private static final int WIDTH = 147;
    private static final int HEIGHT = 166;

    private boolean visible;
    private int left;
    private int top;
    private int selectedTab;

    /** Places the book beside the panel whose corner is given. */
    void place(int panelLeft, int panelTop) {
        this.left = panelLeft - WIDTH - 2;
        this.top = panelTop;
    }

    /** toggleVisibility */
    public void method_2591() {
        this.visible = !this.visible;
    }

    /** mouseClicked: a click on the open book is its own; on a tab it picks that tab. */
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        double x = event.comp_4798() - this.left;
        double y = event.comp_4799() - this.top;
        if (!this.visible || x < 0 || x >= WIDTH || y < 0 || y >= HEIGHT) {
            return false;
        }
        // In the game the tabs stick out left of the book's panel. This stub takes them from
        // inside its left 30 pixels.
        if (x < 30) {
            this.selectedTab = (int) y / 27;
        }
        return true;
    }
}
