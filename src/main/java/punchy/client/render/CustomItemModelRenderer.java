/*
 * tryRender resolves the stack's model, applies the arm's display transform, switches to
 * model-pixel units, then draws each element after applying every bone on its path with applyBone.
 * Each element's faces are grouped by texture and drawn by emitBox, with per-element light from
 * withBlockLight. For a rod, each element's faces are also collected as quads relative to the
 * model root, and the tip found from them anchors the fishing line. heldItemLight and
 * withBlockLight raise packed light by the models' emission.
 */
package punchy.client.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.glow.GlowRender;
import punchy.client.model.ItemModelDefinition;
import punchy.client.modelparts.AnimationStateMachine;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.config.PunchyConfig;

/**
 * Draws a held item from the resource-pack model its item is mapped to: the model's display
 * transform for the arm, then each element through its bones (pivot, rest rotation, and the arm
 * clip's pose for models animated by the arms), submitted as custom geometry, one submit per
 * element and texture. An element that emits light is drawn at least that bright. A fishing rod
 * drawn from a model anchors the fishing line at the model's tip.
 */
public final class CustomItemModelRenderer {

    private CustomItemModelRenderer() {
    }

    /** Draws the stack from its model; false (nothing drawn) when its item maps to no loaded model. */
    public static boolean tryRender(class_1799 stack, class_746 player, class_1306 arm, class_4587 poseStack,
                                    class_11659 collector, int light, float partialTicks, boolean transformApplied) {
        ModelPartsSystem system = ModelPartsSystem.get();
        class_2960 modelId = system.resolveItemModelId(stack, player);
        ItemModelDefinition model = modelId == null ? null : system.getItemModel(modelId);
        // Returns before any push, so the pose stack stays balanced when nothing is drawn.
        if (model == null) {
            return false;
        }
        // Popped once at the end; each element pushes and pops its own level inside the loop.
        poseStack.method_22903();
        ItemModelDefinition.DisplayTransform display = model.getDisplayTransform(arm);
        // Skipped when the caller already applied the transform. Translation is in pixels, so
        // (8,0,0) moves half a block; rotation uses rotationXYZ, unlike the bones' rotationZYX.
        if (!transformApplied && display != null) {
            poseStack.method_46416(display.translation().x / 16.0f, display.translation().y / 16.0f, display.translation().z / 16.0f);
            poseStack.method_22907(new Quaternionf().rotationXYZ((float) Math.toRadians(display.rotation().x),
                    (float) Math.toRadians(display.rotation().y), (float) Math.toRadians(display.rotation().z)));
            poseStack.method_22905(display.scale().x, display.scale().y, display.scale().z);
        }
        // The model's 16-pixel block is centred on the hand; from here on units are model pixels.
        poseStack.method_46416(-0.5f, -0.5f, -0.5f);
        // The particles of its particle_effects are emitted from and live in this block, 0..1.
        Matrix4f item = new Matrix4f(poseStack.method_23760().method_23761());
        ModelPartsParticleSystem.setRenderRoot(arm, item);
        ModelPartsParticleSystem.emitDefinitionForItemRender(class_310.method_1551(), arm, item, model.getParticleEffects());
        // From here one unit is one pixel, so a 16-pixel element spans one block.
        poseStack.method_22905(1.0f / 16.0f, 1.0f / 16.0f, 1.0f / 16.0f);
        boolean rod = stack.method_31574(class_1802.field_8378);
        // The model-pixel space before any bone, used to express rod quads independent of the
        // hand's placement.
        Matrix4f root = new Matrix4f(poseStack.method_23760().method_23761());
        List<int[]> quads = new ArrayList<>();
        for (ItemModelDefinition.Element element : model.getElements()) {
            poseStack.method_22903();
            // Every bone on the element's path is applied; only the bone named like the element
            // stays at its pivot, since the element's bounds are measured from there.
            for (String bone : model.getPath(element.name())) {
                applyBone(poseStack, model.getBones().get(bone), arm, partialTicks, !bone.equals(element.name()));
            }
            if (rod) {
                // Inverting root and multiplying by the element's matrix leaves only the bone
                // transforms, so the quads are in model-pixel space.
                addQuads(quads, new Matrix4f(root).invert().mul(poseStack.method_23760().method_23761()), element);
            }
            // An emitting element raises its own block light; the light passed in is kept
            // otherwise.
            int elementLight = withBlockLight(light, element.lightEmission());
            // Faces are grouped by resolved texture so each texture is submitted once with its own
            // render type; faces whose texture resolves to null are dropped, and insertion order
            // is kept.
            Map<class_2960, Map<class_2350, ItemModelDefinition.Face>> byTexture = new LinkedHashMap<>();
            element.faces().forEach((direction, face) -> {
                class_2960 texture = model.resolveTexture(face.texture());
                if (texture != null) {
                    byTexture.computeIfAbsent(texture, t -> new LinkedHashMap<>()).put(direction, face);
                }
            });
            byTexture.forEach((texture, faces) -> GlowRender.submitPart(collector, poseStack, stack, texture,
                    class_12249.method_76002(texture), (pose, consumer) -> emitBox(pose.method_23761(), consumer,
                            element.localFrom(), element.localTo(), faces, model.getTexWidth(), model.getTexHeight(), elementLight)));
            // Undoes this element's bones so the next element starts from the model root.
            poseStack.method_22909();
        }
        if (rod) {
            // The line starts at the tip of the model as drawn.
            FishingLineAttachment.captureModelTip(player, arm, root, FishingLineProjection.modelTip(quads));
        }
        poseStack.method_22909();
        return true;
    }

    /** Adds the element's faces as quads of 12 ints, the raw float bits of x, y, z of 4 corners in the model's space. */
    private static void addQuads(List<int[]> quads, Matrix4f inRoot, ItemModelDefinition.Element element) {
        for (class_2350 direction : element.faces().keySet()) {
            float[] corners = corners(direction, element.localFrom(), element.localTo());
            // Four corners of three coordinates each make 12 ints.
            int[] quad = new int[12];
            for (int i = 0; i < 12; i += 3) {
                Vector3f at = inRoot.transformPosition(corners[i], corners[i + 1], corners[i + 2], new Vector3f());
                // Raw bits keep each float exactly and can be turned back with
                // Float.intBitsToFloat.
                quad[i] = Float.floatToRawIntBits(at.x);
                quad[i + 1] = Float.floatToRawIntBits(at.y);
                quad[i + 2] = Float.floatToRawIntBits(at.z);
            }
            quads.add(quad);
        }
    }

    /**
     * Moves to the bone's pivot and turns by its rest rotation (X, then Y, then Z) and its animated
     * pose; a group bone moves back off its pivot, an element's own bone stays there, since the
     * element's bounds are relative to it.
     */
    private static void applyBone(class_4587 poseStack, ItemModelDefinition.BoneDef bone, class_1306 arm,
                                  float partialTicks, boolean back) {
        if (bone == null) {
            return;
        }
        Vector3f pivot = bone.pivot();
        Vector3f rotation = bone.rotationDegrees();
        // Translating to the pivot, rotating, and posing there turns the bone about its pivot; for
        // a group bone the final back-translation completes the turn, e.g. pivot (8,2,8): +pivot,
        // rotate, -pivot.
        poseStack.method_46416(pivot.x, pivot.y, pivot.z);
        poseStack.method_22907(new Quaternionf().rotationZYX((float) Math.toRadians(rotation.z),
                (float) Math.toRadians(rotation.y), (float) Math.toRadians(rotation.x)));
        Matrix4f animated = AnimationStateMachine.bonePose(arm, bone.name(), partialTicks);
        if (animated != null) {
            // The blended pose from AnimationStateMachine is applied after the rest rotation,
            // still at the pivot.
            poseStack.method_34425(animated);
        }
        if (back) {
            poseStack.method_46416(-pivot.x, -pivot.y, -pivot.z);
        }
    }

    /**
     * The light the hands are drawn with: its block light raised to the most that the held items'
     * models give off into the world (as it is while the mod is off).
     */
    public static int heldItemLight(class_746 player, int light) {
        if (!PunchyConfig.isModEnabled()) {
            return light;
        }
        ModelPartsSystem system = ModelPartsSystem.get();
        // The brighter of the two held stacks' models wins; a stack without a model counts as 0.
        return withBlockLight(light, Math.max(system.getModelWorldEmission(player, player.method_6047()),
                system.getModelWorldEmission(player, player.method_6079())));
    }

    /** {@code light} with its block light raised to at least {@code level} (0..15). */
    public static int withBlockLight(int light, int level) {
        // Block light is read from the low 16 bits: 0x00F000A0 gives 10. Raising it to 12 gives
        // 0x00F000C0; a level of 8 returns the light unchanged.
        int block = (light & 0xFFFF) >> 4;
        return level <= block ? light : (light & 0xFFFF0000) | (level << 4);
    }

    /**
     * Emits the given faces of the box {@code from}..{@code to} as quads transformed by
     * {@code matrix}: corners in the order top-left, bottom-left, bottom-right, top-right as seen
     * from outside, taking the face's UV corners (in pixels of a texW×texH texture) turned by its
     * rotation.
     */
    public static void emitBox(Matrix4f matrix, class_4588 consumer, Vector3f from, Vector3f to,
                               Map<class_2350, ItemModelDefinition.Face> faces, int texW, int texH, int light) {
        faces.forEach((direction, face) -> {
            float[] corners = corners(direction, from, to);
            // UV corners listed in the same order as the box corners: (u0,v0), (u0,v1), (u1,v1),
            // (u1,v0).
            float[] uvs = {face.u0(), face.v0(), face.u0(), face.v1(), face.u1(), face.v1(), face.u1(), face.v0()};
            // Quarter turns, wrapped to 0..3: 270 gives 3, -90 gives 3, and 45 gives 0 because of
            // integer division.
            int turn = Math.floorMod(face.rotation() / 90, 4);
            // transformDirection ignores translation; normalizing undoes any scale in the matrix's
            // length.
            Vector3f normal = matrix.transformDirection(normalOf(direction), new Vector3f()).normalize();
            for (int i = 0; i < 4; i++) {
                // Corner i takes UV corner (i + turn) mod 4, so with one turn the top-left corner
                // gets (u0,v1).
                int uv = (i + turn) % 4;
                consumer.method_22918(matrix, corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2])
                        .method_39415(-1)
                        .method_22913(uvs[uv * 2] / texW, uvs[uv * 2 + 1] / texH)
                        .method_22922(class_4608.field_21444)
                        .method_60803(light)
                        .method_22914(normal.x, normal.y, normal.z);
            }
        });
    }

    /** The face's corners (x, y, z each) in the order top-left, bottom-left, bottom-right, top-right. */
    private static float[] corners(class_2350 direction, Vector3f from, Vector3f to) {
        float x0 = from.x;
        float y0 = from.y;
        float z0 = from.z;
        float x1 = to.x;
        float y1 = to.y;
        float z1 = to.z;
        // Viewed from outside the north face, looking toward +z, +x is on the left, so its
        // top-left corner starts at x1.
        return switch (direction) {
            case field_11043 -> new float[] {x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0};
            case field_11035 -> new float[] {x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1};
            case field_11039 -> new float[] {x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1};
            case field_11034 -> new float[] {x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0};
            case field_11036 -> new float[] {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0};
            case field_11033 -> new float[] {x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1};
        };
    }

    private static Vector3f normalOf(class_2350 direction) {
        // Unit normals point outward from each face, matching the faces' winding in corners.
        return switch (direction) {
            case field_11043 -> new Vector3f(0.0f, 0.0f, -1.0f);
            case field_11035 -> new Vector3f(0.0f, 0.0f, 1.0f);
            case field_11039 -> new Vector3f(-1.0f, 0.0f, 0.0f);
            case field_11034 -> new Vector3f(1.0f, 0.0f, 0.0f);
            case field_11036 -> new Vector3f(0.0f, 1.0f, 0.0f);
            case field_11033 -> new Vector3f(0.0f, -1.0f, 0.0f);
        };
    }
}
