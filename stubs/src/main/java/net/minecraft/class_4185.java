package net.minecraft;

import java.util.function.Supplier;

/** Stand-in for the game's button (Button): a widget that runs its action when clicked or on Enter and Space. */
public class class_4185 extends class_339 {

    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress,
                         class_7841 createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** onPress */
    public void method_25306() {
        this.onPress.onPress(this);
    }

    @Override
    public void method_25348(class_11909 event, boolean doubleClick) {
        method_25306();
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (this.field_22763 && this.field_22764 && (event.comp_4795() == 257 || event.comp_4795() == 32)) {
            // No click sound plays on a key here; the game's button plays it before pressing.
            method_25306();
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_75752(graphics, mouseX, mouseY, partialTick);
    }

    /** renderContents: the button's face and its message, centred. */
    protected void method_75752(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        class_327 font = class_310.method_1551().field_1772;
        graphics.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(),
            this.field_22763 ? 0xFF6F6F6F : 0xFF2F2F2F);
        String text = method_25369().getString();
        graphics.method_51433(font, text, method_46426() + (method_25368() - font.method_1727(text)) / 2,
            method_46427() + (method_25364() - 8) / 2, this.field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    /** What a click runs (OnPress). */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** How the button's narration is made from its default one (CreateNarration). */
    @FunctionalInterface
    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> defaultNarration);
    }
}
