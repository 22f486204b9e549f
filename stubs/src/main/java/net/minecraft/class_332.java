package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game's GUI graphics (GuiGraphics), one per frame: it draws no pixels. The texts
 * it is asked to draw are recorded in {@link DrawLog} where they land on the screen (GUI pixels,
 * through the pose), leaving out those outside the open scissor; fills, gradients, item icons and
 * blits are taken and dropped.
 */
public class class_332 {

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** The frame's GUI render state. */
    private final class_11246 renderState;
    /** The open scissors, each already cut to the ones below it. */
    private final Deque<class_8030> scissors = new ArrayDeque<>();

    public class_332(class_11246 renderState) {
        this.renderState = renderState;
    }

    /** pose */
    public Matrix3x2fStack method_51448() {
        return this.pose;
    }

    /** fill */
    public void method_25294(int x0, int y0, int x1, int y1, int color) {
    }

    /** fillGradient */
    public void method_25296(int x0, int y0, int x1, int y1, int top, int bottom) {
    }

    /** drawString(Font, Component, x, y, color, shadow) */
    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        text(text.getString(), x, y, color);
    }

    /** drawString(Font, String, x, y, color, shadow) */
    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        text(text, x, y, color);
    }

    /** drawString(Font, FormattedCharSequence, x, y, color, shadow) */
    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        text(text.text(), x, y, color);
    }

    /** setTooltipForNextFrame: the tooltip's text, beside the pointer. */
    public void method_51438(class_327 font, class_2561 text, int x, int y) {
        // The tooltip text is recorded at once, at this call; the game defers the tooltip and
        // draws it over the rest of the screen.
        text(text.getString(), x + 12, y - 12, 0xFFFFFFFF);
    }

    private void text(String text, int x, int y, int color) {
        Vector2f at = this.pose.transformPosition(x, y, new Vector2f());
        class_8030 scissor = this.scissors.peek();
        // A text is kept or dropped whole by the point where it starts; the game clips the drawn
        // pixels to the scissor instead.
        if (scissor == null || scissor.method_71019(at.x, at.y)) {
            DrawLog.text(text, at.x, at.y, color);
        }
    }

    /** enableScissor: later draws only show inside the rectangle (through the pose, within the open one). */
    public void method_44379(int x0, int y0, int x1, int y1) {
        class_8030 area = new class_8030(x0, y0, x1 - x0, y1 - y0).method_65185(this.pose);
        class_8030 open = this.scissors.peek();
        if (open != null) {
            area = open.method_43205(area);
        }
        this.scissors.push(area != null ? area : new class_8030(0, 0, 0, 0));
    }

    /** disableScissor: back to the scissor before the last one. */
    public void method_44380() {
        // With no scissor open this throws NoSuchElementException; the game throws
        // IllegalStateException on such an underflow.
        this.scissors.pop();
    }

    /** nextStratum: later draws go over the earlier ones (the stand-in keeps no layers). */
    public void method_71048() {
    }

    /** renderItem */
    public void method_51427(class_1799 stack, int x, int y) {
    }

    /** blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, color) */
    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width,
                             int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }
}
