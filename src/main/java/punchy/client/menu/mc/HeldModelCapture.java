/*
 * Turns an item's held model into flat textured quads by letting the game's own item renderer
 * submit into a recorder, then caching the result. The get method checks a per-hand map keyed by
 * ItemKey and reuses an entry while its resolved item model is the same object and under two
 * seconds old; otherwise capture resolves the single shared render state and renders it into the
 * single shared Recorder. The Recorder implements the submit collector and turns each accepted
 * submission into vertices in a Vertices buffer, then into HeldModel.Quad values carrying the
 * texture key, pixel size, corners, UVs, a normal and a colour. Because the render state, recorder
 * and vertex buffer are reused between captures, capture resets both before rendering and in its
 * finally block.
 */
package punchy.client.menu.mc;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_10017;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_11785;
import net.minecraft.class_11791;
import net.minecraft.class_12075;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5481;
import net.minecraft.class_630;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_918;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.menu.api.MenuLog;
import punchy.client.menu.core.HeldModel;
import punchy.client.menu.core.ItemKey;
import punchy.client.menu.core.TexKey;
import punchy.client.render.PunchyArmRenderer;

/**
 * Captures an item's held model as flat textured quads by running Minecraft's own item renderer into a recorder,
 * instead of rebuilding models itself.
 */
final class HeldModelCapture {

    /** How long a captured model is reused before it is captured again. */
    private static final long EXPIRY_NANOS = 2_000_000_000L;

    // Entries per hand before the cache is cleared.
    private static final int CACHE = 64;

    private final class_310 minecraft;
    /**
     * Left and right hands keep separate caches because capture renders them with different
     * display contexts, so one key can hold a different model per hand.
     */
    private final Map<ItemKey, Entry> right = new HashMap<>();
    private final Map<ItemKey, Entry> left = new HashMap<>();
    /**
     * One render state reused by every capture; capture clears it in its finally block whether or
     * not rendering succeeded.
     */
    private final class_10444 state = new class_10444();
    private final Recorder recorder;
    /**
     * Latches after the first failed capture so a broken item logs one warning instead of one per
     * frame.
     */
    private boolean warned;

    HeldModelCapture(class_310 minecraft) {
        this.minecraft = minecraft;
        this.recorder = new Recorder(minecraft);
    }

    /**
     * The held model for {@code stack}, cached per {@code key} while {@link #EXPIRY_NANOS} and the item model it was
     * captured from both hold. Null for an empty stack, a capture failure or a model with nothing to record.
     * {@code leftHand} selects the left-hand display context and a cache of its own.
     */
    HeldModel get(ItemKey key, class_1799 stack, boolean leftHand) {
        // An empty stack returns before the cache is touched, so it never takes a slot.
        if (stack.method_7960()) {
            return null;
        }
        Map<ItemKey, Entry> cache = leftHand ? left : right;
        // Compared by reference below, so the entry is recaptured once the item's model id
        // resolves to a different object; a stack without a model id yields null, and two nulls
        // still match.
        Object model = itemModel(stack);
        long now = System.nanoTime();
        Entry entry = cache.get(key);
        // Example: an entry captured at time 0 is reused at 1.5e9 ns but recaptured at exactly
        // 2.0e9 ns, since the age test is strict.
        if (entry != null && entry.model == model && now - entry.time < EXPIRY_NANOS) {
            return entry.result;
        }
        if (entry == null) {
            // At 64 entries the whole map is dropped rather than one entry evicted; this only
            // happens when a new key is inserted, never when an existing entry is refreshed.
            if (cache.size() >= CACHE) {
                cache.clear();
            }
            entry = new Entry();
            cache.put(key, entry);
        }
        entry.model = model;
        entry.time = now;
        // A null result is stored too, so an item that fails or records nothing is retried only
        // after expiry or a model change.
        entry.result = capture(stack, leftHand);
        return entry.result;
    }

    private Object itemModel(class_1799 stack) {
        class_2960 id = stack.method_58694(class_9334.field_54199);
        return id == null ? null : minecraft.method_1554().method_65746(id);
    }

    /** Resolves the item's render state and renders it into the recorder, with the preview item tuning applied to
     *  the pose. */
    private HeldModel capture(class_1799 stack, boolean leftHand) {
        class_811 context = leftHand ? class_811.field_4323 : class_811.field_4320;
        class_4587 pose = new class_4587();
        try {
            // The tuning is applied to the pose before rendering, so the recorded corners already
            // include it; its returned pivot travels with the quads.
            Vector3f pivot = PunchyArmRenderer.applyPreviewItemTuning(pose, stack, leftHand);
            return PunchyArmRenderer.withPreviewItemDisplay(stack, () -> {
                minecraft.method_65386().method_65598(state, stack, context, null, null, 0);
                // When the resolved state reports nothing to draw, capture stops here and the null
                // is cached by get.
                if (state.method_65606()) {
                    return null;
                }
                // Clears quads left from the previous capture so they are not merged into this
                // one.
                recorder.reset();
                // Rendered at full packed brightness with no outline, so recorded colours depend
                // only on tints, not on scene light.
                state.method_65604(pose, recorder, 0xF000F0, class_4608.field_21444, 0);
                return recorder.quads.isEmpty() ? null
                        : new HeldModel(recorder.quads, new float[] { pivot.x, pivot.y, pivot.z });
            });
        } catch (RuntimeException | LinkageError e) {
            // Only the first failure is logged; later ones return null silently.
            if (!warned) {
                warned = true;
                MenuLog.warn("Punchy menu: could not capture the held model of " + stack.method_7909(), e);
            }
            return null;
        } finally {
            // Runs on every path, including the early nulls and exceptions above.
            state.method_65605();
            recorder.reset();
        }
    }

    /** A cache slot: the model the stack resolved to last time, and the result (or the knowledge that there was
     *  none), so an item that has nothing to show is not re-captured every frame. */
    private static final class Entry {
        /**
         * The object itemModel resolved to, or null; used only for a reference comparison.
         */
        Object model;
        long time;
        /**
         * May be null, meaning the capture found nothing to show.
         */
        HeldModel result;
    }

    /**
     * Records what the item render submits, as flat quads. Only quad-mode render types whose texture resolves are
     * kept; everything else is dropped.
     */
    private static final class Recorder implements class_11659 {
        private final class_310 minecraft;
        private final Vertices vertices = new Vertices();
        final List<HeldModel.Quad> quads = new ArrayList<>();
        private final Map<class_2960, Texture> textures = new HashMap<>();

        Recorder(class_310 minecraft) {
            this.minecraft = minecraft;
        }

        void reset() {
            quads.clear();
            textures.clear();
            vertices.clear();
        }

        @Override
        public class_11785 method_73529(int order) {
            // Every order gets this same recorder, so submissions at any order land in one quad
            // list.
            return this;
        }

        /** Item quads: re-emitted through the item renderer, each keyed by its sprite's atlas. */
        @Override
        public void method_73480(class_4587 poseStack, class_811 context, int light, int overlay, int outline,
                int[] tints, List<class_777> baked, class_1921 renderType, class_10444.class_10445 foil) {
            // Only quad-mode render types can be split into four-vertex groups below; any other
            // mode is ignored.
            if (renderType.method_23033() != VertexFormat.class_5596.field_27382) {
                return;
            }
            vertices.clear();
            // The buffer factory ignores the type and always returns the one Vertices buffer, and
            // a fixed foil value is passed in place of the foil argument.
            class_918.method_62476(context, poseStack, type -> vertices, light, overlay, tints, baked, renderType,
                    class_10444.class_10445.field_55341);
            // Each baked quad must have produced exactly four vertices, since vertex block i is
            // matched to baked quad i below; for example 6 baked quads must give 24 vertices,
            // otherwise the whole submission is dropped.
            if (vertices.count != baked.size() * 4) {
                return;
            }
            for (int i = 0; i < baked.size(); i++) {
                // Each quad takes the texture of its own sprite's atlas, so one submission can mix
                // textures.
                add(i * 4, texture(baked.get(i).comp_3724().method_45852()));
            }
        }

        public <S> void method_73490(class_3879<? super S> model, S modelState, class_4587 poseStack,
                class_1921 renderType, int light, int overlay, int tint, class_1058 sprite, int outline,
                class_11683.class_11792 crumbling) {
            // Resolved before rendering, so geometry whose texture is unknown or not quad-mode
            // costs no vertex work.
            Texture texture = texture(renderType, sprite);
            if (texture == null) {
                return;
            }
            vertices.clear();
            // The model is set up from its state first so the render below draws the posed parts.
            model.method_2819(modelState);
            model.method_62100(poseStack, sprite == null ? vertices : sprite.method_24108(vertices), light, overlay,
                    tint);
            addAll(texture);
        }

        @Override
        public void method_73494(class_630 part, class_4587 poseStack, class_1921 renderType, int light, int overlay,
                class_1058 sprite, boolean sheeted, boolean foil, int tint, class_11683.class_11792 crumbling,
                int outline) {
            Texture texture = texture(renderType, sprite);
            if (texture == null) {
                return;
            }
            vertices.clear();
            part.method_22699(poseStack, sprite == null ? vertices : sprite.method_24108(vertices), light, overlay,
                    tint);
            addAll(texture);
        }

        @Override
        public void method_73483(class_4587 poseStack, class_1921 renderType, class_11659.class_11660 renderer) {
            // A custom renderer names no sprite, so its texture comes only from the render type's
            // sampler.
            Texture texture = texture(renderType, null);
            if (texture == null) {
                return;
            }
            vertices.clear();
            renderer.render(poseStack.method_23760(), vertices);
            addAll(texture);
        }

        // Everything else the item render can submit is ignored: geometry only.
        public void method_73479(class_4587 poseStack, float radius, List<class_10017.class_11680> pieces) { }
        public void method_73482(class_4587 poseStack, class_243 position, int offset, class_2561 name, boolean seeThrough, int light, double distance, class_12075 camera) { }
        public void method_73478(class_4587 poseStack, float x, float y, class_5481 text, boolean shadow, class_327.class_6415 mode, int light, int color, int background, int outline) { }
        @Override public void method_73488(class_4587 poseStack, class_10017 entity, Quaternionf rotation) { }
        public void method_73486(class_4587 poseStack, class_10017.class_10018 leash) { }
        @Override public void method_73481(class_4587 poseStack, class_2680 block, int light, int overlay, int outline) { }
        public void method_73485(class_4587 poseStack, class_11791 block) { }
        public void method_73484(class_4587 poseStack, class_1921 renderType, class_1087 model, float r, float g, float b, int light, int overlay, int outline) { }
        public void method_74315(class_11659.class_11947 group) { }

        private Texture texture(class_1921 type, class_1058 sprite) {
            // Same quad-mode rule as in the item path, applied to the other submission kinds.
            if (type.method_23033() != VertexFormat.class_5596.field_27382) {
                return null;
            }
            // A sprite's own id wins; without one the id is parsed from the render type's text.
            class_2960 id = sprite != null ? sprite.method_45852() : sampled(type);
            return id == null ? null : texture(id);
        }

        private Texture texture(class_2960 id) {
            // containsKey rather than a null check, so a lookup that failed is remembered too and
            // not retried within one capture; reset empties this map.
            if (textures.containsKey(id)) {
                return textures.get(id);
            }
            Texture texture = null;
            try {
                GpuTexture gpu = minecraft.method_1531().method_4619(id).method_68004();
                // Size is read from mip level 0; a texture reporting a zero size is treated as
                // missing.
                int width = gpu.getWidth(0);
                int height = gpu.getHeight(0);
                if (width > 0 && height > 0) {
                    texture = new Texture(new TexKey(id.toString()), width, height);
                }
            } catch (RuntimeException e) {
                // A missing texture drops its geometry.
            }
            textures.put(id, texture);
            return texture;
        }

        private void addAll(Texture texture) {
            // Vertices are taken in groups of four; a trailing partial group is dropped, e.g. 10
            // vertices give quads at 0 and 4 and leave vertices 8 and 9 unused.
            for (int first = 0; first + 4 <= vertices.count; first += 4) {
                add(first, texture);
            }
        }

        private void add(int first, Texture texture) {
            if (texture == null) {
                return;
            }
            Vertices v = vertices;
            // Fresh arrays per quad, since the Vertices arrays are overwritten by the next
            // submission.
            float[] corners = new float[12];
            float[] uv = new float[8];
            System.arraycopy(v.position, first * 3, corners, 0, 12);
            System.arraycopy(v.uv, first * 2, uv, 0, 8);
            float nx = 0.0f;
            float ny = 0.0f;
            float nz = 0.0f;
            // New vertices start with a zero normal, so a zero sum means no normals were written
            // or they cancelled out.
            for (int k = first; k < first + 4; k++) {
                nx += v.normal[k * 3];
                ny += v.normal[k * 3 + 1];
                nz += v.normal[k * 3 + 2];
            }
            if (nx * nx + ny * ny + nz * nz < 1e-12f) {
                // No normals were given, so derive one from the quad's diagonals.
                float ax = corners[6] - corners[0];
                float ay = corners[7] - corners[1];
                float az = corners[8] - corners[2];
                float bx = corners[9] - corners[3];
                float by = corners[10] - corners[4];
                float bz = corners[11] - corners[5];
                nx = ay * bz - az * by;
                ny = az * bx - ax * bz;
                nz = ax * by - ay * bx;
                // Parallel or zero-length diagonals mean a degenerate quad, which is skipped.
                if (nx * nx + ny * ny + nz * nz < 1e-12f) {
                    return;
                }
            }
            // The first vertex's colour stands for the whole quad.
            quads.add(new HeldModel.Quad(texture.key(), texture.width(), texture.height(), corners, uv,
                    new float[] { nx, ny, nz }, v.color[first]));
        }
    }

    /** The texture a quad recorded sampling, with its pixel size. */
    private record Texture(TexKey key, int width, int height) { }

    /**
     * The {@code Sampler0} texture a render type binds, found in its {@code toString} text, or null when it names
     * none.
     */
    private static final String SAMPLER = "Sampler0=";
    /**
     * Matches a lowercase namespace:path identifier.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * Example: for text containing Sampler0=minecraft:textures/foo.png, the first identifier at or
     * after the marker is parsed; with no marker the result is null.
     */
    static class_2960 sampled(class_1921 type) {
        String text = type.toString();
        int at = text.indexOf(SAMPLER);
        if (at < 0) {
            return null;
        }
        Matcher m = IDENTIFIER.matcher(text);
        // find with a start index resets the matcher and searches from there, so identifiers
        // before the marker are skipped.
        return m.find(at + SAMPLER.length()) ? class_2960.method_12829(m.group()) : null;
    }

    /**
     * Stores each vertex's position, UV, normal and colour in flat arrays, grown as needed; other attributes are
     * ignored.
     */
    private static final class Vertices implements class_4588 {
        private static final int WHITE = 0xFFFFFFFF;

        /**
         * Room for 64 vertices at first; all four arrays grow together.
         */
        float[] position = new float[64 * 3];
        float[] uv = new float[64 * 2];
        float[] normal = new float[64 * 3];
        int[] color = new int[64];
        int count;

        void clear() {
            count = 0;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // The colour array's length is the vertex capacity for all arrays, so one check covers
            // them; capacity doubles, e.g. 64 to 128.
            if (count == color.length) {
                int grown = count * 2;
                position = Arrays.copyOf(position, grown * 3);
                uv = Arrays.copyOf(uv, grown * 2);
                normal = Arrays.copyOf(normal, grown * 3);
                color = Arrays.copyOf(color, grown);
            }
            // Each new vertex starts with zero UV, zero normal and white, so attributes a renderer
            // never writes still have defined values.
            int i = count++;
            position[i * 3] = x;
            position[i * 3 + 1] = y;
            position[i * 3 + 2] = z;
            uv[i * 2] = 0.0f;
            uv[i * 2 + 1] = 0.0f;
            normal[i * 3] = 0.0f;
            normal[i * 3 + 1] = 0.0f;
            normal[i * 3 + 2] = 0.0f;
            color[i] = WHITE;
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            // Packs the four 8-bit components as ARGB, masking each so out-of-range ints cannot
            // spill into neighbouring channels.
            return method_39415((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF);
        }

        @Override
        public class_4588 method_39415(int argb) {
            // Attribute calls apply to the latest vertex; any call before the first vertex is
            // ignored.
            if (count > 0) {
                color[count - 1] = argb;
            }
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            if (count > 0) {
                uv[(count - 1) * 2] = u;
                uv[(count - 1) * 2 + 1] = v;
            }
            return this;
        }

        /**
         * Overlay and light coordinates are not kept, as quads carry no lighting data.
         */
        @Override public class_4588 method_60796(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            if (count > 0) {
                int i = (count - 1) * 3;
                normal[i] = x;
                normal[i + 1] = y;
                normal[i + 2] = z;
            }
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            return this;
        }
    }
}
