package net.minecraft;

/**
 * Stand-in for the game's controls screen (KeyBindsScreen): every key mapping of the options, by
 * category, with the key bound to it; Escape goes back to the screen it was opened from.
 */
public class class_6599 extends class_437 {

    private final class_437 parent;
    private final class_315 options;

    public class_6599(class_437 parent, class_315 options) {
        super(class_2561.method_43471("controls.keybinds.title"));
        this.parent = parent;
        this.options = options;
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Plain text only; the game's KeyBindsScreen lists the mappings in a scrolling list with
        // buttons to rebind or reset each key.
        graphics.method_51439(this.field_22793, this.field_22785, 20, 10, 0xFFFFFFFF, true);
        int y = 30;
        String category = null;
        for (class_304 mapping : this.options.field_1839) {
            if (!mapping.method_1423().equals(category)) {
                category = mapping.method_1423();
                graphics.method_51439(this.field_22793, class_2561.method_43471(category), 20, y, 0xFFFFFF55, true);
                y += this.field_22793.field_2000 + 2;
            }
            graphics.method_51439(this.field_22793, class_2561.method_43471(mapping.method_1431()), 30, y, 0xFFFFFFFF, true);
            graphics.method_51439(this.field_22793, mapping.method_16007(), this.field_22789 / 2 + 40, y, 0xFFFFFFFF, true);
            y += this.field_22793.field_2000 + 2;
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
