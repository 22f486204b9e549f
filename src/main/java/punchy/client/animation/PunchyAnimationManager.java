/*
 * Runs the per-tick animation pass and answers clip lookups for the rest of the mod. tick applies
 * pending tuning, updates state and the idle clip, advances both pose handlers by one 0.05 s tick,
 * feeds the pulse and particle systems, and plays keyed sounds; render code then calls
 * applyArmPose. Lookups search a mix option, the default library and the global priority option,
 * in that order. Static fields keep the idle clip, source arm, sound cursor and Bedrock item
 * overrides between ticks, and onResourceReload or a tuning flush forces the idle to be picked
 * again.
 */
package punchy.client.animation;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_3414;
import net.minecraft.class_630;
import net.minecraft.class_746;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.glow.ArmClipPulses;
import punchy.client.menu.mc.HeldPreview;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.state.CustomAnimationResolver;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Owns the two pose handlers (the action layer and the swim layer) and the clip library, keeps
 * the hand bookkeeping, resolves clips by name, type and mix-pack option, and drives the held
 * item's idle clip.
 */
public final class PunchyAnimationManager {
    /** Seconds in one client tick. */
    private static final float TICK_SECONDS = 0.05f;
    /**
     * Effect name read by the isDualHandedActive overloads and hasAnyDualHandedEffect.
     */
    private static final String DUAL_HANDED = "dual_handed";

    /**
     * Only POSE_HANDLER's playback drives sounds, pulses, particles and the idle slot;
     * SWIM_HANDLER is built with the no-argument constructor.
     */
    public static final PoseHandler POSE_HANDLER = new PoseHandler(true);
    public static final PoseHandler SWIM_HANDLER = new PoseHandler();
    /** Duration scale of every clip: 1 plays at authored speed, 0.5 twice as fast. */
    public static float ANIMATION_SPEED = 1.0f;
    /** Whether clips may play their sounds; the menu preview turns it off while it samples. */
    public static boolean SOUND_ENABLED = true;
    /**
     * Looked up by exact name in the default library on each resource reload; null when the
     * library has no such clip.
     */
    public static AnimationClip SWIMING_CLIP;
    public static AnimationClip SWIMING_ABOVE_CLIP;
    public static AnimationClip FALLING_IN_WATER_CLIP;

    private static class_1306 sourceArm;
    private static AnimationClip idleClip;
    private static boolean tuningReloadPending;
    /**
     * Sound cursor: soundPlayback is the playback id last seen (-1 for none), soundTime is the
     * clip time up to which keys have played, and leadInSoundClip is a one-shot mark used up by
     * the next new playback.
     */
    private static AnimationClip leadInSoundClip;
    private static long soundPlayback = -1L;
    private static float soundTime;
    /** The held stacks whose Bedrock item definitions give animation entries, and those entries. */
    private static final Map<class_1799, List<PunchyTuningConfig.CustomAnimationEntry>> ITEM_OVERRIDES = new IdentityHashMap<>();

    /** A clip and where it came from: its mix-pack option (null for the default library). */
    public record ClipResolution(AnimationClip clip, String optionId, String note) {
    }

    private PunchyAnimationManager() {
    }

    /** End of a resource reload: the clips and tuning are read again from the packs. */
    public static void onResourceReload(class_3300 manager) {
        PunchyAnimationLoader.reload(manager);
        PunchyTuningConfig.reload(manager);
        SWIMING_CLIP = resolveCustomClip("swiming");
        SWIMING_ABOVE_CLIP = resolveCustomClip("swiming_above");
        FALLING_IN_WATER_CLIP = resolveCustomClip("falling_in_water");
        // Old clip objects are gone, so the idle is picked again on the next tick.
        idleClip = null;
    }

    /** End of a client tick: state first, then the idle slot, then both handlers advance. */
    public static void tick(class_310 client) {
        // Example: a config speed of 5.5 gives 1, and 11 gives 0.5, so clips play twice as fast.
        ANIMATION_SPEED = 5.5f / PunchyConfig.getAnimationSpeed();
        flushPendingMixReload(client);
        // Without a player nothing advances: the idle is dropped, pulses get an empty tick, and
        // neither handler ticks.
        if (client.field_1724 == null) {
            clearIdle();
            ArmClipPulses.tick(null, 0L, 0.0f, 0.0f);
            return;
        }
        // With the mod off there is no idle and play requests are blocked; a running clip ends.
        if (PunchyConfig.isModEnabled()) {
            // beginTick runs only while the mod is enabled, and before HandEquipStateMachine.tick,
            // so its requests start from a clear coordinator.
            AnimationIntentCoordinator.beginTick();
            HandEquipStateMachine.tick(client);
            updateIdle(client);
        } else {
            clearIdle();
        }
        // The handlers take a rate, the inverse of ANIMATION_SPEED: 0.5 gives 2. The 0.01 floor
        // caps the rate at 100.
        float speed = 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        POSE_HANDLER.tick(TICK_SECONDS, speed);
        SWIM_HANDLER.tick(TICK_SECONDS, speed);
        AnimationClip playing = POSE_HANDLER.isPlaying() ? POSE_HANDLER.getCurrentClip() : null;
        ArmClipPulses.tick(playing == null ? null : playing.getName(), POSE_HANDLER.getPlaybackId(),
                POSE_HANDLER.getCurrentTime(), playing == null ? 0.0f : playing.getLength());
        for (class_1306 arm : class_1306.values()) {
            ModelPartsParticleSystem.onHandlerTick(client, arm, POSE_HANDLER);
        }
        playClipSounds(client);
    }

    /**
     * Plays the action clip's sounds whose times the last tick passed, across a loop's wrap too.
     * A playback entered later than 0 skips the sounds before its entry, unless it was marked to
     * include them.
     */
    private static void playClipSounds(class_310 client) {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            soundPlayback = -1L;
            return;
        }
        float now = POSE_HANDLER.getCurrentTime();
        // A new playback id puts the cursor just below the earlier of now and the entry time, so a
        // key exactly at the entry still plays. A clip marked by includePlaybackLeadInSounds
        // starts at -1 instead and plays every key up to now. Example: entry 0.5 and now 0.55 play
        // keys in (0.4999, 0.55].
        if (POSE_HANDLER.getPlaybackId() != soundPlayback) {
            soundPlayback = POSE_HANDLER.getPlaybackId();
            boolean leadIn = clip == leadInSoundClip;
            leadInSoundClip = null;
            soundTime = leadIn ? -1.0f : Math.min(now, POSE_HANDLER.getPlaybackEntryTime()) - 1.0e-4f;
        }
        NavigableMap<Float, List<class_2960>> sounds = PunchyAnimationLoader.sounds(clip);
        // now below soundTime means the loop wrapped, so keys after soundTime to the end play,
        // then keys from the start to now. The split also keeps subMap's lower bound at or below
        // its upper bound, which NavigableMap requires.
        if (now >= soundTime) {
            playSounds(client, sounds.subMap(soundTime, false, now, true));
        } else {
            playSounds(client, sounds.tailMap(soundTime, false));
            playSounds(client, sounds.headMap(now, true));
        }
        // The cursor advances even while SOUND_ENABLED is false, so keys passed while muted are
        // not replayed later.
        soundTime = now;
    }

    private static void playSounds(class_310 client, Map<Float, List<class_2960>> sounds) {
        if (!SOUND_ENABLED) {
            return;
        }
        for (List<class_2960> ids : sounds.values()) {
            for (class_2960 id : ids) {
                client.method_1483().method_4873(class_1109.method_4757(class_3414.method_47908(id), 1.0f, 1.0f));
            }
        }
    }

    /**
     * First-person hand render: poses the arm parts (keyed by bone name) before they are drawn.
     * The action layer clears what it does not drive; the swim layer only adds its own bones.
     */
    public static void applyArmPose(Map<String, class_630> parts, float partialTicks) {
        POSE_HANDLER.applyTransformations(parts, partialTicks);
        if (SWIM_HANDLER.getCurrentClip() != null) {
            SWIM_HANDLER.applyTransformations(parts, partialTicks, false);
        }
    }

    /**
     * The held item's idle clip fills the action handler's secondary slot; it changes when the
     * held item or its matching variation changes, and blends out when there is none.
     */
    private static void updateIdle(class_310 client) {
        // The main hand's idle wins; the off hand is asked only when the main hand has none.
        class_1268 hand = class_1268.field_5808;
        AnimationClip idle = CustomAnimationResolver.resolveIdleClip(client, hand);
        if (idle == null) {
            hand = class_1268.field_5810;
            idle = CustomAnimationResolver.resolveIdleClip(client, hand);
        }
        // This is an identity check: the same clip object keeps playing undisturbed. When a reload
        // or tuning flush sets idleClip to null, the next non-null idle is set again.
        if (idle == idleClip) {
            return;
        }
        idleClip = idle;
        if (idle == null) {
            POSE_HANDLER.clearSecondaryClipWithBlendOut();
            return;
        }
        // The new idle starts at time 0 on the arm of the hand that supplied it, at its pack
        // speed, blending from the current pose.
        POSE_HANDLER.setSecondaryClipAtTimeWithBlendFromCurrent(idle, getUseArm(client, hand), clipSpeedMultiplier(idle), 0.0f);
        POSE_HANDLER.setSecondaryCompatIdle(true);
    }

    private static void clearIdle() {
        if (idleClip != null) {
            idleClip = null;
            // Unlike the blend-out in updateIdle, this clears at once, and only when an idle was
            // set.
            POSE_HANDLER.clearSecondaryClip();
        }
    }

    /** True when the play request must be ignored: the mod is off or the arm's hand is blacklisted. */
    public static boolean shouldBlockClip(AnimationClip clip, class_1306 arm) {
        class_310 client = class_310.method_1551();
        // With the mod off every request is blocked, even one with a null clip or arm.
        if (!PunchyConfig.isModEnabled()) {
            return true;
        }
        // The blacklist check needs both a clip and an arm; without either, the request passes.
        return clip != null && arm != null && isHandBlacklisted(client, getHandForArm(client, arm));
    }

    public static boolean isHandBlacklisted(class_310 client, class_1268 hand) {
        return client != null && client.field_1724 != null && hand != null
                && PunchyConfig.isHandBlacklisted(client.field_1724, hand);
    }

    /** The hand holding what the arm holds; the main hand without a player or arm. */
    public static class_1268 getHandForArm(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null || arm == null) {
            return class_1268.field_5808;
        }
        // An arm equal to the player's method_6068 arm is the main hand; any other arm is the off
        // hand.
        return arm == client.field_1724.method_6068() ? class_1268.field_5808 : class_1268.field_5810;
    }

    /** The arm that holds the hand's item; the right arm stands for the main hand without a player. */
    public static class_1306 getUseArm(class_310 client, class_1268 hand) {
        class_1306 main = client == null || client.field_1724 == null ? class_1306.field_6183 : client.field_1724.method_6068();
        // For the off hand the result is main.method_5928(). Without a player, main is field_6183.
        return hand == class_1268.field_5810 ? main.method_5928() : main;
    }

    public static void setSourceHand(class_310 client, class_1268 hand) {
        sourceArm = hand == null ? null : getUseArm(client, hand);
    }

    public static void clearSourceHand() {
        sourceArm = null;
    }

    /** The arm of the hand that started the current action, or null. */
    public static class_1306 getSourceArm() {
        return sourceArm;
    }

    /**
     * The stack drawn in that arm: the menu's live-hand preview when it has one, else the given
     * stack.
     */
    public static class_1799 resolveRenderStack(class_746 player, class_1306 arm, class_1799 baseStack) {
        class_1799 preview = HeldPreview.stackFor(player, arm);
        return preview != null ? preview : baseStack;
    }

    public static boolean isDualHandedActive(AnimationClip clip, float time) {
        return clip != null && clip.isEffectActive(DUAL_HANDED, time);
    }

    /**
     * Dual-handed at that time for the player: an item held in the off hand closes it from the
     * clip's last stop_if_offhand_item marker on.
     */
    public static boolean isDualHandedActive(class_310 client, AnimationClip clip, float time) {
        if (!isDualHandedActive(clip, time)) {
            return false;
        }
        // Once the effect is active, the clip stays dual-handed with no player, with an empty off
        // hand, or when getLastEffectTime gives NaN, meaning no stop_if_offhand_item marker
        // applies at that time.
        return client == null || client.field_1724 == null || client.field_1724.method_6079().method_7960()
                || Float.isNaN(clip.getLastEffectTime("stop_if_offhand_item", time));
    }

    /** Whether the action layer's clip is dual-handed at its current time. */
    public static boolean isDualHandedActive() {
        return POSE_HANDLER.isCurrentDualHandedActive();
    }

    public static boolean hasAnyDualHandedEffect(AnimationClip clip) {
        return clip != null && clip.hasEffectAny(DUAL_HANDED);
    }

    /** The clip's own playback rate from its pack (1 = none). */
    public static float clipSpeedMultiplier(AnimationClip clip) {
        return PunchyAnimationLoader.speedMultiplier(clip);
    }

    public static AnimationClip resolveHandedClip(String type, class_310 client, class_1268 hand) {
        return resolveHandedClip(type, client, hand, null);
    }

    /** The type's clip for the hand's arm side ({@code type_left} / {@code type_right}), else the plain one. */
    public static AnimationClip resolveHandedClip(String type, class_310 client, class_1268 hand, String optionId) {
        ClipResolution resolution = resolveTypeFallbackClipWithSource(type, client, hand, optionId);
        return resolution == null ? null : resolution.clip();
    }

    public static AnimationClip resolveNamedClip(String name, class_310 client, class_1268 hand) {
        return resolveNamedClip(name, client, hand, null);
    }

    public static AnimationClip resolveNamedClip(String name, class_310 client, class_1268 hand, String optionId) {
        ClipResolution resolution = resolveNamedClipWithSource(name, client, hand, optionId);
        return resolution == null ? null : resolution.clip();
    }

    /**
     * The clip of that name from the option's clips, else the default library, else the global
     * priority option. Null for a blank name or a blacklisted hand; a resolution without a clip
     * when nothing holds the name.
     */
    public static ClipResolution resolveNamedClipWithSource(String name, class_310 client, class_1268 hand, String optionId) {
        // Null and an empty resolution differ: null means the lookup was refused, while a
        // resolution with a null clip means nothing held the name.
        if (name == null || name.isBlank() || isHandBlacklisted(client, hand)) {
            return null;
        }
        // Names are trimmed but keep their case, while option ids are lower-cased, so clip names
        // must match exactly.
        String key = name.trim();
        String option = normalizeOption(optionId);
        if (option != null) {
            AnimationClip clip = PunchyAnimationLoader.optionClips(option).get(key);
            if (clip != null) {
                return new ClipResolution(clip, option, "mix option " + option);
            }
        }
        AnimationClip clip = PunchyAnimationLoader.clips().get(key);
        if (clip != null) {
            return new ClipResolution(clip, null, option == null ? "default" : "default, not in " + option);
        }
        // The priority option is skipped when it is the option already searched. Example: option
        // mix_a and the default library both lack the clip while priority mix_b has it, which
        // gives (clip, mix_b, "priority option mix_b").
        String priority = normalizeOption(PunchyTuningConfig.getGlobalMixPriorityOptionId());
        if (priority != null && !priority.equals(option)) {
            clip = PunchyAnimationLoader.optionClips(priority).get(key);
            if (clip != null) {
                return new ClipResolution(clip, priority, "priority option " + priority);
            }
        }
        // Keeps the requested option, and a note naming the missing key, so callers can report the
        // miss.
        return new ClipResolution(null, option, "no clip named " + key);
    }

    /** The clip named after the type itself, sided for the hand's arm first. */
    public static ClipResolution resolveTypeFallbackClipWithSource(String type, class_310 client, class_1268 hand, String optionId) {
        if (type == null || type.isBlank()) {
            return null;
        }
        // Example: type bow for a hand whose use arm is field_6182 tries bow_left, then bow.
        String side = getUseArm(client, hand) == class_1306.field_6182 ? "_left" : "_right";
        ClipResolution sided = resolveNamedClipWithSource(type.trim() + side, client, hand, optionId);
        // A sided miss or a refused lookup falls through to the plain name, which is refused again
        // for a blacklisted hand.
        if (sided != null && sided.clip() != null) {
            return sided;
        }
        return resolveNamedClipWithSource(type.trim(), client, hand, optionId);
    }

    /** A clip of the default library by its exact name, or null. */
    public static AnimationClip resolveCustomClip(String name) {
        return name == null ? null : PunchyAnimationLoader.clips().get(name);
    }

    /**
     * Marks the clip just started at a later time so the sounds keyed before that time still
     * play when the sound pass first meets its playback.
     */
    public static void includePlaybackLeadInSounds(AnimationClip clip) {
        leadInSoundClip = clip;
    }

    /**
     * Bedrock held items' tick: each held stack whose Bedrock item definition gives model-parts
     * animation entries has them put before its own tuning entries, so the clips the arms play
     * for it (its idle, bow, crossbow, shield entries) come from the definition first.
     */
    public static void updateItemOverrides(class_310 client) {
        // Cleared on every call, so a stack no longer held loses its entries at the next update.
        ITEM_OVERRIDES.clear();
        if (client == null || client.field_1724 == null) {
            return;
        }
        for (class_1268 hand : class_1268.values()) {
            class_1799 stack = client.field_1724.method_5998(hand);
            List<PunchyTuningConfig.CustomAnimationEntry> entries = BedrockItemAnimationManager.definitionEntries(stack);
            if (entries != null && !entries.isEmpty()) {
                ITEM_OVERRIDES.put(stack, entries);
            }
        }
    }

    /** The entries a held stack's Bedrock item definition puts before its own, or null. */
    public static List<PunchyTuningConfig.CustomAnimationEntry> getItemOverrides(class_1799 stack) {
        // With resource-pack model parts disabled no override is reported, though
        // updateItemOverrides still fills the map.
        return PunchyConfig.disableResourcePackModelParts() ? null : ITEM_OVERRIDES.get(stack);
    }

    /** Asks for the tuning to be read again at the next tick (after the menu changed it). */
    public static void requestTuningReload() {
        tuningReloadPending = true;
    }

    /** Reads the tuning again now if a reload was asked for, so the idle is picked again. */
    public static void flushPendingMixReload(class_310 client) {
        if (!tuningReloadPending || client == null) {
            return;
        }
        // The flag is cleared before reloading, and clearing idleClip makes updateIdle pick the
        // idle again from the new tuning. tick calls this first, so a request made during a tick
        // takes effect on the next one.
        tuningReloadPending = false;
        PunchyTuningConfig.reload(client.method_1478());
        idleClip = null;
    }

    private static String normalizeOption(String optionId) {
        // Example: " Mix_A " becomes mix_a; null or blank means no option.
        return optionId == null || optionId.isBlank() ? null : optionId.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
