package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's font (Font): every character is 6 pixels wide and a line 9 pixels
 * high, so texts measure, fit and wrap as plain arithmetic.
 */
public class class_327 {

    /** Pixels one character takes, its spacing included. */
    static final int CHAR_WIDTH = 6;

    /** lineHeight */
    public final int field_2000 = 9;
    /** The line height too. */
    public final int field_92 = 9;

    private final class_5225 splitter = new class_5225(this);

    /** width(String) */
    public int method_1727(String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** width(FormattedText) */
    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    /** getSplitter */
    public class_5225 method_27527() {
        return this.splitter;
    }

    /** split: the lines {@code text} takes at {@code width} pixels. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (class_5348 line : this.splitter.method_27498(text.getString(), width, class_2583.field_24360)) {
            // Each line keeps only its plain text, while the game's split keeps the styles of the
            // text.
            lines.add(line::getString);
        }
        return lines;
    }

    /** plainSubstrByWidth: the longest start of {@code text} that fits {@code width}. */
    public String method_27523(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width) / CHAR_WIDTH));
    }

    /** Stand-in for Font.DisplayMode: how text in the level is drawn over what is behind it. */
    public enum class_6415 {
        NORMAL,
        SEE_THROUGH
    }
}
