package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game's submit node storage (SubmitNodeStorage): what is submitted is recorded
 * in {@link DrawLog} with the pose it was submitted at, not drawn.
 */
public class class_11661 implements class_11659 {

    /** Submits are recorded as they come, which is the order they are given here. */
    @Override
    public class_11785 method_73529(int order) {
        return this;
    }

    @Override
    public void method_73480(class_4587 poseStack, class_811 context, int light, int overlay, int outline, int[] tints,
                             List<class_777> quads, class_1921 renderType, class_10444.class_10445 foil) {
        DrawLog.item(context, quads, poseStack.method_23760().method_23761());
    }

    @Override
    public void method_73494(class_630 part, class_4587 poseStack, class_1921 renderType, int light, int overlay,
                             class_1058 sprite, boolean sheeted, boolean foil, int tint,
                             class_11683.class_11792 crumbling, int outline) {
        part.method_22699(poseStack, null, light, overlay, tint);
    }

    @Override
    public void method_73481(class_4587 poseStack, class_2680 block, int light, int overlay, int outline) {
        DrawLog.block(block, poseStack.method_23760().method_23761());
    }

    @Override
    public void method_73483(class_4587 poseStack, class_1921 renderType, class_11659.class_11660 geometry) {
        Matrix4f matrix = new Matrix4f(poseStack.method_23760().method_23761());
        Recorder recorder = new Recorder();
        geometry.render(new class_4587.class_4665(new Matrix4f(matrix)), recorder);
        DrawLog.geometry(renderType, matrix, recorder.vertices);
    }

    /** The frame's end: what was submitted is done with (recorded as it came, so nothing is left to draw). */
    public void method_72954() {
    }

    /** Keeps each vertex's position, UV and light as it is emitted. */
    private static final class Recorder implements class_4588 {

        /**
         * Colour, normal and line width are ignored, as is method_60796's pair; each vertex keeps
         * only position, UV and light.
         */
        final List<DrawLog.Vertex> vertices = new ArrayList<>();

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.vertices.add(new DrawLog.Vertex(new Vector3f(x, y, z), 0.0F, 0.0F, 0));
            return this;
        }

        @Override
        public class_4588 method_39415(int color) {
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            // Replaces the newest vertex, so it must follow a position call; on an empty list the
            // removal throws.
            DrawLog.Vertex last = this.vertices.remove(this.vertices.size() - 1);
            this.vertices.add(new DrawLog.Vertex(last.position(), u, v, last.light()));
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            DrawLog.Vertex last = this.vertices.remove(this.vertices.size() - 1);
            // Packs the pair back into one int: 240 and 240 give 240 | 240 << 16 = 15728880.
            this.vertices.add(new DrawLog.Vertex(last.position(), last.u(), last.v(), u | v << 16));
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }
    }
}
