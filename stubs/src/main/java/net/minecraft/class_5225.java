package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's string splitter (StringSplitter): wraps text at spaces to a width. */
public class class_5225 {

    private final class_327 font;

    class_5225(class_327 font) {
        this.font = font;
    }

    /**
     * splitLines: the lines {@code text} takes at {@code width} pixels, breaking at spaces and line
     * breaks, and inside a word only when the word alone is wider.
     */
    public List<class_5348> method_27498(String text, int width, class_2583 style) {
        // The style argument is ignored here. The game measures each styled run, so widths differ
        // for bold text.
        List<class_5348> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.length() == 0 ? word : line + " " + word;
                if (this.font.method_1727(joined) <= width) {
                    line.setLength(0);
                    line.append(joined);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(plain(line.toString()));
                }
                while (this.font.method_1727(word) > width && word.length() > 1) {
                    String part = this.font.method_27523(word, width);
                    part = part.isEmpty() ? word.substring(0, 1) : part;
                    lines.add(plain(part));
                    word = word.substring(part.length());
                }
                line.setLength(0);
                line.append(word);
            }
            lines.add(plain(line.toString()));
        }
        return lines;
    }

    private static class_5348 plain(String text) {
        return () -> text;
    }
}
