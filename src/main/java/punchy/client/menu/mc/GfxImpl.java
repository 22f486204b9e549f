package punchy.client.menu.mc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10799;
import net.minecraft.class_11719;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5348;
import net.minecraft.class_7923;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

import punchy.client.menu.core.Affine2;
import punchy.client.menu.core.Gfx;
import punchy.client.menu.core.HeldModel;
import punchy.client.menu.core.ItemKey;
import punchy.client.menu.core.LiveHand;
import punchy.client.menu.core.TexKey;

/**
 * Draws the menu's backend-neutral drawing calls onto one frame's GUI graphics.
 *
 * <p>{@link #base} holds the pose right after the zoom was applied; clips are set against it
 * so they stay in menu coordinates regardless of the current transform.
 */
final class GfxImpl implements Gfx {
    /** Source texels per menu pixel on x and y alike. */
    static final int TEXEL_SCALE = 2;
    /**
     * Bounds the styled-text cache. Entries past this are evicted least recently used first.
     */
    private static final int TEXT_CACHE = 512;
    /**
     * When the item cache reaches this size it is cleared wholesale, not trimmed.
     */
    private static final int ITEM_CACHE = 256;
    /** Bold and title-face bits; the bits the style cache keys on. */
    private static final int STYLE_FLAGS = Gfx.BOLD | Gfx.TITLE;

    private static final class_2583 BODY =
            class_2583.field_24360.method_27704(new class_11719.class_11721(class_2960.method_12829("punchy:menu_body")));
    private static final class_2583 TITLE_FACE =
            class_2583.field_24360.method_27704(new class_11719.class_11721(class_2960.method_12829("punchy:menu_title")));

    private final class_310 minecraft;
    /** Styled text components keyed by style flags and text, least recently used evicted first. */
    private final Map<String, class_2561> styled = new LinkedHashMap<>(64, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, class_2561> eldest) {
            return size() > TEXT_CACHE;
        }
    };
    private final Map<ItemKey, class_1799> stacks = new HashMap<>();

    private final HeldModelCapture heldModels;
    /** Live held hands drawn into the menu. */
    private final HandFrame hands;

    /** The pose right after {@code begin} applied the zoom. */
    private final Matrix3x2f base = new Matrix3x2f();
    private final Matrix3x2f scratch = new Matrix3x2f();
    /** The warp of one {@code blitAffine}. Reused. */
    private final Plan plan = new Plan();
    /**
     * One flag per open clip, true when a scissor was actually enabled. A clip that clamps to
     * nothing enables no scissor and raises {@link #hidden} instead.
     */
    private final List<Boolean> clipDepth = new ArrayList<>();
    /** The open clip rectangles, each intersected with the one below it. */
    private final ArrayDeque<int[]> clips = new ArrayDeque<>();

    /** Open clips that clamped to nothing; while any is open, nothing is drawn. */
    private int hidden;
    private Matrix3x2fStack pose;

    private class_332 context;
    private int zoom = 1;
    private int guiScale = 1;
    /** Open {@code push} levels; {@code pop} may not close {@code begin}'s. */
    private int depth;

    GfxImpl(class_310 minecraft) {
        this.minecraft = minecraft;
        this.heldModels = new HeldModelCapture(minecraft);
        this.hands = new HandFrame(minecraft);
    }

    /** Bind to one frame's graphics and open the menu pose at the given zoom. */
    void begin(class_332 graphics, int menuZoom) {
        this.context = graphics;
        this.pose = graphics.method_51448();
        // A zoom or GUI scale below 1 is clamped, which keeps snap's divisor at 1 or more.
        this.zoom = Math.max(1, menuZoom);
        this.guiScale = Math.max(1, minecraft.method_22683().method_4495());
        pose.pushMatrix();
        pose.scale(zoom, zoom);
        // Captured after the zoom, so clips set against it are in menu pixels.
        base.set(pose);
        depth = 0;
        // Clip and push state are per frame. end() should have emptied them, but a frame that
        // began without ending is reset here.
        clipDepth.clear();
        clips.clear();
        hidden = 0;
    }

    /** Close whatever was left open, restore the frame's pose and drop the frame's state. */
    void end() {
        // Clips close first, while the context is still bound. Then stray pushes pop, so the final
        // popMatrix closes begin's own push.
        while (!clipDepth.isEmpty()) {
            clipPop();
        }
        while (depth > 0) {
            pop();
        }
        pose.popMatrix();
        context = null;
        pose = null;
        hands.frameEnded();
    }

    /** Drop remembered hands. */
    void release() {
        hands.release();
    }

    private class_327 font() {
        return minecraft.field_1772;
    }

    /** Round a menu coordinate to the nearest physical pixel at the current zoom and GUI scale. */
    private float snap(float v) {
        // For example, zoom 2 and GUI scale 3 give 6 pixels per menu unit: 1.3 becomes round(7.8)
        // / 6 = 1.333.
        float px = zoom * guiScale;
        return Math.round(v * px) / px;
    }

    // ──────────────────────────── flat geometry ────────────────────────────

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        if (hidden > 0) {
            return;
        }
        if (x1 > x0 && y1 > y0) {
            context.method_25294(x0, y0, x1, y1, argb);
        }
    }

    @Override
    public void gradientV(int x0, int y0, int x1, int y1, int top, int bottom) {
        if (hidden > 0) {
            return;
        }
        if (x1 > x0 && y1 > y0) {
            context.method_25296(x0, y0, x1, y1, top, bottom);
        }
    }

    // ──────────────────────────── text ────────────────────────────

    /** Resolve style flags to a style: face by the title bit (4), bold by bit 1. */
    private static class_2583 style(int flags) {
        class_2583 face = (flags & Gfx.TITLE) != 0 ? TITLE_FACE : BODY;
        return (flags & Gfx.BOLD) != 0 ? face.method_10982(true) : face;
    }

    private class_2561 styled(String s, int flags) {
        int f = flags & STYLE_FLAGS;
        // The key is one digit for the flags ('0', '1', '4' or '5') followed by the text, so the
        // same text in two styles gets two entries.
        return styled.computeIfAbsent((char) ('0' + f) + s, k -> class_2561.method_43470(s).method_27696(style(f)));
    }

    @Override
    public void text(String s, float x, float y, int argb, int flags) {
        if (hidden > 0) {
            return;
        }
        // Draw at the integer part and carry the snapped fractional remainder as a translation.
        float sx = snap(x), sy = snap(y);
        // floor, not a cast, so negatives work too: -0.5 gives ix = -1 and fx = 0.5. The remainder
        // is always in [0, 1).
        int ix = (int) Math.floor(sx), iy = (int) Math.floor(sy);
        float fx = sx - ix, fy = sy - iy;
        // The extra push is only paid for when a fractional part is left.
        boolean shift = fx != 0f || fy != 0f;
        if (shift) {
            pose.pushMatrix();
            pose.translate(fx, fy);
        }
        boolean shadow = (flags & Gfx.SHADOW) != 0;
        context.method_51439(font(), styled(s, flags), ix, iy, argb, shadow);
        if (shift) {
            pose.popMatrix();
        }
    }

    @Override
    public int textWidth(String s, int flags) {
        return font().method_27525(styled(s, flags));
    }

    @Override
    public int lineHeight() {
        return font().field_2000;
    }

    @Override
    public List<String> wrap(String s, int width, int maxLines) {
        // Measured in the body face.
        List<class_5348> lines = font().method_27527().method_27498(s, Math.max(1, width), BODY);
        // maxLines at or below zero gives an empty list. Clamping the capacity keeps a negative
        // value from throwing.
        List<String> out = new ArrayList<>(Math.min(lines.size(), Math.max(0, maxLines)));
        for (class_5348 line : lines) {
            if (out.size() >= maxLines) {
                break;
            }
            out.add(line.getString());
        }
        return out;
    }

    // ──────────────────────────── clip + matrix stack ────────────────────────────

    @Override
    public void clipPush(int x0, int y0, int x1, int y1) {
        // Clips nest: intersect with the open clip, since enabling a scissor replaces it.
        int[] top = clips.peekLast();
        // Intersected with the clip below. For example, (0,0,100,100) inside (50,50,200,200) gives
        // (50,50,100,100). It may come out empty.
        int[] c = top == null ? new int[] {x0, y0, x1, y1}
                : new int[] {Math.max(x0, top[0]), Math.max(y0, top[1]), Math.min(x1, top[2]), Math.min(y1, top[3])};
        clips.addLast(c);
        // An empty intersection enables no scissor. It counts in hidden instead, and every draw is
        // skipped until it pops.
        if (c[2] > c[0] && c[3] > c[1]) {
            // The scissor is transformed by the current pose, so set it against the base pose.
            pose.pushMatrix();
            pose.set(base);
            context.method_44379(c[0], c[1], c[2], c[3]);
            pose.popMatrix();
            clipDepth.add(Boolean.TRUE);
        } else {
            hidden++;
            clipDepth.add(Boolean.FALSE);
        }
    }

    @Override
    public void clipPop() {
        if (!clipDepth.isEmpty()) {
            // clipDepth and clips grow and shrink together. A pop with no open clip is ignored.
            boolean real = clipDepth.remove(clipDepth.size() - 1);
            clips.pollLast();
            if (real) {
                context.method_44380();
            } else {
                hidden--;
            }
        }
    }

    @Override
    public void push() {
        pose.pushMatrix();
        depth++;
    }

    @Override
    public void translate(float dx, float dy) {
        // Snapped to the physical pixel grid.
        pose.translate(snap(dx), snap(dy));
    }

    @Override
    public void scale(float s) {
        pose.scale(s, s);
    }

    @Override
    public void pop() {
        // A stray pop can't close the pose opened by begin().
        if (depth > 0) {
            depth--;
            pose.popMatrix();
        }
    }

    @Override
    public void layer() {
        context.method_71048();
    }

    // ──────────────────────────── items ────────────────────────────

    private class_1799 stack(ItemKey key) {
        class_1799 cached = stacks.get(key);
        if (cached == null) {
            // Unknown or unparsable ids are cached as the empty stack, so the registry is not
            // queried again. Drawing skips empty stacks.
            cached = class_1799.field_8037;
            class_2960 id = class_2960.method_12829(key.id());
            if (id != null) {
                class_1792 item = class_7923.field_41178.method_17966(id).orElse(null);
                if (item != null) {
                    cached = new class_1799(item);
                }
            }
            if (stacks.size() >= ITEM_CACHE) {
                stacks.clear();
            }
            stacks.put(key, cached);
        }
        return cached;
    }

    @Override
    public void item(ItemKey item, float x, float y, float size) {
        if (hidden > 0) {
            return;
        }
        class_1799 stack = stack(item);
        if (stack.method_7960()) {
            return;
        }
        // Items draw at 16px; scale to the requested size. The position is pixel-snapped.
        pose.pushMatrix();
        pose.translate(snap(x), snap(y));
        // Items draw 16 pixels square. A size of 32 scales by 2.
        if (size != 16f) {
            float s = size / 16f;
            pose.scale(s, s);
        }
        context.method_51427(stack, 0, 0);
        pose.popMatrix();
    }

    /** Apply the warp to the pose and draw the item scaled into its unit square. */
    @Override
    public void itemAffine(ItemKey item, Affine2 m) {
        if (hidden > 0) {
            return;
        }
        class_1799 stack = stack(item);
        if (stack.method_7960()) {
            return;
        }
        pose.pushMatrix();
        pose.mul(matrix(m));
        // The warp maps the unit square, so the 16-pixel item is shrunk by 1/16 to fill it.
        pose.scale(1 / 16f, 1 / 16f);
        context.method_51427(stack, 0, 0);
        pose.popMatrix();
    }

    @Override
    public HeldModel heldModel(ItemKey item, boolean left) {
        return heldModels.get(item, stack(item), left);
    }

    @Override
    public boolean liveHand(LiveHand hand) {
        if (hidden > 0) {
            return false;
        }
        int[] c = clips.peekLast();
        // The top clip as x, y, width, height, carried through the base pose. Null when no clip is
        // open.
        class_8030 scissor =
                c == null ? null : new class_8030(c[0], c[1], c[2] - c[0], c[3] - c[1]).method_65185(base);
        return hands.show(context, hand,
                hand.item == null ? class_1799.field_8037 : stack(hand.item), scissor);
    }

    /**
     * Blit a texture region through an affine warp. {@link #plan} works out the source
     * rectangle and the matrix, flipping the source horizontally for a mirroring warp.
     */
    @Override
    public void blitAffine(TexKey tex, float u0, float v0, float u1, float v1, int texW, int texH, Affine2 m, int argb) {
        if (hidden > 0) {
            return;
        }
        class_2960 id = class_2960.method_12829(tex.id());
        if (id == null || !plan.set(m, u0, v0, u1, v1)) {
            return;
        }
        pose.pushMatrix();
        pose.mul(plan.map);
        // A 1x1 quad at the origin, stretched by plan.map. The texture size is multiplied by
        // TEXEL_SCALE so that the texel-unit source coordinates line up; a 64-wide texture is
        // passed as 128.
        context.method_25293(class_10799.field_56883, id, 0, 0, plan.startU, plan.startV, 1, 1, plan.srcW, plan.srcH,
                texW * TEXEL_SCALE, texH * TEXEL_SCALE, argb);
        pose.popMatrix();
    }

    /**
     * The source rectangle of a warped blit in texels, and the matrix that maps the unit
     * square onto the destination.
     */
    static final class Plan {
        final Matrix3x2f map = new Matrix3x2f();
        /** First source texel. */
        float startU;
        float startV;
        /** Texels spanned from there; width is negative for a flip, neither is zero. */
        int srcW;
        int srcH;

        /** @return false when the source rounds to an empty rectangle on either axis. */
        boolean set(Affine2 m, float u0, float v0, float u1, float v1) {
            // For example, u0 = 3 and u1 = 5.5 give srcW = 5 and startU = 6. A span under half a
            // texel rounds to 0 and nothing is drawn.
            srcW = Math.round((u1 - u0) * TEXEL_SCALE);
            srcH = Math.round((v1 - v0) * TEXEL_SCALE);
            if (srcW == 0 || srcH == 0) {
                return false;
            }
            startU = u0 * TEXEL_SCALE;
            startV = v0 * TEXEL_SCALE;
            // Composes the warp with x -> 1 - x, so the map itself does not mirror. For example,
            // an x scale of -10 becomes +10, with the x offset reduced by 10. Starting at the
            // right edge with a negative width puts the mirror back into the source.
            if (m.determinant() < 0) {
                // Mirror the x axis of the warp back and flip the source rectangle instead.
                map.set(-m.m00(), -m.m10(), m.m01(), m.m11(), m.m02() + m.m00(), m.m12() + m.m10());
                startU += srcW;
                srcW = -srcW;
            } else {
                map.set(m.m00(), m.m10(), m.m01(), m.m11(), m.m02(), m.m12());
            }
            return true;
        }
    }

    /** Copies the affine into a reused matrix. */
    private Matrix3x2f matrix(Affine2 a) {
        // The returned matrix is overwritten by the next call, so use it at once.
        return scratch.set(a.m00(), a.m10(), a.m01(), a.m11(), a.m02(), a.m12());
    }
}
