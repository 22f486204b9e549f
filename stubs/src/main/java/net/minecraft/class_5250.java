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
    /** The components appended after this one's own text. */
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    /** withStyle */
    public class_5250 method_27696(class_2583 style) {
        this.style = style;
        return this;
    }

    /** withStyle(ChatFormatting): here bold. */
    public class_5250 method_27692(class_124 format) {
        // The format argument is ignored, and every call makes the text bold. The game applies the
        // given formatting instead.
        this.style = this.style.method_10982(true);
        return this;
    }

    /** append */
    public class_5250 method_10852(class_2561 sibling) {
        this.siblings.add(sibling);
        return this;
    }

    /** append(String) */
    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    @Override
    public String getString() {
        StringBuilder all = new StringBuilder(own());
        for (class_2561 sibling : this.siblings) {
            all.append(sibling.getString());
        }
        return all.toString();
    }

    /** The text itself, without what was appended. */
    private String own() {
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
