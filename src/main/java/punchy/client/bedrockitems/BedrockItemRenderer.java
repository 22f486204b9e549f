/*
 * Draws a held item from a loaded Bedrock definition in three passes. First, Frame resolves every
 * bone's matrix once, parents first, applying the arm's item animation, the bucket feedback pose
 * and the slime spring. Next, the bone frames are handed to the particle system. Last, each bone
 * with cubes is submitted through GlowRender. The only state kept between frames is SLIME, per arm
 * and bone name; the slime step reads and writes it, and render prunes it to the bones posed this
 * frame. When fishingCast is set, the cubes' corners are also collected in model space and turned
 * into a line tip for FishingLineAttachment.
 */
package punchy.client.bedrockitems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.glow.GlowRender;
import punchy.client.model.ItemModelDefinition;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.render.CustomItemModelRenderer;
import punchy.client.render.FishingLineAttachment;
import punchy.client.render.FishingLineProjection;
import punchy.client.render.ToolTuning;

/**
 * Draws a held item from its Bedrock definition: the definition's display transform for the arm,
 * then each bone of its geometry (pivot, rest rotation, the pose of the arm's item animation, the
 * bucket creature's feedback pose, the slime wobble) with its cubes, submitted as custom geometry
 * with the definition's texture, one submit per bone. Model units are pixels; the model's origin
 * (the bottom centre of a Bedrock geometry) sits half a block below the hand's item centre.
 */
public final class BedrockItemRenderer {

    /** A slime bone not drawn for longer than this (ticks), or for a new player, starts again at rest. */
    private static final float STALE_TICKS = 2.0f;
    /** Per arm, the slime bones' state by bone name. */
    private static final Map<class_1306, Map<String, SlimeBone>> SLIME = new EnumMap<>(class_1306.class);

    /**
     * A slime bone's pivot as a mass on a spring, in hand space: where it is, its velocity, and
     * the time (ticks) it was last stepped.
     */
    private static final class SlimeBone {
        /**
         * In hand space, the space toHand maps into; each frame the arm's physics delta carries it
         * along before the spring steps.
         */
        private final Vector3f position;
        private final Vector3f velocity = new Vector3f();
        /**
         * The frame clock (ticks plus partial ticks) at the last step; a clock that goes back or
         * jumps past STALE_TICKS resets the bone.
         */
        private float clock;

        private SlimeBone(Vector3f position, float clock) {
            this.position = position;
            this.clock = clock;
        }
    }

    private BedrockItemRenderer() {
    }

    /** Draws the stack from the definition; false (nothing drawn) when its geometry did not load. */
    public static boolean render(BedrockItemDefinition definition, class_1799 stack, class_746 player, class_1306 arm,
                                 class_4587 poseStack, class_11659 collector, int light, float partialTicks,
                                 boolean applyDisplay, boolean fishingCast) {
        SimpleBedrockGeo geometry = definition.getGeometry();
        if (geometry == null) {
            // Returned before anything is pushed on the pose stack or any slime state is touched.
            return false;
        }
        Matrix4f toHand = new Matrix4f();
        ItemModelDefinition.DisplayTransform display = definition.getDisplay(arm);
        if (applyDisplay && display != null) {
            // Display translation is in pixels, hence the division by 16; rotation is in degrees
            // about X, Y then Z, and scale comes last, so it scales the model about the hand
            // point.
            toHand.translate(new Vector3f(display.translation()).div(16.0f))
                    .rotate(new Quaternionf().rotationXYZ((float) Math.toRadians(display.rotation().x),
                            (float) Math.toRadians(display.rotation().y), (float) Math.toRadians(display.rotation().z)))
                    .scale(display.scale());
        }
        // Maps model pixels to blocks and puts the model origin half a block down: a point 16
        // pixels up the model, (0, 16, 0), lands at (0, 0.5, 0), half a block above the hand
        // centre.
        toHand.translate(0.0f, -0.5f, 0.0f).scale(1.0f / 16.0f);
        Map<String, BedrockItemDefinition.BonePhysicsSpec> physics = new LinkedHashMap<>(definition.getBonePhysics());
        // Per-stack bone physics from ToolTuning replace the definition's spec for the same bone
        // whole, not field by field; bones named only there are added.
        physics.putAll(BedrockItemDefinition.parseBonePhysics(ToolTuning.getSpecificBonePhysics(stack)));
        Map<String, Matrix4f> pose = new HashMap<>();
        // The clock is player.field_6012 plus partialTicks, so slime steps follow game ticks; a
        // clock lower than the stored one, as a new player gives, resets the bone.
        Frame frame = new Frame(geometry, physics, toHand, stack, arm, partialTicks, player.field_6012 + partialTicks, pose);
        // Posing every bone before any drawing fills pose for all bones, including cubeless ones
        // that only parent others.
        geometry.getBones().keySet().forEach(frame::bone);
        // Drops slime state for bones not stepped this frame, for example after a switch to a
        // definition without them, so they start at rest if they come back.
        SLIME.computeIfAbsent(arm, a -> new HashMap<>()).keySet().retainAll(frame.slimeBones);

        class_1921 type = class_12249.method_76002(definition.getTexture());
        int textureWidth = geometry.getTextureWidth();
        int textureHeight = geometry.getTextureHeight();
        // Filled only when fishingCast is set, with two int[12] quads per cube.
        List<int[]> corners = new ArrayList<>();
        poseStack.method_22903();
        // One push around the whole draw: toHand stays on the stack under the bone pushes below
        // and for the fishing tip capture, and is popped at the end.
        poseStack.method_34425(toHand);
        // The definition's particles are emitted from the bones, each at its pivot, and live in the
        // model's pixels.
        Matrix4f root = new Matrix4f(poseStack.method_23760().method_23761());
        // Each value is a bone's pivot frame: root, then its posed matrix, then back to the pivot,
        // since pose matrices end translated by minus the pivot.
        Map<String, Matrix4f> bones = new LinkedHashMap<>();
        geometry.getBones().values().forEach(bone -> bones.put(bone.name(),
                new Matrix4f(root).mul(pose.get(bone.name())).translate(bone.pivot())));
        ModelPartsParticleSystem.setRenderRoot(arm, root);
        class_310 client = class_310.method_1551();
        ModelPartsParticleSystem.emitPendingForRenderBones(client, arm, bones);
        ModelPartsParticleSystem.emitDefinitionForRenderBones(client, arm, bones, definition.getParticleEffects());
        for (SimpleBedrockGeo.Bone bone : geometry.getBones().values()) {
            // Cubeless bones are skipped only here; they were posed and handed to the particle
            // system above.
            if (bone.cubes().isEmpty()) {
                continue;
            }
            poseStack.method_22903();
            poseStack.method_34425(pose.get(bone.name()));
            GlowRender.submitPart(collector, poseStack, stack, definition.getTexture(), type, (entry, consumer) -> {
                for (SimpleBedrockGeo.Cube cube : bone.cubes()) {
                    // Each cube is drawn through its own rotation about its pivot, on top of the
                    // bone's matrix in the submitted entry.
                    CustomItemModelRenderer.emitBox(new Matrix4f(entry.method_23761()).mul(cubeMatrix(cube)), consumer,
                            cube.from(), cube.to(), cube.faces(), textureWidth, textureHeight, light);
                }
            });
            if (fishingCast) {
                // Corners use pose without root or toHand, so the tip is in model pixels; the
                // matrix captured below carries the rest.
                bone.cubes().forEach(cube -> addCorners(corners, new Matrix4f(pose.get(bone.name())).mul(cubeMatrix(cube)), cube));
            }
            poseStack.method_22909();
        }
        if (fishingCast) {
            Vector3f tip = FishingLineProjection.modelTip(corners);
            // The stack here holds toHand on top of the caller's matrix, since every bone push has
            // been popped.
            FishingLineAttachment.captureModelTip(player, arm, new Matrix4f(poseStack.method_23760().method_23761()), tip);
        }
        poseStack.method_22909();
        return true;
    }

    /** A cube's own turn about its pivot. */
    private static Matrix4f cubeMatrix(SimpleBedrockGeo.Cube cube) {
        // Translate to the pivot, rotate, translate back: a cube with pivot (0, 8, 0) turned 90
        // degrees about Z keeps that point fixed and swings the rest around it.
        return rotation(new Matrix4f().translate(cube.pivot()), cube.rotation()).translate(new Vector3f(cube.pivot()).negate());
    }

    /** {@code matrix} turned by Euler angles in degrees, Z then Y then X. */
    private static Matrix4f rotation(Matrix4f matrix, Vector3f degrees) {
        return matrix.rotateZYX((float) Math.toRadians(degrees.z), (float) Math.toRadians(degrees.y), (float) Math.toRadians(degrees.x));
    }

    /** The eight corners of a cube through {@code matrix}, added as two quads of raw float bits. */
    private static void addCorners(List<int[]> quads, Matrix4f matrix, SimpleBedrockGeo.Cube cube) {
        for (int quad = 0; quad < 2; quad++) {
            int[] bits = new int[12];
            for (int i = 0; i < 4; i++) {
                // Bit 0 of i picks from or to for x and bit 1 does the same for y, while quad
                // picks the z face: quad 0 holds the four corners at from.z and quad 1 those at
                // to.z.
                Vector3f corner = matrix.transformPosition(new Vector3f((i & 1) == 0 ? cube.from().x : cube.to().x,
                        (i & 2) == 0 ? cube.from().y : cube.to().y, quad == 0 ? cube.from().z : cube.to().z));
                // Three ints per corner in x, y, z order, four corners per array.
                bits[i * 3] = Float.floatToRawIntBits(corner.x);
                bits[i * 3 + 1] = Float.floatToRawIntBits(corner.y);
                bits[i * 3 + 2] = Float.floatToRawIntBits(corner.z);
            }
            quads.add(bits);
        }
    }

    /** One draw's bone matrices, each worked out once, parents first. */
    private record Frame(SimpleBedrockGeo geometry, Map<String, BedrockItemDefinition.BonePhysicsSpec> physics, Matrix4f toHand,
                         class_1799 stack, class_1306 arm, float partialTicks, float clock, Map<String, Matrix4f> pose,
                         List<String> slimeBones) {

        Frame(SimpleBedrockGeo geometry, Map<String, BedrockItemDefinition.BonePhysicsSpec> physics, Matrix4f toHand,
              class_1799 stack, class_1306 arm, float partialTicks, float clock, Map<String, Matrix4f> pose) {
            // slimeBones starts empty and collects every bone that ran the slime step, for
            // render's pruning of SLIME.
            this(geometry, physics, toHand, stack, arm, partialTicks, clock, pose, new ArrayList<>());
        }

        /**
         * The bone's matrix in model pixels: its parent's, then at its pivot the rest rotation, the
         * animation, the feedback pose and the slime offset.
         */
        Matrix4f bone(String name) {
            Matrix4f known = this.pose.get(name);
            SimpleBedrockGeo.Bone bone = this.geometry.getBones().get(name);
            // A cached matrix is returned as is; an unknown name, such as a parent that is
            // missing, gives identity and so places the child under the model root.
            if (known != null || bone == null) {
                return known == null ? new Matrix4f() : known;
            }
            // Identity is stored before the parent is resolved, so a chain of parents that loops
            // back here ends at this placeholder instead of recursing forever.
            this.pose.put(name, new Matrix4f());
            // Copied, so the parent's cached matrix is not changed by the steps below.
            Matrix4f matrix = new Matrix4f(bone.parent() == null ? new Matrix4f() : bone(bone.parent())).translate(bone.pivot());
            rotation(matrix, bone.rotation());
            // Animation, feedback and slime are all applied at the pivot, before the closing
            // minus-pivot translation, so they turn, scale and move the bone about its pivot.
            Matrix4f animated = BedrockItemAnimationManager.bonePose(this.arm, name, this.partialTicks);
            if (animated != null) {
                matrix.mul(animated);
            }
            BedrockItemDefinition.BonePhysicsSpec spec = this.physics.get(name);
            if (spec != null && spec.feedback()) {
                Matrix4f feedback = feedback();
                if (feedback != null) {
                    matrix.mul(feedback);
                }
            }
            if (spec != null && spec.enableSlimePhysics()) {
                // The slime step gets the matrix at the pivot after animation and feedback, so the
                // spring follows where the rigid bone would be.
                matrix.translate(slime(name, spec, matrix));
            }
            matrix.translate(new Vector3f(bone.pivot()).negate());
            this.pose.put(name, matrix);
            return matrix;
        }

        /** The bucket creature's pose for this arm, for an axolotl or a pufferfish bucket. */
        private Matrix4f feedback() {
            String item = class_7923.field_41178.method_10221(this.stack.method_7909()).method_12832();
            BedrockItemSystem system = BedrockItemSystem.get();
            if (item.equals("axolotl_bucket")) {
                BedrockAxolPhysicsStateMachine.FeedbackPose pose = system.getAxolPhysicsPose(this.arm, this.partialTicks);
                return pose == null ? null : pose.matrix();
            }
            if (item.equals("pufferfish_bucket")) {
                BedrockPufferPhysicsStateMachine.FeedbackPose pose = system.getPufferPhysicsPose(this.arm, this.partialTicks);
                return pose == null ? null : pose.matrix();
            }
            // Any other item gets no feedback, so a feedback flag on its bones has no effect.
            return null;
        }

        /**
         * Steps the slime bone's spring to now and gives its offset from the rigid pivot, in the
         * bone's own pixels. The hand's motion since the last frame (the arm renderer's physics
         * delta) carries the mass along in hand space, so a moving hand or parent leaves it behind.
         */
        private Vector3f slime(String name, BedrockItemDefinition.BonePhysicsSpec spec, Matrix4f atPivot) {
            this.slimeBones.add(name);
            // The bone's pivot in hand space: this matrix's origin is the pivot, so transforming
            // the zero vector gives it.
            Matrix4f pivotToHand = new Matrix4f(this.toHand).mul(atPivot);
            Vector3f rigid = pivotToHand.transformPosition(new Vector3f());
            Map<String, SlimeBone> bones = SLIME.computeIfAbsent(this.arm, a -> new HashMap<>());
            SlimeBone state = bones.get(name);
            // The reset cases are first sight, a clock earlier than the stored one, and a gap
            // longer than STALE_TICKS. In each, the mass starts at the rigid pivot and this
            // frame's offset is zero.
            if (state == null || this.clock < state.clock || this.clock - state.clock > STALE_TICKS) {
                bones.put(name, new SlimeBone(rigid, this.clock));
                return new Vector3f();
            }
            Matrix4f delta = BedrockItemSystem.getCurrentPhysicsDelta(this.arm);
            if (delta != null) {
                // Moves the stored mass with the hand's motion since the last frame, so it stays
                // behind while rigid moves away, which is what makes it lag.
                delta.transformPosition(state.position);
                delta.transformDirection(state.velocity);
            }
            // Clamped to one tick so a long frame cannot overshoot the spring; equal clocks give
            // zero and skip the step.
            float elapsed = Math.min(1.0f, Math.max(0.0f, this.clock - state.clock));
            state.clock = this.clock;
            if (elapsed > 0.0f) {
                // Spring minus damping, then velocity before position. With stiffness 0.2, damping
                // 0.25, a mass 4 pixels behind at rest and one elapsed tick, pull is 0.8, velocity
                // becomes 0.8 and the lag drops to 3.2.
                Vector3f pull = new Vector3f(rigid).sub(state.position).mul(spec.stiffness()).sub(new Vector3f(state.velocity).mul(spec.damping()));
                state.velocity.add(pull.mul(elapsed));
                state.position.add(new Vector3f(state.velocity).mul(elapsed));
            }
            // The inverse turns the lag back into the bone's own axes; transformDirection skips
            // translation, so only the difference is mapped. invert changes pivotToHand in place,
            // which is not needed afterwards.
            return pivotToHand.invert().transformDirection(new Vector3f(state.position).sub(rigid));
        }
    }
}
