/*
 * Each tick builds, for each arm, a fresh map of bone poses sampled from the shared pose handler,
 * then rotates it into CURRENT while the old CURRENT moves to PREVIOUS. bonePose reads both maps
 * during rendering and blends them by the frame's partial tick. An arm whose item has no
 * arm-animated model gets an empty map, so its bones get no pose until one is sampled again.
 */
package punchy.client.modelparts;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.model.ItemModelDefinition;

/**
 * Moves the bones of held models whose animation source is the arms: each tick, every bone of
 * such a model that the arms' current clip (else their idle clip) has a track for takes that
 * track's pose. The poses of the last two ticks are kept per arm, so a frame between them is
 * blended. Like the registries, the state is static: the one instance ModelPartsSystem owns
 * ticks it.
 */
public final class AnimationStateMachine {

    /** A bone's pose offset from its rest: position in model pixels, rotation, scale. */
    private record BonePose(Vector3f position, Quaternionf rotation, Vector3f scale) {
    }

    /**
     * Per arm, the poses from the tick before the last one; the blend's start.
     */
    private static final Map<class_1306, Map<String, BonePose>> PREVIOUS = new EnumMap<>(class_1306.class);
    /**
     * Per arm, the poses from the last tick; the blend's end.
     */
    private static final Map<class_1306, Map<String, BonePose>> CURRENT = new EnumMap<>(class_1306.class);

    void tick(class_310 minecraft) {
        class_746 player = minecraft.field_1724;
        for (class_1306 arm : class_1306.values()) {
            // A fresh map every tick, so a bone no longer sampled drops out right away instead of
            // holding its old pose.
            Map<String, BonePose> poses = new HashMap<>();
            if (player != null) {
                // The arm equal to method_6068's value takes method_6047's stack; the other arm
                // takes method_6079's.
                class_1799 stack = arm == player.method_6068() ? player.method_6047() : player.method_6079();
                ModelPartsSystem system = ModelPartsSystem.get();
                class_2960 modelId = system.resolveItemModelId(stack, player);
                ItemModelDefinition model = modelId == null ? null : system.getItemModel(modelId);
                if (model != null && model.isArmAnimationSource()) {
                    sample(model, poses);
                }
            }
            // The replaced map becomes PREVIOUS; on an arm's first tick there is none, so both
            // slots share one map and the blend starts without a jump.
            Map<String, BonePose> last = CURRENT.put(arm, poses);
            PREVIOUS.put(arm, last == null ? poses : last);
        }
    }

    private static void sample(ItemModelDefinition model, Map<String, BonePose> poses) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        float time = handler.getCurrentTime();
        // Without a current clip, the secondary clip is used with its own time.
        if (clip == null) {
            clip = handler.getSecondaryClip();
            time = handler.getSecondaryTime();
        }
        if (clip == null) {
            return;
        }
        // Only bones the model defines are sampled, and a bone the clip has no track for stays
        // absent, so the renderer leaves it at rest.
        for (String bone : model.getBones().keySet()) {
            PoseHandler.ExternalPose pose = handler.sampleClipPose(clip, bone, time);
            if (pose == null) {
                continue;
            }
            // A legacy matrix is used as given; otherwise one is built as translate, then
            // rotateZYX from degrees, then scale.
            Matrix4f matrix = pose.legacyTransform() != null ? pose.legacyTransform() : new Matrix4f()
                    .translate(pose.position())
                    .rotateZYX((float) Math.toRadians(pose.rotationDegrees().z), (float) Math.toRadians(pose.rotationDegrees().y),
                            (float) Math.toRadians(pose.rotationDegrees().x))
                    .scale(pose.scale());
            // Split into translation, rotation and scale so the two ticks can be blended part by
            // part in bonePose.
            poses.put(bone, new BonePose(matrix.getTranslation(new Vector3f()),
                    matrix.getUnnormalizedRotation(new Quaternionf()), matrix.getScale(new Vector3f())));
        }
    }

    /**
     * The bone's animated pose for a frame {@code partialTicks} after the last tick, as a matrix
     * in model pixels to apply at the bone's pivot; null when the arm's clip does not move it.
     */
    public static Matrix4f bonePose(class_1306 arm, String bone, float partialTicks) {
        BonePose current = CURRENT.getOrDefault(arm, Map.of()).get(bone);
        if (current == null) {
            return null;
        }
        // A bone missing from PREVIOUS blends from its current pose, so a bone that just started
        // moving appears at once in its new pose.
        BonePose previous = PREVIOUS.getOrDefault(arm, Map.of()).getOrDefault(bone, current);
        // Position and scale lerp, rotation slerps: partialTicks 0 gives the previous tick, 1 the
        // current, and x moving from 2 to 4 gives 2.5 at 0.25.
        return new Matrix4f()
                .translate(new Vector3f(previous.position()).lerp(current.position(), partialTicks))
                .rotate(new Quaternionf(previous.rotation()).slerp(current.rotation(), partialTicks))
                .scale(new Vector3f(previous.scale()).lerp(current.scale(), partialTicks));
    }
}
