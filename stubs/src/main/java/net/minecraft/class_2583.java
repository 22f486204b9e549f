package net.minecraft;

/** Stand-in for the game's text style (Style): the font and whether the text is bold. */
public final class class_2583 {

    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null);

    /**
     * Only the font and boldness are kept, where the game's Style also holds colour, italic,
     * underline and click and hover events.
     */
    private final class_11719 font;
    private final Boolean bold;

    private class_2583(class_11719 font, Boolean bold) {
        this.font = font;
        this.bold = bold;
    }

    /** withFont */
    public class_2583 method_27704(class_11719 font) {
        return new class_2583(font, this.bold);
    }

    /** withBold */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(this.font, bold);
    }
}
