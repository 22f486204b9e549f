package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.class_630;

/**
 * Part of the game stand-in: what a frame would have drawn, kept so a run or a test can read it.
 * Each frame starts a new log.
 */
public final class DrawLog {

    /** One drawn model part and the matrix it was drawn with. */
    public record Part(class_630 part, Matrix4f matrix) {
    }

    /** One text drawn on the screen, where it starts (GUI pixels) and its colour. */
    public record Text(String text, float x, float y, int color) {
    }

    private static final List<Part> PARTS = new ArrayList<>();
    private static final List<Text> TEXTS = new ArrayList<>();

    private DrawLog() {
    }

    public static void clear() {
        PARTS.clear();
        TEXTS.clear();
    }

    public static void part(class_630 part, Matrix4f matrix) {
        PARTS.add(new Part(part, new Matrix4f(matrix)));
    }

    public static List<Part> parts() {
        return List.copyOf(PARTS);
    }

    /** The matrix {@code part} was last drawn with this frame, or null. */
    public static Matrix4f matrixOf(class_630 part) {
        for (int i = PARTS.size() - 1; i >= 0; i--) {
            if (PARTS.get(i).part() == part) {
                return PARTS.get(i).matrix();
            }
        }
        return null;
    }

    public static void text(String text, float x, float y, int color) {
        TEXTS.add(new Text(text, x, y, color));
    }

    /** The texts drawn this frame, in drawing order. */
    public static List<Text> texts() {
        return List.copyOf(TEXTS);
    }
}
