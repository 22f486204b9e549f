package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import net.minecraft.class_1058;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_630;
import net.minecraft.class_777;
import net.minecraft.class_811;

/**
 * Part of the game stand-in: what a frame would have drawn, kept so a run or a test can read it.
 * Each frame starts a new log.
 */
public final class DrawLog {

    /** One drawn model part, the matrix it was drawn with and the pass of the frame that drew it. */
    public record Part(class_630 part, Matrix4f matrix, String pass) {
    }

    /** One submitted item (its quads, in its model's space) for a hand, and its matrix. */
    public record Item(class_811 context, List<class_777> quads, Matrix4f matrix) {
    }

    /** One submitted block and its matrix. */
    public record Block(class_2680 state, Matrix4f matrix) {
    }

    /** One screen overlay (such as the fire in view) and its matrix. */
    public record Overlay(class_1058 sprite, Matrix4f matrix) {
    }

    /** One line drawn in the level, between two points. */
    public record Line(class_243 from, class_243 to) {
    }

    /** One vertex of submitted custom geometry: where it ended up, its UV and packed light. */
    public record Vertex(Vector3f position, float u, float v, int light) {
    }

    /** One submitted piece of custom geometry: its render type, the matrix it was submitted at, its vertices. */
    public record Geometry(class_1921 renderType, Matrix4f matrix, List<Vertex> vertices) {
    }

    /** One text drawn on the screen, where it starts (GUI pixels) and its colour. */
    public record Text(String text, float x, float y, int color) {
    }

    private static final List<Part> PARTS = new ArrayList<>();
    private static final List<Item> ITEMS = new ArrayList<>();
    private static final List<Block> BLOCKS = new ArrayList<>();
    private static final List<Overlay> OVERLAYS = new ArrayList<>();
    private static final List<Line> LINES = new ArrayList<>();
    private static final List<Geometry> GEOMETRIES = new ArrayList<>();
    private static final List<Geometry> LEVEL_GEOMETRIES = new ArrayList<>();
    /** Whether the level is being drawn (else the hands and the screen are). */
    private static boolean level;
    private static final List<Text> TEXTS = new ArrayList<>();
    private static final List<String> PASSES = new ArrayList<>();
    private static String pass = "";

    private DrawLog() {
    }

    public static void clear() {
        PARTS.clear();
        ITEMS.clear();
        BLOCKS.clear();
        OVERLAYS.clear();
        LINES.clear();
        GEOMETRIES.clear();
        LEVEL_GEOMETRIES.clear();
        TEXTS.clear();
        PASSES.clear();
        pass = "";
    }

    /** The frame goes on to draw its named pass (the level, the hands, the screen, a mod's own). */
    public static void pass(String name) {
        pass = name;
        PASSES.add(name);
    }

    /** The passes this frame drew, in order. */
    public static List<String> passes() {
        return List.copyOf(PASSES);
    }

    public static void part(class_630 part, Matrix4f matrix) {
        PARTS.add(new Part(part, new Matrix4f(matrix), pass));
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

    /** The passes that drew {@code part} this frame, once per draw, in drawing order. */
    public static List<String> passesOf(class_630 part) {
        return PARTS.stream().filter(drawn -> drawn.part() == part).map(Part::pass).toList();
    }

    public static void item(class_811 context, List<class_777> quads, Matrix4f matrix) {
        ITEMS.add(new Item(context, List.copyOf(quads), new Matrix4f(matrix)));
    }

    public static void block(class_2680 state, Matrix4f matrix) {
        BLOCKS.add(new Block(state, new Matrix4f(matrix)));
    }

    public static void overlay(class_1058 sprite, Matrix4f matrix) {
        OVERLAYS.add(new Overlay(sprite, new Matrix4f(matrix)));
    }

    public static void line(class_243 from, class_243 to) {
        LINES.add(new Line(from, to));
    }

    /** The item last submitted for that hand this frame, or null. */
    public static Item item(class_811 context) {
        for (int i = ITEMS.size() - 1; i >= 0; i--) {
            if (ITEMS.get(i).context() == context) {
                return ITEMS.get(i);
            }
        }
        return null;
    }

    public static List<Block> blocks() {
        return List.copyOf(BLOCKS);
    }

    public static List<Overlay> overlays() {
        return List.copyOf(OVERLAYS);
    }

    public static List<Line> lines() {
        return List.copyOf(LINES);
    }

    public static void geometry(class_1921 renderType, Matrix4f matrix, List<Vertex> vertices) {
        (level ? LEVEL_GEOMETRIES : GEOMETRIES).add(new Geometry(renderType, new Matrix4f(matrix), List.copyOf(vertices)));
    }

    public static List<Geometry> geometries() {
        return List.copyOf(GEOMETRIES);
    }

    /** Marks the start ({@code true}) and end of drawing the level. */
    public static void level(boolean drawing) {
        level = drawing;
    }

    /** The custom geometry submitted while the level was drawn, at matrices relative to the camera. */
    public static List<Geometry> levelGeometries() {
        return List.copyOf(LEVEL_GEOMETRIES);
    }

    public static void text(String text, float x, float y, int color) {
        TEXTS.add(new Text(text, x, y, color));
    }

    /** The texts drawn this frame, in drawing order. */
    public static List<Text> texts() {
        return List.copyOf(TEXTS);
    }
}
