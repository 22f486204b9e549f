package punchy.client.modelparts;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;
import net.minecraft.class_1306;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.joml.Matrix4f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.glow.ArmClipPulses;
import punchy.client.state.MiningActionTracker;

/**
 * Drives hand-model particle emitters separately for each arm, using static per-arm maps. Active
 * emitters live for a fixed number of ticks; passive emitters fire from trigger conditions and
 * pulse events.
 */
public final class ModelPartsParticleSystem {
    private static final EnumMap<class_1306, List<ActiveEmitter>> EMITTERS = new EnumMap<>(class_1306.class);

    private static final EnumMap<class_1306, Long> LAST_EMITTER_RENDER_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, AnimationTriggerWindow> ANIMATION_TRIGGER_WINDOWS = new EnumMap<>(class_1306.class);
    /**
     * 250_000_000 ns is 0.25 s. This is the oldest a recently mined target may be and still count
     * before falling back to the crosshair hit.
     */
    private static final long BLOCK_FACE_TARGET_MAX_AGE_NANOS = 250_000_000L;
    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {}

    private record TriggerContext(
            boolean jump,
            boolean landing,
            boolean walking,
            boolean sprinting,
            boolean swimming,
            boolean falling,
            float fallDistance,
            boolean attacking,
            boolean useItem,
            boolean mining,
            long jumpEventId,
            long landingEventId,
            long attackEventId,
            long miningEventId,
            long useItemEventId
    ) {
        /**
         * Context with every flag false, zero fall distance and zero event ids.
         */
        private static final TriggerContext EMPTY = new TriggerContext(false, false, false, false, false, false, 0.0F, false, false, false, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Time-limited emitter. Its lifetime in seconds is totalTicks / 20 with a 0.05 s floor, so 10
     * ticks live for 0.5 s.
     */
    private static final class ActiveEmitter {
        private final ParticleScriptSpec spec;
        private final int totalTicks;
        private float ageSeconds;
        private double accumulator;
        private long lastEmitNanos;

        private ActiveEmitter(ParticleScriptSpec spec, int totalTicks) {
            this.spec = spec;
            // A zero or negative tick count becomes one tick.
            this.totalTicks = Math.max(1, totalTicks);
            this.ageSeconds = 0.0F;
            this.accumulator = 0.0D;
            this.lastEmitNanos = 0L;
        }
    }

    /**
     * Emitter driven by triggers. The last* ids record which events were already consumed, so each
     * event fires at most once per emitter.
     */
    private static final class PassiveEmitter {
        private final ParticleScriptSpec spec;
        private float ageSeconds;
        private double accumulator;
        private long lastTick;
        private long lastJumpEventId;
        private long lastLandingEventId;
        private long lastAttackEventId;
        private long lastMiningEventId;
        private long lastUseItemEventId;
        private long lastAnimationWindowSerial;
        private long lastEmitNanos;

        private PassiveEmitter(ParticleScriptSpec spec) {
            this.spec = spec;
            this.ageSeconds = 0.0F;
            this.accumulator = 0.0D;
            // Long.MIN_VALUE marks that nothing has been seen yet.
            this.lastTick = Long.MIN_VALUE;
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            // Window serials start at 1, so the first active window always differs from this
            // value.
            this.lastAnimationWindowSerial = Long.MIN_VALUE;
            this.lastEmitNanos = 0L;
        }
    }

    /**
     * Per-arm record of the span of clip time covered since the previous update. The serial grows
     * on every update so each emitter reads a given span only once.
     */
    private static final class AnimationTriggerWindow {
        private long serial;
        private boolean active;
        private boolean clipChanged;
        private boolean looping;
        private String currentClipName = "";
        private float previousTimeSeconds;
        private float currentTimeSeconds;
        private float clipLengthSeconds;
    }

    /**
     * A null spec, null context or spec without triggers always passes. In any-mode the configured
     * triggers are OR'ed, but a block filter is a mandatory extra gate. Otherwise every configured
     * trigger must hold. Animation triggers are not tested here.
     */
    private static boolean matchesDefinitionTriggers(class_310 client, ParticleScriptSpec spec, TriggerContext context) {
        if (spec == null || context == null || !hasDefinitionTriggers(spec)) {
            return true;
        }

        // Resolved once up front. It is null when the spec has no block filter.
        MiningActionTracker.Target miningTarget = resolveMiningTarget(client, spec);

        if (spec.triggerModeAny) {
            boolean configured = false;
            boolean matched = false;

            if (spec.triggerJump) {
                configured = true;
                matched |= context.jump;
            }
            if (spec.triggerLanding) {
                configured = true;
                matched |= context.landing;
            }
            if (spec.triggerWalking) {
                configured = true;
                matched |= context.walking;
            }
            if (spec.triggerSprinting) {
                configured = true;
                matched |= context.sprinting;
            }
            if (spec.triggerSwimming) {
                configured = true;
                matched |= context.swimming;
            }
            if (spec.triggerFalling) {
                configured = true;
                // The 0.0001 slack lets a fall that lands a hair under the minimum through float
                // error still count, e.g. 2.99995 against a minimum of 3.
                matched |= context.falling && context.fallDistance + 0.0001F >= spec.triggerFallingMinBlocks;
            }
            if (spec.triggerAttacking) {
                configured = true;
                matched |= context.attacking;
            }
            if (spec.triggerUseItem) {
                configured = true;
                matched |= context.useItem;
            }
            if (spec.triggerMining) {
                configured = true;
                matched |= context.mining;
            }
            if (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty()) {
                configured = true;
                matched |= matchesBiomeNames(client, spec.triggerBiomeNames);
            }

            if (hasMiningTargetFilter(spec)) {
                // When the block filter is the only condition, it alone decides.
                if (!configured) {
                    return matchesMiningTarget(spec, miningTarget);
                }
                if (!matchesMiningTarget(spec, miningTarget)) {
                    return false;
                }
            }

            // With nothing configured here, such as only an animation trigger, the spec passes.
            return !configured || matched;
        }

        if (spec.triggerJump && !context.jump) {
            return false;
        }
        if (spec.triggerLanding && !context.landing) {
            return false;
        }
        if (spec.triggerWalking && !context.walking) {
            return false;
        }
        if (spec.triggerSprinting && !context.sprinting) {
            return false;
        }
        if (spec.triggerSwimming && !context.swimming) {
            return false;
        }
        if (spec.triggerFalling) {
            if (!context.falling) {
                return false;
            }
            // Same 0.0001 slack as the any-mode check, so both modes agree at the boundary.
            if (context.fallDistance + 0.0001F < spec.triggerFallingMinBlocks) {
                return false;
            }
        }
        if (spec.triggerAttacking && !context.attacking) {
            return false;
        }
        if (spec.triggerUseItem && !context.useItem) {
            return false;
        }
        if (spec.triggerMining && !context.mining) {
            return false;
        }
        if (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty() && !matchesBiomeNames(client, spec.triggerBiomeNames)) {
            return false;
        }
        if (hasMiningTargetFilter(spec) && !matchesMiningTarget(spec, miningTarget)) {
            return false;
        }

        return true;
    }

    /**
     * True if the player's current biome matches any entry. Entries starting with "#" are biome
     * tags and the rest are biome ids. Blank or unparseable entries are skipped. Without a level
     * or player the result is false. Unlike block selectors, entries are not lowercased.
     */
    private static boolean matchesBiomeNames(class_310 client, Set<String> names) {
        if (client == null || client.field_1687 == null || client.field_1724 == null || names == null || names.isEmpty()) {
            return false;
        }

        class_1937 level = client.field_1687;
        class_2338 pos = client.field_1724.method_24515();
        class_6880<class_1959> biomeHolder = level.method_23753(pos);

        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }

            String trimmed = name.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                class_6862<class_1959> tagKey = class_6862.method_40092(class_7924.field_41236, tagId);
                if (biomeHolder.method_40220(tagKey)) {
                    return true;
                }
                continue;
            }

            class_2960 biomeKey = class_2960.method_12829(trimmed);
            if (biomeKey == null) {
                continue;
            }
            class_5321<class_1959> resourceKey = class_5321.method_29179(class_7924.field_41236, biomeKey);
            if (biomeHolder.method_40225(resourceKey)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prefers the currently tracked mining target, then one at most 0.25 s old. Only specs that
     * accept any block face fall back to the block under the crosshair. Air never counts as a
     * target.
     */
    private static MiningActionTracker.Target resolveMiningTarget(class_310 client, ParticleScriptSpec spec) {
        if (!hasMiningTargetFilter(spec)) {
            return null;
        }

        MiningActionTracker.Target tracked = MiningActionTracker.peekTarget();
        if (tracked != null) {
            return tracked;
        }

        MiningActionTracker.Target recent = MiningActionTracker.peekRecentTarget(BLOCK_FACE_TARGET_MAX_AGE_NANOS);
        if (recent != null) {
            return recent;
        }

        if (!isAnyBlockFaceTarget(spec) || client == null || client.field_1687 == null) {
            return null;
        }

        if (!(client.field_1765 instanceof class_3965 blockHitResult)) {
            return null;
        }

        class_2338 pos = blockHitResult.method_17777();
        class_2680 state = client.field_1687.method_8320(pos);
        if (pos == null || state == null || state.method_26215()) {
            return null;
        }

        return new MiningActionTracker.Target(pos, blockHitResult.method_17780(), state, blockHitResult.method_17784());
    }

    /**
     * A block filter exists if the spec accepts any block face, lists block ids, or requires
     * block-state values.
     */
    private static boolean hasMiningTargetFilter(ParticleScriptSpec spec) {
        return spec != null
                && (isAnyBlockFaceTarget(spec)
                || (spec.triggerBlockIds != null && !spec.triggerBlockIds.isEmpty())
                || (spec.triggerBlockState != null && !spec.triggerBlockState.isEmpty()));
    }

    /**
     * Needs a non-air target. When both block ids and required state values are set, both must
     * match.
     */
    private static boolean matchesMiningTarget(ParticleScriptSpec spec, MiningActionTracker.Target target) {
        if (!hasMiningTargetFilter(spec)) {
            return true;
        }
        if (target == null || target.state() == null || target.state().method_26215()) {
            return false;
        }

        if (spec.triggerBlockIds != null && !spec.triggerBlockIds.isEmpty() && !matchesBlockSelectors(target.state(), spec.triggerBlockIds)) {
            return false;
        }

        if (spec.triggerBlockState != null && !spec.triggerBlockState.isEmpty() && !matchesRequiredBlockState(target.state(), spec.triggerBlockState)) {
            return false;
        }

        return true;
    }

    /**
     * Case-insensitive match of the block against ids or "#"-prefixed block tags. The first hit
     * wins, and an empty selector set matches everything.
     */
    private static boolean matchesBlockSelectors(class_2680 state, Set<String> selectors) {
        if (state == null || selectors == null || selectors.isEmpty()) {
            return true;
        }

        class_2960 stateBlockId = class_7923.field_41175.method_10221(state.method_26204());
        if (stateBlockId == null) {
            return false;
        }

        String normalizedStateId = stateBlockId.toString();
        for (String selector : selectors) {
            if (selector == null || selector.isBlank()) {
                continue;
            }

            String normalized = selector.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(normalized.substring(1));
                if (tagId == null) {
                    continue;
                }

                class_6862<class_2248> blockTag = class_6862.method_40092(class_7924.field_41254, tagId);
                if (state.method_26164(blockTag)) {
                    return true;
                }
                continue;
            }

            class_2960 expectedId = class_2960.method_12829(normalized);
            // Compares the parsed selector's string form with the block's registry id string.
            if (expectedId != null && normalizedStateId.equals(expectedId.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every required property must exist on the block and equal the listed value, ignoring case.
     * For example, facing=North matches a block whose facing is north. Entries with a blank name
     * or value are ignored.
     */
    private static boolean matchesRequiredBlockState(class_2680 state, Map<String, String> required) {
        if (required == null || required.isEmpty()) {
            return true;
        }
        if (state == null) {
            return false;
        }

        for (Map.Entry<String, String> entry : required.entrySet()) {
            String propertyName = entry.getKey();
            String expectedRaw = entry.getValue();
            if (propertyName == null || propertyName.isBlank() || expectedRaw == null || expectedRaw.isBlank()) {
                continue;
            }

            class_2769<?> property = findBlockProperty(state, propertyName.trim());
            if (property == null) {
                return false;
            }

            String actual = String.valueOf(state.method_11654(property));
            if (!expectedRaw.trim().equalsIgnoreCase(actual)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first property whose name matches ignoring case, or null.
     */
    private static class_2769<?> findBlockProperty(class_2680 state, String propertyName) {
        if (state == null || propertyName == null || propertyName.isBlank()) {
            return null;
        }

        for (class_2769<?> property : state.method_28501()) {
            if (property.method_11899().equalsIgnoreCase(propertyName)) {
                return property;
            }
        }

        return null;
    }

    /**
     * Block filters and animation triggers count as triggers here, so they make
     * matchesDefinitionTriggers evaluate the spec.
     */
    private static boolean hasDefinitionTriggers(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        return spec.triggerJump
                || spec.triggerLanding
                || spec.triggerWalking
                || spec.triggerSprinting
                || spec.triggerSwimming
                || spec.triggerFalling
                || spec.triggerAttacking
                || spec.triggerUseItem
                || spec.triggerMining
                || spec.hasAnimationTrigger()
                || (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty())
                || hasMiningTargetFilter(spec);
    }

    /**
     * True only for specs whose triggers are all one-shot events. Mining counts as continuous here
     * as well, so a spec with a mining trigger is never pulse-only.
     */
    private static boolean hasPulseTriggers(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        boolean hasPulse = hasAnyPulseTriggers(spec);
        if (!hasPulse) {
            return false;
        }
        boolean hasContinuousTriggers = spec.triggerWalking
                || spec.triggerSprinting
                || spec.triggerSwimming
                || spec.triggerFalling
                || spec.triggerMining
                || (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty());
        // Any continuous trigger makes the spec emit while its condition holds rather than per
        // event.
        return !hasContinuousTriggers;
    }

    private static boolean hasAnyPulseTriggers(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }

        return spec.triggerJump
                || spec.triggerLanding
                || spec.triggerAttacking
                || spec.triggerUseItem
                || spec.triggerMining
                || spec.hasAnimationTrigger();
    }

    /**
     * Fires when any enabled event has an id newer than the last one consumed, then records that
     * id. Use-item pulses depend only on a newer id, not on the useItem flag.
     */
    private static boolean consumePulseEvents(PassiveEmitter state, class_1306 arm, TriggerContext context) {
        if (state == null || context == null || state.spec == null) {
            return false;
        }

        boolean pulse = false;

        if (state.spec.triggerJump && context.jump && context.jumpEventId > state.lastJumpEventId) {
            state.lastJumpEventId = context.jumpEventId;
            pulse = true;
        }
        if (state.spec.triggerLanding && context.landing && context.landingEventId > state.lastLandingEventId) {
            state.lastLandingEventId = context.landingEventId;
            pulse = true;
        }
        if (state.spec.triggerAttacking && context.attacking && context.attackEventId > state.lastAttackEventId) {
            state.lastAttackEventId = context.attackEventId;
            pulse = true;
        }
        if (state.spec.triggerMining && context.mining && context.miningEventId > state.lastMiningEventId) {
            state.lastMiningEventId = context.miningEventId;
            pulse = true;
        }
        if (state.spec.triggerUseItem && context.useItemEventId > state.lastUseItemEventId) {
            state.lastUseItemEventId = context.useItemEventId;
            pulse = true;
        }

        // Evaluated even when an event already pulsed, so the animation window is still consumed
        // this frame.
        if (consumeAnimationPulse(state, arm)) {
            pulse = true;
        }

        return pulse;
    }

    private static boolean consumeAnimationPulse(PassiveEmitter emitter, class_1306 arm) {
        // Both sources are always consumed so neither keeps a stale pulse.
        boolean itemPulse = consumeItemAnimationPulse(emitter, arm);
        ParticleScriptSpec spec = emitter == null ? null : emitter.spec;
        boolean clipPulse = spec != null
                && ArmClipPulses.pulse(emitter, spec.triggerAnimationName, spec.triggerAnimationTimecode);
        return itemPulse || clipPulse;
    }

    /**
     * Consumes the arm's window once per serial. The serial is recorded before the clip name
     * check, so a window for a different clip is used up without firing. Fires when the clamped
     * timecode lies in (from, to]. For example, from 0.4, to 0.6 and timecode 0.5 gives true.
     */
    private static boolean consumeItemAnimationPulse(PassiveEmitter emitter, class_1306 arm) {
        if (emitter == null || emitter.spec == null || arm == null || !emitter.spec.hasAnimationTrigger()) {
            return false;
        }
        AnimationTriggerWindow window = ANIMATION_TRIGGER_WINDOWS.get(arm);
        if (window == null || !window.active || window.serial <= 0L) {
            return false;
        }
        if (emitter.lastAnimationWindowSerial == window.serial) {
            return false;
        }
        emitter.lastAnimationWindowSerial = window.serial;

        String expectedName = emitter.spec.triggerAnimationName == null ? "" : emitter.spec.triggerAnimationName.trim();
        String currentName = window.currentClipName == null ? "" : window.currentClipName;
        if (expectedName.isBlank() || currentName.isBlank() || !expectedName.equalsIgnoreCase(currentName)) {
            return false;
        }

        // A timecode past the clip end is clamped to the end, so it still fires on the final
        // frame.
        float timecode = class_3532.method_15363(emitter.spec.triggerAnimationTimecode, 0.0F, Math.max(0.0F, window.clipLengthSeconds));
        float from = window.previousTimeSeconds;
        float to = window.currentTimeSeconds;

        if (window.clipChanged) {
            // Starting just below zero lets a timecode of 0 fire on the first frame of a new clip.
            from = -0.0001F;
        }

        // A looping clip that wrapped since the last frame covers its tail and its head.
        if (window.looping && to + 0.0001F < from && window.clipLengthSeconds > 0.0001F) {
            // Example: length 1.0, from 0.9, to 0.1. A timecode of 0.95 hits the tail and 0.05
            // hits the head.
            boolean tailContains = timecode > from + 0.0001F && timecode <= window.clipLengthSeconds + 0.0001F;
            boolean headContains = timecode >= -0.0001F && timecode <= to + 0.0001F;
            return tailContains || headContains;
        }

        return timecode > from + 0.0001F && timecode <= to + 0.0001F;
    }

    private static void updateAnimationTriggerWindow(class_1306 arm,
                                                     AnimationClip previousClip,
                                                     float previousTimeSeconds,
                                                     AnimationClip currentClip,
                                                     float currentTimeSeconds) {
        // No clip means no window, so animation pulses stop for that arm.
        if (arm == null || currentClip == null) {
            ANIMATION_TRIGGER_WINDOWS.remove(arm);
            return;
        }

        AnimationTriggerWindow window = ANIMATION_TRIGGER_WINDOWS.computeIfAbsent(arm, ignored -> new AnimationTriggerWindow());
        window.serial += 1L;
        window.active = true;
        window.currentClipName = currentClip.getName();
        window.currentTimeSeconds = currentTimeSeconds;
        // Clips are compared by identity, so a different instance restarts the span just below
        // zero.
        window.previousTimeSeconds = previousClip == currentClip ? previousTimeSeconds : -0.0001F;
        window.clipLengthSeconds = Math.max(0.0F, currentClip.getLength());
        window.looping = currentClip.isLoop();
        window.clipChanged = previousClip != currentClip;
    }

    private static boolean canEmitByInterval(ParticleScriptSpec spec, PassiveEmitter state, long now) {
        if (spec == null || state == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, now, state.lastEmitNanos, value -> state.lastEmitNanos = value);
    }

    private static boolean canEmitByInterval(ParticleScriptSpec spec, ActiveEmitter state, long now) {
        if (spec == null || state == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, now, state.lastEmitNanos, value -> state.lastEmitNanos = value);
    }

    /**
     * An interval of zero or less never throttles but still records the time. lastEmitNanos of 0
     * means no emission yet. For example, 0.25 s becomes 250,000,000 ns.
     */
    private static boolean canEmitByInterval(float intervalSeconds, long now, long lastEmitNanos, LongConsumer updater) {
        if (intervalSeconds <= 0.0F) {
            if (updater != null) {
                updater.accept(now);
            }
            return true;
        }

        long intervalNanos = (long) Math.max(1.0F, intervalSeconds * 1_000_000_000.0F);
        if (lastEmitNanos > 0L && now - lastEmitNanos < intervalNanos) {
            return false;
        }

        if (updater != null) {
            updater.accept(now);
        }
        return true;
    }

    /**
     * Advances this arm's active emitters once per render frame and spawns their particles at the
     * current bone transforms.
     */
    private static void emitFromActiveEmittersRender(class_310 client,
                                                     class_746 player,
                                                     class_1306 arm,
                                                     Map<String, Matrix4f> renderBoneTransforms) {
        List<ActiveEmitter> emitters = EMITTERS.get(arm);
        if (emitters == null || emitters.isEmpty() || client == null || renderBoneTransforms == null || renderBoneTransforms.isEmpty()) {
            return;
        }

        long now = System.nanoTime();
        long lastRenderNanos = LAST_EMITTER_RENDER_NANOS.getOrDefault(arm, 0L);
        LAST_EMITTER_RENDER_NANOS.put(arm, now);

        // The first frame for an arm assumes 60 fps.
        float deltaSeconds = lastRenderNanos <= 0L
                ? (1.0F / 60.0F)
                : (float) ((now - lastRenderNanos) / 1_000_000_000.0D);
        // Clamping to [1/240 s, 0.1 s] keeps a stall from flooding particles or aging emitters in
        // one jump.
        deltaSeconds = class_3532.method_15363(deltaSeconds, 1.0F / 240.0F, 0.1F);

        // Iterates backwards so removals do not shift unvisited entries.
        for (int i = emitters.size() - 1; i >= 0; i--) {
            ActiveEmitter active = emitters.get(i);
            if (active == null || active.spec == null) {
                emitters.remove(i);
                continue;
            }

            active.ageSeconds += deltaSeconds;
            float totalSeconds = Math.max(0.05F, active.totalTicks / 20.0F);
            if (active.ageSeconds > totalSeconds + 0.0001F) {
                emitters.remove(i);
                continue;
            }

            float progress = class_3532.method_15363(active.ageSeconds / totalSeconds, 0.0F, 1.0F);
            // With full-animation emission the envelope stays 1, and otherwise it follows the ease
            // curve over the lifetime.
            float envelope = active.spec.emitFullAnimation ? 1.0F : applyEase(active.spec.emitEase, progress);

            // Interval mode emits one event per interval, with the envelope as its scale, and
            // ignores the rate.
            if (active.spec.emitIntervalSeconds > 0.0F) {
                if (!canEmitByInterval(active.spec, active, now)) {
                    continue;
                }
                spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(active.spec, -1.0F, envelope));
                continue;
            }

            // The fractional remainder carries over between frames. Rate 30 with envelope 0.5 at
            // 1/60 s adds 0.25, so one particle spawns every fourth frame.
            active.accumulator += active.spec.ratePerSecond * envelope * deltaSeconds;

            int toSpawn = (int) Math.floor(active.accumulator);
            if (toSpawn <= 0) {
                continue;
            }

            active.accumulator -= toSpawn;
            for (int spawned = 0; spawned < toSpawn; spawned++) {
                spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(active.spec, -1.0F, envelope));
            }
        }
    }

}
