package net.minecraft;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

/**
 * Stand-in for the game's mutable text component (MutableComponent): a literal text, or a
 * translation key with its arguments (read from the language when the text is asked for), and a
 * style.
 */
public final class class_5250 implements class_2561 {

    private final String text;
    /** The translation's arguments, or null for a literal text. */
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;

    class_5250(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    /** withStyle */
    public class_5250 method_27696(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        if (this.args == null) {
            return this.text;
        }
        List<Object> shown = new ArrayList<>();
        for (Object arg : this.args) {
            shown.add(arg instanceof class_2561 component ? component.getString() : arg);
        }
        try {
            return String.format(class_2477.method_10517().get(this.text), shown.toArray());
        } catch (IllegalFormatException e) {
            return this.text;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
