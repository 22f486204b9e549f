package punchy.client.menu.mc;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.OptionalInt;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11241;
import net.minecraft.class_11246;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_6367;
import net.minecraft.class_746;
import net.minecraft.class_8030;
import net.minecraft.class_9278;
import net.minecraft.class_9334;

import org.joml.Matrix3x2f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.menu.api.MenuLog;
import punchy.client.menu.core.FieldPatch;
import punchy.client.menu.core.GetterFields;
import punchy.client.menu.core.LiveHand;
import punchy.client.menu.core.Theme;

/**
 * Shows the live first-person hand inside the showcase viewport. While a clip's pose is held on Punchy's pose
 * handler, each frame the main view is copied into a target of its own, and that copy is submitted to the GUI render
 * state (reached reflectively) over the request's rect. After a failure the panel draws its reprojected preview for
 * the rest of the session.
 */
final class HandFrame {

    /** Frames to wait after the first placement before concluding the preview was never asked for. */
    private static final int GRAFT_WAIT_FRAMES = 20;

    // Full-screen copy of the main view: colour only, no depth.
    private static final RenderPipeline OPAQUE_COPY = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("punchy", "pipeline/menu_live_hand"))
            .withVertexShader("core/screenquad")
            .withFragmentShader("core/blit_screen")
            .withSampler("InSampler")
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withColorWrite(true, false)
            .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
            .build();

    private final class_310 minecraft;
    /** The UV crop of the copied view, filled by {@link LiveHand#crop}. */
    private final float[] crop = new float[4];

    // Grafting onto GuiRenderState, reflectively, resolved once. `broken` latches after a failure so a single mapping
    // fault costs one log line rather than a stack trace per frame; the panel's reprojected preview keeps drawing.
    private boolean lookedUp;
    /**
     * Set only when the lookup found a field. A failed lookup is never retried, so this then stays
     * false.
     */
    private boolean available;
    private boolean broken;
    private Field guiRenderState;

    /** The shared pose handler the clip is placed on. */
    private final PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;

    /** The player's use-state fields, forced for a use clip and then rolled back (see {@link #holdUse} and
     *  {@link FieldPatch}). */
    private FieldPatch use;
    /**
     * Latches after the first attempt, so a missing field is logged once. After that use stays
     * null and use clips show the item at rest.
     */
    private boolean useLookedUp;

    /** {@link #loaded}'s source, so the copy is only rebuilt when the stack changes. */
    private class_1799 loadedFrom;
    /** A charged copy of a crossbow stack; see {@link #loaded}. */
    private class_1799 loaded;

    /** Set by {@link #show}, cleared by {@link #frameEnded()}. A frame in which nothing called {@link #show}
     *  releases the driven state. */
    private boolean requested;

    /** Frames the preview has been held since the last release. More than {@link #GRAFT_WAIT_FRAMES} of these with
     *  nothing asking {@link HeldPreview} means the renderStack graft is missing and the fallback must take over. */
    private int heldFrames;
    /** When that run began - an asking from before it does not count. */
    private long heldSince;

    // The clip placed on the handler and the time it was placed at.
    private AnimationClip clip;
    /**
     * NaN after every release, so the next hold always re-places the clip.
     */
    private float placedTime = Float.NaN;

    // The sound setting saved while the held pose is driven.
    private boolean soundsMuted;
    /**
     * Meaningful only while soundsMuted is set; release writes it back then.
     */
    private boolean savedSounds;

    // The copy target, rebuilt whenever the main target's size changes.
    private class_6367 target;
    private GpuTextureView view;
    /**
     * These mirror the target's size. dropTarget zeroes them together with the target.
     */
    private int width;
    private int height;

    /**
     * HandFrame does nothing on construction; lookups and the target are made on the first show.
     */
    HandFrame(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Draws the live first-person hand over the request's rect. Returns {@code false} when it cannot, so the panel
     * keeps its reprojected preview.
     */
    boolean show(class_332 graphics, LiveHand request, class_1799 heldStack, class_8030 scissor) {
        // Marked before any early return, so frameEnded does not release again for a frame that
        // did call show.
        requested = true;
        class_746 player = minecraft.field_1724;
        // Once broken latches, every call releases and returns false, leaving the panel on its
        // reprojected preview.
        if (broken || graphics == null || player == null || minecraft.field_1687 == null
                || !minecraft.field_1690.method_31044().method_31034()) {
            release();
            return false;
        }
        try {
            lookUp();
            if (!available || !hold(player, request, heldStack) || !fitTarget()) {
                release();
                return false;
            }
            // The first held frame returns true without submitting, so that frame shows neither
            // the live hand nor the fallback.
            if (heldFrames++ == 0) {
                // The first placement: whether HeldPreview has been asked is read on the following frames.
                heldSince = System.nanoTime();
                return true;
            }
            // If nothing asked HeldPreview for the stack, the renderStack graft is missing; give up and let the
            // panel's reprojected preview draw instead.
            if (HeldPreview.askedAt() < heldSince && heldFrames > GRAFT_WAIT_FRAMES) {
                // fail latches broken, so later calls stop at the first guard.
                fail(new IllegalStateException("Punchy never asked for the preview stack "
                        + "(the renderStack graft is missing)"));
                release();
                return false;
            }
            submit(graphics, request, scissor);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // LinkageError is caught too, so a member missing at runtime also latches broken
            // instead of escaping the render.
            fail(e);
            release();
            return false;
        }
    }

    /**
     * Ends a frame: when {@link #show} was not called since the last one, everything this hand drives is released.
     */
    void frameEnded() {
        // A frame without show releases the clip, use state, sound setting and target.
        if (!requested) {
            release();
        }
        requested = false;
    }

    /**
     * Undoes every state change this hand owns. Safe to call repeatedly, and with everything already undone.
     */
    void release() {
        // Zeroing heldFrames restarts the wait, so the next hold gets a fresh first placement.
        heldFrames = 0;
        placedTime = Float.NaN;
        HeldPreview.clear();
        if (use != null) {
            try {
                use.restore();
            } catch (IllegalAccessException | RuntimeException e) {
                // A failed restore latches broken but does not stop the rest of the release.
                fail(e);
            }
        }
        try {
            if (clip != null) {
                AnimationClip placed = clip;
                // Cleared before the handler is touched, so a throw from it leaves nothing for a
                // repeated release to redo.
                clip = null;
                // Drop only OUR placement: the handler is shared and another driver may be playing its own clip now.
                if (handler.getCurrentClip() == placed) {
                    handler.setPaused(false);
                    // Pinned for the stop, the held item's idle in the secondary slot plays on.
                    handler.setSecondaryClipPinned(true);
                    handler.stopImmediateWithBlendOut();
                    handler.setSecondaryClipPinned(false);
                }
            }
        } finally {
            // In finally, so the sound setting and the target are restored even when the handler
            // throws.
            if (soundsMuted) {
                soundsMuted = false;
                PunchyAnimationManager.SOUND_ENABLED = savedSounds;
            }
            dropTarget();
        }
    }

    /** Places the clip's pose on the handler at the request's time and pauses it there, hands the shown stack to
     *  {@link HeldPreview} and - for a use clip - forces the player's use state. */
    private boolean hold(class_746 player, LiveHand request, class_1799 stack) throws ReflectiveOperationException {
        if (!(request.clip instanceof AnimationClip clip)) {
            return false;
        }
        // A use of 2 shows the loaded copy of the stack.
        class_1799 heldStack = request.use == 2 ? loaded(stack) : stack;
        HeldPreview.set(heldStack);
        holdUse(player, request, heldStack);
        // Silent for the whole time the held pose is driven.
        if (!soundsMuted) {
            // Saved only at the start of a held run. Reading it again later would capture this
            // hand's own false.
            savedSounds = PunchyAnimationManager.SOUND_ENABLED;
            PunchyAnimationManager.SOUND_ENABLED = false;
            soundsMuted = true;
        }
        // Re-place only when the clip or the time changes. Two-handed poses play both arms.
        if (handler.getCurrentClip() != clip || Float.compare(request.time, placedTime) != 0) {
            PunchyAnimationManager.setSourceHand(minecraft, class_1268.field_5808);
            boolean both = PunchyAnimationManager.isDualHandedActive(clip, 0.0f);
            // A null arm when the clip is dual-handed.
            handler.setActiveArm(both ? null : player.method_6068());
            handler.playAtTime(clip, 1.0f, true, true, request.time);
            placedTime = request.time;
        }
        // The placement did not take: the handler is not showing our clip.
        if (handler.getCurrentClip() != clip) {
            return false;
        }
        this.clip = clip;
        // Paused on every successful hold, since release unpauses before stopping.
        handler.setPaused(true);
        return true;
    }

    /** Sizes the render target to the current screen, reallocating only when it changed. */
    private boolean fitTarget() {
        class_276 main = minecraft.method_1522();
        // A zero-sized main target reports failure, and the caller releases.
        if (main == null || main.field_1482 <= 0 || main.field_1481 <= 0) {
            return false;
        }
        if (target == null || main.field_1482 != width || main.field_1481 != height) {
            dropTarget();
            // Allocated at the main target's size, so the copy maps pixel for pixel.
            target = new class_6367("Punchy menu live hand", main.field_1482, main.field_1481, false);
            view = target.method_71639();
            width = main.field_1482;
            height = main.field_1481;
        }
        return view != null;
    }

    private void dropTarget() {
        if (target != null) {
            target.method_1238();
        }
        target = null;
        view = null;
        width = 0;
        height = 0;
    }

    /**
     * Copies the main view into the target and submits it to the GUI render state over the request's rect, cropped
     * and tinted with the request's alpha.
     */
    private void submit(class_332 graphics, LiveHand request, class_8030 scissor)
            throws ReflectiveOperationException {
        int color = Theme.mulAlpha(0xFFFFFFFF, request.alpha);
        // Fully transparent: nothing is copied or submitted, yet show still returns true.
        if (Theme.alpha(color) == 0) {
            return;
        }
        class_276 main = minecraft.method_1522();
        GpuTextureView from = main.method_71639();
        if (from == null) {
            return;
        }

        // 1. Copy the main view into the target, opaquely.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Punchy menu live hand", view, OptionalInt.of(0xFF000000))) {
            pass.setPipeline(OPAQUE_COPY);
            // NEAREST for the same-size copy. The quad below uses LINEAR because it spans the
            // request's rect, not the full size.
            pass.bindTexture("InSampler", from, RenderSystem.getSamplerCache()
                    .method_75294(FilterMode.NEAREST));
            // Three vertices and no vertex buffer; the screenquad vertex shader places them
            // itself.
            pass.draw(0, 3);
        }

        // 2. Work out the UV crop for the request's rect.
        request.crop(width, height, 70, crop);

        // 3. Submit the copy as a textured quad over the request's rect, with the crop's V flipped.
        class_11231 texture = class_11231.method_70900(view,
                RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
        ((class_11246) guiRenderState.get(graphics)).method_70919(new class_11241(class_10799.field_56883, texture,
                new Matrix3x2f(graphics.method_51448()), request.x0, request.y0, request.x1, request.y1, crop[0],
                crop[2], 1.0f - crop[1], 1.0f - crop[3], color, scissor));
    }

    /** For a crossbow, a copy charged with a projectile so it is drawn loaded; any other stack as it is. */
    private class_1799 loaded(class_1799 stack) {
        if (!(stack.method_7909() instanceof class_1764)) {
            return stack;
        }
        // Compared by reference: a new stack object rebuilds the charged copy, but changes to the
        // same object do not.
        if (loadedFrom != stack) {
            loadedFrom = stack;
            loaded = stack.method_7972();
            loaded.method_57379(class_9334.field_49649,
                    class_9278.method_57439(new class_1799(class_1802.field_8107)));
        }
        return loaded;
    }

    /** The fields behind the player's use-state getters, or null when they cannot be found. */
    private static FieldPatch useFields() {
        try {
            return new FieldPatch(
                    GetterFields.field(class_1309.class, class_1309::method_6030),
                    GetterFields.field(class_1309.class, class_1309::method_6014),
                    GetterFields.field(class_746.class, class_746::method_6115),
                    GetterFields.field(class_746.class, class_746::method_6058));
        } catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError e) {
            MenuLog.warn("Punchy menu: the showcase's live hand cannot show items in use (" + e
                    + "); use clips show them at rest", e);
            return null;
        }
    }

    private void holdUse(class_746 player, LiveHand request, class_1799 stack) throws IllegalAccessException {
        if (!useLookedUp) { useLookedUp = true; use = useFields(); }
        if (use == null) return;
        // Only use 1 forces the use state. Any other use, an empty stack or a failed check rolls
        // the fields back.
        if (request.use == 1 && !stack.method_7960() && minecraft.method_1493()) {
            // The clip time in ticks, counted off the item's use duration.
            int elapsed = Math.max(0, Math.round(request.time * 20));
            use.apply(player, stack, Math.max(0, stack.method_7935(player) - elapsed), true,
                    class_1268.field_5808);
        } else use.restore();
    }

    /** Finds the GuiRenderState field of GuiGraphics, once. */
    private void lookUp() {
        if (lookedUp) {
            return;
        }
        // Latched before the search, so a failed lookup is not retried and available stays false.
        lookedUp = true;
        try {
            // There is no break: when several fields have this type, the last one declared is
            // kept.
            for (Field f : class_332.class.getDeclaredFields()) {
                if (f.getType() != class_11246.class) continue;
                f.setAccessible(true);
                guiRenderState = f;
            }
            if (guiRenderState == null) {
                throw new IllegalStateException("GuiGraphics has no GuiRenderState field");
            }
            available = true;
        } catch (RuntimeException | LinkageError e) {
            fail(e);
        }
    }

    private void fail(Throwable e) {
        // Only the first failure is logged; later ones are dropped.
        if (broken) {
            return;
        }
        broken = true;
        MenuLog.warn("Punchy menu: the showcase's live hand failed (" + e
                + "); the reprojected preview draws for the rest of the session", e);
    }
}
