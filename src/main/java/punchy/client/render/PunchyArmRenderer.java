/*
 * Each first-person frame, poseArm first lays the tuned poses on the arm part. renderHeldItem then
 * takes the resolved stack and moves it with the arm's animated change. After that it applies the
 * item tuning and the mace tilt, and offers the result to each custom renderer in turn before the
 * game draws it. Per-arm static state is limited to the last item matrix, which trackItemMotion
 * uses for Bedrock slime-bone physics. moveArm is also used from outside, by the shield recoil, to
 * add movement on top of a pose.
 */
package punchy.client.render;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.menu.mc.HandEditorScreen;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyConfig;

/**
 * The mod's first-person held-item draw. The stack an arm shows (the menu's live-hand preview may
 * stand in for it) is posed by its tuning, tilted while a mace falls, then drawn by the first
 * custom renderer that claims it, else by the game. The fishing line watches the draw for the rod
 * tip. The arm parts get their tuned poses here too.
 */
public final class PunchyArmRenderer {

    /** A custom held-item renderer: true when it drew the stack itself. */
    @FunctionalInterface
    public interface HeldItemRenderer {
        /**
         * renderHeldItem stops at the first true, so a renderer that drew nothing must return
         * false; otherwise neither the later renderers nor the game's draw run.
         */
        boolean tryRender(class_1799 stack, class_746 player, class_1306 arm, class_1268 hand, class_4587 pose,
                          class_11659 queue, int light, float partialTick);
    }

    /** The custom renderers, in the order they are offered a stack. */
    private static final List<HeldItemRenderer> RENDERERS = List.of(
            (stack, player, arm, hand, pose, queue, light, partialTick) -> MinecartInHandRenderer.isMinecartStack(stack)
                    && MinecartInHandRenderer.tryRender(stack, hand, pose, queue, light, null),
            (stack, player, arm, hand, pose, queue, light, partialTick) -> ModelPartsSystem.get()
                    .tryRenderItem(stack, player, arm, pose, queue, light, partialTick, false),
            (stack, player, arm, hand, pose, queue, light, partialTick) -> BedrockItemSystem.get()
                    .tryRenderItem(stack, player, arm, pose, queue, light, partialTick, true));

    /**
     * Where the arm's model is placed relative to the held item's place in the first-person view
     * (for the right arm; the left one mirrors it): the game's arm offset less its item offset.
     */
    private static final Vector3f ARM_FROM_ITEM = new Vector3f(0.08F, -0.08F, 0.0F);

    /** Per arm, the held item's matrix at the last frame, while the item has slime bone physics. */
    private static final EnumMap<class_1306, Matrix4f> LAST_ITEM_MATRIX = new EnumMap<>(class_1306.class);

    private PunchyArmRenderer() {
    }

    /**
     * First-person hand render: draws what the arm holds at the pose the game gave it, carried along
     * by the arm's animated pose. With the mod off the game draws the stack as it is, unless the
     * hand editor shows, whose poses are seen on the held item.
     * @param armPart the arm's model part, posed by the animation handlers
     * @param gameDraw the game's own draw of a stack at the current pose
     */
    public static void renderHeldItem(class_746 player, class_1306 arm, class_630 armPart, class_1799 baseStack, class_4587 pose,
                                      class_11659 queue, int light, float partialTick, Consumer<class_1799> gameDraw) {
        // With the mod off and the editor hidden, the stack goes straight to the game: no preview
        // stack, tuning, custom renderers or line tracking.
        if (!PunchyConfig.isModEnabled() && !HandEditorScreen.editorShown()) {
            gameDraw.accept(baseStack);
            return;
        }
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        // The arm's line attachment is cleared whenever its resolved stack is null or not
        // class_1802.field_8378, so a stale tip is not kept.
        if (stack == null || !stack.method_31574(class_1802.field_8378)) {
            FishingLineAttachment.clear(arm);
        }
        // A null or empty stack draws nothing; the clearing above has already run.
        if (stack == null || stack.method_7960()) {
            return;
        }
        // The push is matched by the pop in finally, so a renderer's early return still restores
        // the pose stack.
        pose.method_22903();
        try {
            // Order matters: the arm's change comes first, then the tuning in that moved frame,
            // then the mace tilt on top.
            followArm(pose, armPart, arm == class_1306.field_6182);
            applyItemTuning(pose, stack, arm == class_1306.field_6182,
                    PunchyAnimationManager.POSE_HANDLER.getTuningFactor(partialTick, arm));
            MacePhysics.get().applyTo(pose, player, arm, partialTick);
            // begin and end bracket every draw path, custom renderers included; end runs in
            // finally.
            FishingLineAttachment.begin(player, arm, stack);
            // Tracked after every pose change, so the stored matrix is the one the item is
            // actually drawn with.
            trackItemMotion(stack, arm, pose);
            class_1268 hand = PunchyAnimationManager.getHandForArm(class_310.method_1551(), arm);
            for (HeldItemRenderer renderer : RENDERERS) {
                if (renderer.tryRender(stack, player, arm, hand, pose, queue, light, partialTick)) {
                    return;
                }
            }
            gameDraw.accept(stack);
        } finally {
            // The particles are drawn at the item's final pose even when a custom renderer
            // returned early.
            ModelPartsParticleSystem.renderForArm(class_310.method_1551(), arm, queue, pose, light);
            FishingLineAttachment.end();
            pose.method_22909();
        }
    }

    /**
     * For a held item with slime bone physics, how the item moved since the last frame (a point
     * of its last frame's space, in this frame's) is the arm's Bedrock physics delta.
     */
    private static void trackItemMotion(class_1799 stack, class_1306 arm, class_4587 pose) {
        // Dropping the history means that when the physics returns, its first frame gets a null
        // delta rather than one measured across the gap.
        if (!BedrockItemSystem.get().hasSlimeBonePhysics(stack)) {
            LAST_ITEM_MATRIX.remove(arm);
            BedrockItemSystem.clearCurrentPhysicsDelta(arm);
            return;
        }
        Matrix4f now = new Matrix4f(pose.method_23760().method_23761());
        Matrix4f last = LAST_ITEM_MATRIX.put(arm, now);
        // now⁻¹ × last carries a point from last frame's item space into this frame's. The first
        // tracked frame has no last matrix and passes null.
        BedrockItemSystem.setCurrentPhysicsDelta(arm, last == null ? null : new Matrix4f(now).invert().mul(last));
    }

    /** The menu's preview of a held item: the same tuning as in hand; returns the pose's pivot. */
    public static Vector3f applyPreviewItemTuning(class_4587 pose, class_1799 stack, boolean leftHand) {
        // A factor of 1 gives the full tuning with no animation weighting.
        return applyItemTuning(pose, stack, leftHand, 1.0F);
    }

    /**
     * Runs {@code body} (the preview's draw of {@code stack}) as the display of that held item.
     * Nothing on the draw path asks which stack the preview draws, so none is kept.
     */
    public static <T> T withPreviewItemDisplay(class_1799 stack, Supplier<T> body) {
        return body.get();
    }

    /**
     * Moves the item with its arm: the change the animation's explicit matrix makes to the arm's own
     * transform, about the arm's pivot, is applied to the item too. An arm without one leaves it.
     */
    private static void followArm(class_4587 pose, class_630 armPart, boolean left) {
        // An arm that is not a TransformablePart, or has no explicit transform, leaves the item
        // where it is.
        if (!(armPart instanceof TransformablePart transformable) || transformable.punchy$getExplicitTransform() == null) {
            return;
        }
        Matrix4f explicit = new Matrix4f(transformable.punchy$getExplicitTransform());
        // The explicit transform's translation is in pixels, so it is divided by 16 into blocks,
        // e.g. 8 pixels gives 0.5.
        explicit.setTranslation(explicit.getTranslation(new Vector3f()).div(16.0F));
        // Rebuilds the part's own transform from its fields in the same units: translate, rotate Z
        // then Y then X, then scale.
        Matrix4f own = new Matrix4f()
            .translate(armPart.field_3657 / 16.0F, armPart.field_3656 / 16.0F, armPart.field_3655 / 16.0F)
            .rotateZ(armPart.field_3674).rotateY(armPart.field_3675).rotateX(armPart.field_3654)
            .scale(armPart.field_37938, armPart.field_37939, armPart.field_37940);
        Vector3f base = new Vector3f(left ? -ARM_FROM_ITEM.x : ARM_FROM_ITEM.x, ARM_FROM_ITEM.y, ARM_FROM_ITEM.z);
        pose.method_46416(base.x, base.y, base.z);
        // explicit × own⁻¹ is what the animation adds over the part's own pose. Applied between
        // the moves to base and back, it acts about the arm's place rather than the item's origin;
        // for the left arm base is (-0.08, -0.08, 0).
        pose.method_34425(explicit.mul(own.invert()));
        pose.method_46416(-base.x, -base.y, -base.z);
    }

    /**
     * First-person hand render, after the arms are posed: lays the arm's tuned poses on its part,
     * the global one and then its held stack's kind or item pose, each weighed by the pose
     * handler's factor (0 = none). While a clip hides an empty off hand, that arm is not drawn.
     */
    public static void poseArm(class_746 player, class_1306 arm, class_630 part, float partialTick) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // Visibility is set before the mod-off return, so it applies even with the mod disabled;
        // the main arm is always shown.
        part.field_3665 = arm == player.method_6068() || !handler.isOffhandHiddenIfEmptyActive(partialTick);
        if (!PunchyConfig.isModEnabled() && !HandEditorScreen.editorShown()) {
            return;
        }
        boolean left = arm == class_1306.field_6182;
        // Uses the same resolved stack as the held-item draw, so the arm's pose matches the item
        // shown.
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, player.method_61420(arm));
        // The global pose and the kind or item pose are added one on top of the other, not chosen
        // between.
        moveArm(part, ArmToolTuning.getGlobal(left), handler.getGlobalArmTuningFactor(partialTick, arm));
        moveArm(part, ArmToolTuning.resolveProfile(stack, ToolKindResolver.resolveArmKind(stack,
                PlayerArmModelLayer.ToolKind.EMPTY_HAND), left), handler.getArmTuningFactor(partialTick, arm));
    }

    /** Lays an arm pose (offset in blocks, rotation, scale), weighed by {@code factor}, on the part. */
    private static void moveArm(class_630 part, ArmToolTuning.Profile profile, float factor) {
        if (profile != null) {
            // Offsets in blocks become model pixels (×16), and the rotations scale with the
            // factor. The scale is blended linearly: 1.5 at factor 0.5 gives 1.25, and factor 0
            // gives 1.
            moveArm(part, profile.offX * 16.0F * factor, profile.offY * 16.0F * factor, profile.offZ * 16.0F * factor,
                    profile.radX * factor, profile.radY * factor, profile.radZ * factor, 1.0F + (profile.scale - 1.0F) * factor,
                    true);
        }
    }

    /**
     * Moves an arm part on top of its pose this frame: offset (pixels, in its parent's space), then
     * turned (radians, X, Y, Z) and scaled about its pivot. An explicit transform the animation set
     * is changed, else the part's own fields, which the model sets up again every frame; moved
     * {@code alone}, the fields too, so the held item, which follows only the explicit transform's
     * change to them (the clip), stays.
     */
    public static void moveArm(class_630 part, float x, float y, float z, float radX, float radY, float radZ, float scale,
                               boolean alone) {
        if (part instanceof TransformablePart transformable && transformable.punchy$getExplicitTransform() != null) {
            // The translation is pre-multiplied (in the parent's space), while the rotation and
            // scale are post-multiplied (about the part's pivot).
            Matrix4f moved = new Matrix4f().translation(x, y, z).mul(transformable.punchy$getExplicitTransform())
                    .rotateXYZ(radX, radY, radZ).scale(scale);
            // The blended grip transform is read before the explicit transform is replaced and
            // written back after, so it keeps its value whatever the setter does.
            Matrix4f grip = transformable.punchy$getBlendedGripTransform();
            transformable.punchy$setExplicitTransform(moved);
            transformable.punchy$setBlendedGripTransform(grip);
            // Returning here leaves the fields as they were, so the change shows in explicit ×
            // own⁻¹, which followArm applies to the held item.
            if (!alone) {
                return;
            }
        }
        // Offsets and rotations add to the fields, while scale multiplies, e.g. 1.2 on a scale of
        // 1.0 gives 1.2.
        part.field_3657 += x;
        part.field_3656 += y;
        part.field_3655 += z;
        part.field_3654 += radX;
        part.field_3675 += radY;
        part.field_3674 += radZ;
        part.field_37938 *= scale;
        part.field_37939 *= scale;
        part.field_37940 *= scale;
    }

    /**
     * Poses a held stack by its profile (its item's, else its kind's, else the global one; a map
     * with none of its own takes the map pose), weighed by {@code factor} (0 = untuned): offset,
     * then the rotation (X, Y, Z) and scale about the pivot. Returns the pivot.
     */
    private static Vector3f applyItemTuning(class_4587 pose, class_1799 stack, boolean left, float factor) {
        ToolKind kind = ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT);
        ToolTuning.Profile profile = ToolTuning.resolveProfile(stack, kind, left);
        // The identity test shows that resolveProfile fell back to the global instance itself,
        // meaning the stack has no item or kind profile of its own.
        if (kind == ToolKind.MAP && profile == ToolTuning.getGlobal(left)) {
            profile = MapPose.fallback(left);
        }
        // Example: scale 2 at factor 0.5 gives 1.5, and factor 0 gives 1 (untuned).
        float scale = 1.0F + (profile.scale - 1.0F) * factor;
        // The pivot is added here and subtracted after the rotation and scale, so both happen
        // about the pivot while the offset stays a plain move.
        pose.method_46416(profile.offX * factor + profile.pivotX, profile.offY * factor + profile.pivotY,
                profile.offZ * factor + profile.pivotZ);
        pose.method_22907(new Quaternionf().rotationXYZ(profile.radX * factor, profile.radY * factor, profile.radZ * factor));
        pose.method_22905(scale, scale, scale);
        pose.method_46416(-profile.pivotX, -profile.pivotY, -profile.pivotZ);
        return new Vector3f(profile.pivotX, profile.pivotY, profile.pivotZ);
    }
}
