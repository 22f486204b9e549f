/*
 * Keeps track, for each arm, of which model-parts animation entry a held Bedrock item is playing
 * and how far its clip has run, and samples that clip for bones. Once per client tick, tick asks
 * resolveEntry for the arm's current entry. The same entry object as last tick only advances the
 * time, a different one resolves its clip and starts at 0, and none clears the arm. bonePose reads
 * the playback that tick writes, blending between its last two times. ACTIVE_ENTRIES and PLAYBACK
 * are static and are filled and cleared together, so an arm has either both or neither.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Matrix4f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.state.CustomAnimationResolver;
import punchy.config.PunchyTuningConfig;

/**
 * Animations that resource-pack (Bedrock) held items play on the arm holding them, kept per arm.
 * While the player uses a held item whose definition (its {@code using} state model when it has
 * one) gives a consume entry ({@code use_eat}, {@code use_drink}) or a use entry, that entry's clip
 * plays on the model's bones from its start; it ends when the use does.
 */
public final class BedrockItemAnimationManager {
    /**
     * Seconds per client tick at 20 ticks per second.
     */
    private static final float TICK_SECONDS = 0.05f;
    /**
     * Types are compared after normalizing, so "use_eat" and "Use-Eat" both match "useeat".
     */
    private static final List<String> CONSUME_TYPES = List.of("useeat", "usedrink");
    private static final List<String> USE_TYPES = List.of("useitem", "usebow", "usecrossbow", "spearcharge", "useshield");

    /** The animation entry each arm's Bedrock held item is playing. */
    private static final Map<class_1306, PunchyTuningConfig.CustomAnimationEntry> ACTIVE_ENTRIES = new EnumMap<>(class_1306.class);
    private static final Map<class_1306, Playback> PLAYBACK = new EnumMap<>(class_1306.class);

    /** The entry's clip and its time (seconds, not wrapped) at the last two ticks. */
    private record Playback(AnimationClip clip, float prevTime, float time) {
    }

    private BedrockItemAnimationManager() {
    }

    /** An arm playing its Bedrock held item's animation keeps it instead of swimming. */
    public static boolean isSwimSuppressed(class_1306 arm) {
        return arm != null && ACTIVE_ENTRIES.containsKey(arm);
    }

    /** The entry the arm's held item is playing, or null. */
    public static PunchyTuningConfig.CustomAnimationEntry getActiveEntry(class_1306 arm) {
        return arm == null ? null : ACTIVE_ENTRIES.get(arm);
    }

    /** The model-parts animation entries of the stack's Bedrock item definition, or null. */
    public static List<PunchyTuningConfig.CustomAnimationEntry> definitionEntries(class_1799 stack) {
        BedrockItemDefinition definition = BedrockItemSystem.get().resolveDefinition(stack);
        return definition == null ? null : definition.getModelPartsAnimation();
    }

    /** Client tick: each arm starts, keeps or ends its item's entry, and its clip advances. */
    public static void tick(class_310 client) {
        // The inverse of ANIMATION_SPEED: a setting of 2 gives 0.5. The floor of 0.01 avoids
        // dividing by zero and caps the factor at 100.
        float speed = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        for (class_1306 arm : class_1306.values()) {
            PunchyTuningConfig.CustomAnimationEntry entry = client.field_1724 == null ? null : resolveEntry(client, client.field_1724, arm);
            Playback playback = PLAYBACK.get(arm);
            // Compared by identity, so only the very same entry object continues its clip;
            // anything else restarts it below.
            if (entry != null && entry == ACTIVE_ENTRIES.get(arm) && playback != null) {
                // With speed 1 and a clip multiplier of 1.5, each tick adds 0.075 seconds.
                float step = TICK_SECONDS * speed * PunchyAnimationManager.clipSpeedMultiplier(playback.clip());
                // Time is never wrapped here; bonePose wraps it or holds the last frame.
                PLAYBACK.put(arm, new Playback(playback.clip(), playback.time(), playback.time() + step));
                continue;
            }
            // An entry whose clip cannot be resolved clears the arm, just as having no entry does.
            AnimationClip clip = entry == null ? null : PunchyAnimationManager.resolveCustomClip(CustomAnimationResolver.resolveSingleName(entry));
            if (clip == null) {
                ACTIVE_ENTRIES.remove(arm);
                PLAYBACK.remove(arm);
            } else {
                ACTIVE_ENTRIES.put(arm, entry);
                // Both times start at 0, so the first frame shows the clip's start.
                PLAYBACK.put(arm, new Playback(clip, 0.0f, 0.0f));
            }
        }
    }

    /**
     * The entry for the arm's stack while the player uses it: the first consume entry of its
     * definition when it has one, else its first use entry; null when not in use or without one.
     */
    private static PunchyTuningConfig.CustomAnimationEntry resolveEntry(class_310 client, class_746 player, class_1306 arm) {
        class_1799 stack = player.method_61420(arm);
        class_1268 hand = PunchyAnimationManager.getHandForArm(client, arm);
        // Only while using an item, with the used hand being this arm's hand and the stack in use
        // matching this arm's stack.
        if (!player.method_6115() || player.method_6058() != hand || !class_1799.method_31577(player.method_6030(), stack)) {
            return null;
        }
        BedrockItemSystem system = BedrockItemSystem.get();
        BedrockItemDefinition definition = system.resolveDefinition(stack);
        // A consume animation takes priority: when there is one, only consume types are looked
        // for.
        boolean consume = system.hasConsumeModelPartsAnimation(stack);
        if (definition == null || !consume && !system.hasUseModelPartsAnimation(stack)) {
            return null;
        }
        // The "using" state variant replaces the definition before its entries are read.
        if (system.hasUseStateModel(stack)) {
            definition = definition.resolveStateVariant("using");
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = definition.getModelPartsAnimation();
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries == null ? List.<PunchyTuningConfig.CustomAnimationEntry>of() : entries) {
            // A null entry or type becomes "", which matches no type.
            String type = entry == null || entry.type == null ? "" : entry.type.trim().toLowerCase(Locale.ROOT).replaceAll("[_\\- ]", "");
            // The first matching entry in definition order wins.
            if ((consume ? CONSUME_TYPES : USE_TYPES).contains(type)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The bone's pose from the arm's clip {@code partialTicks} after the last tick, as a matrix in
     * model pixels to apply at the bone's pivot; null when no clip moves it. A looping clip wraps,
     * another holds its last frame.
     */
    static Matrix4f bonePose(class_1306 arm, String bone, float partialTicks) {
        Playback playback = PLAYBACK.get(arm);
        if (playback == null) {
            return null;
        }
        // Blends the last two times, for example prev 0.10, time 0.15 and partialTicks 0.4 give
        // 0.12.
        float time = playback.prevTime() + (playback.time() - playback.prevTime()) * partialTicks;
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // A looping clip is sampled with the free-running time; any other clip uses the clamped
        // sampler, which holds its last frame.
        PoseHandler.ExternalPose pose = playback.clip().isLoop()
                ? handler.sampleClipPose(playback.clip(), bone, time)
                : handler.sampleClipPoseClamped(playback.clip(), bone, time);
        if (pose == null) {
            return null;
        }
        // Legacy poses bring their own transform; all others are translated, then rotated Z, Y, X
        // as in the axolotl feedback pose, then scaled.
        return pose.isLegacy() ? pose.legacyTransform() : BedrockAxolPhysicsStateMachine.Motion.matrix(pose.position(), pose.rotationDegrees())
                .scale(pose.scale());
    }
}
