package punchy.client.modelparts;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.glow.ArmClipPulses;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class ModelPartsParticleSystem {
    private static final EnumMap<class_1306, Map<String, PassiveEmitter>> DEFINITION_EMITTERS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_DEFINITION_EMITTER_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, TriggerRuntimeState> LAST_TRIGGER_STATE = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_USE_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_MINING_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, TriggerContext> TRIGGER_CONTEXTS = new EnumMap<>(class_1306.class);
    private static class_1937 triggerLevel;
    private static class_746 triggerPlayer;
    private static final EnumMap<class_1306, String> ACTIVE_DEFINITION_SOURCE = new EnumMap<>(class_1306.class);

    private record HeldDefinition(Map<String, PassiveEmitter> emitters, ParticleFrame frame, long playback) {}

    private static final EnumMap<class_1306, HeldDefinition> HELD_DEFINITIONS = new EnumMap<>(class_1306.class);

    private static final EnumMap<class_1306, ParticleFrame> LAST_PARTICLE_FRAME = new EnumMap<>(class_1306.class);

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
         * Event ids of 0 equal the starting values stored in a new PassiveEmitter.
         */
        private static final TriggerContext EMPTY = new TriggerContext(false, false, false, false, false, false, 0.0F, false, false, false, 0L, 0L, 0L, 0L, 0L);
    }

    private static final class TriggerRuntimeState {
        private boolean initialized = false;
        private boolean lastOnGround = true;
        private boolean lastAttackKeyDown = false;
        private boolean lastSwinging = false;
        private int jumpGraceTicks = 0;
        private int landingGraceTicks = 0;
        private long jumpEventId = 0L;
        private long landingEventId = 0L;
        private long attackEventId = 0L;
        private long miningEventId = 0L;
    }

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
            this.accumulator = 0.0;
            this.lastTick = Long.MIN_VALUE;
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            this.lastAnimationWindowSerial = Long.MIN_VALUE;
            this.lastEmitNanos = 0L;
        }
    }

    /**
     * Emit particles from definition particle_effects for the current arm render frame.
     */
    public static void emitDefinitionForRenderBones(
            class_310 client,
            class_1306 arm,
            Map<String, Matrix4f> renderBoneTransforms,
            List<String> definitionEffects
    ) {
        // The reset happens before the client null checks, so any non-null arm is reset even
        // without a level or player.
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        // This runs before the null checks. A null arm yields false here, so resetArm is never
        // reached with null.
        if (isParticleSuppressedByActiveItemAnimation(arm)) {
            resetArm(arm);
            return;
        }
        // An empty bone map returns before any emitter is touched, so ages and accumulators pause
        // rather than advance.
        if (client == null || client.field_1687 == null || client.field_1724 == null || arm == null || renderBoneTransforms == null || renderBoneTransforms.isEmpty()) {
            return;
        }
        resetDefinitionEmittersIfSourceChanged(arm, "render_bones");
        // Dropping the emitters and the timestamp means a later non-empty list starts with age 0
        // and the 1/60 s first step.
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        // The first call, or the first after the timestamp is removed, uses 1/60 s. Otherwise dt
        // is the elapsed wall time; for example, 16,666,667 ns gives about 0.0167 s.
        float dt = last <= 0L ? (1.0f / 60.0f) : (float) ((now - last) / 1_000_000_000.0);
        dt = class_3532.method_15363(dt, 1.0f / 240.0f, 0.1f);

        Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, key -> new HashMap<>());
        Set<String> activeKeys = new HashSet<>();
        class_746 player = client.field_1724;
        long gameTick = client.field_1687.method_75260();
        TriggerContext triggerContext = resolveTriggerContext(client, arm);

        // A repeated entry maps to the same trimmed key and emitter, so it runs again in the same
        // frame and adds dt to its age twice.
        for (String rawEffect : definitionEffects) {
            if (rawEffect == null || rawEffect.isBlank()) {
                continue;
            }
            String effect = rawEffect.trim();
            // The key is recorded even when parsing fails below. Such an effect keeps no emitter
            // and is parsed again on every frame.
            activeKeys.add(effect);
            PassiveEmitter emitter = emitters.get(effect);
            if (emitter == null) {
                ParticleScriptSpec spec = parseParticleSpec(effect);
                if (spec == null) {
                    continue;
                }
                emitter = new PassiveEmitter(spec);
                emitters.put(effect, emitter);
            }

            // Age advances before the trigger check, so emitForSeconds counts every frame since
            // the emitter was created, not only frames where its triggers matched. The 0.0001
            // margin absorbs float drift from summing dt. An expired emitter stays in the map
            // while its effect stays listed, so it never emits again until the effect leaves the
            // list or the arm is reset.
            emitter.ageSeconds += dt;
            if (emitter.spec.emitForSeconds > 0.0f && emitter.ageSeconds > emitter.spec.emitForSeconds + 0.0001f) {
                continue;
            }

            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }

            // With pulseOnly, pulse events are the only way this effect emits. Otherwise, after
            // any pulse, it falls through to exactly one continuous mode below, checked in this
            // order: interval, then rate, then once per game tick.
            boolean pulseOnly = hasPulseTriggers(emitter.spec);
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            if (pulseConfigured) {
                if (consumePulseEvents(emitter, arm, triggerContext)) {
                    spawnEventFromRender(
                        client,
                            player,
                            arm,
                            renderBoneTransforms,
                            new PendingParticleEvent(emitter.spec, -1.0f, 1.0f)
                    );
                }
                if (pulseOnly) {
                    continue;
                }
            }

            if (emitter.spec.emitIntervalSeconds > 0.0f) {
                if (canEmitByInterval(emitter.spec, emitter, now)) {
                    spawnEventFromRender(
                        client,
                            player,
                            arm,
                            renderBoneTransforms,
                            new PendingParticleEvent(emitter.spec, -1.0f, 1.0f)
                    );
                }
                continue;
            }

            if (emitter.spec.ratePerSecond > 0.0f) {
                // Rate example: 30 per second at dt 0.0167 adds 0.5 per frame, so one spawn
                // happens every second frame. Only whole pulses are subtracted, so the fractional
                // remainder carries into the next frame.
                emitter.accumulator += emitter.spec.ratePerSecond * dt;
                int pulses = class_3532.method_15340((int) Math.floor(emitter.accumulator), 0, 24);
                if (pulses > 0) {
                    emitter.accumulator -= pulses;
                    for (int i = 0; i < pulses; i++) {
                        spawnEventFromRender(
                            client,
                                player,
                                arm,
                                renderBoneTransforms,
                                new PendingParticleEvent(emitter.spec, -1.0f, 1.0f)
                        );
                    }
                }
                continue;
            }

            // This fallback emits at most once per game tick, because render frames can outnumber
            // ticks. It is still gated by canEmitByInterval. lastTick starts at Long.MIN_VALUE, so
            // the first tick always passes.
            if (emitter.lastTick == gameTick) {
                continue;
            }
            emitter.lastTick = gameTick;

            if (canEmitByInterval(emitter.spec, emitter, now)) {
                spawnEventFromRender(
                    client,
                        player,
                        arm,
                        renderBoneTransforms,
                    new PendingParticleEvent(emitter.spec, -1.0f, 1.0f)
                );
            }
        }

        // Emitters whose effect left the list are dropped. An empty arm entry is removed so the
        // next frame creates a fresh map with fresh ages.
        if (!emitters.isEmpty()) {
            emitters.entrySet().removeIf(entry -> !activeKeys.contains(entry.getKey()));
            if (emitters.isEmpty()) {
                DEFINITION_EMITTERS.remove(arm);
            }
        }
    }

    /**
     * Emit particles from definition particle_effects using the item render matrix.
     */
    public static void emitDefinitionForItemRender(
            class_310 client,
            class_1306 arm,
            Matrix4f itemRenderMatrix,
            List<String> definitionEffects
    ) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (isParticleSuppressedByActiveItemAnimation(arm)) {
            resetArm(arm);
            return;
        }
        if (client == null || client.field_1687 == null || client.field_1724 == null || arm == null || itemRenderMatrix == null) {
            return;
        }

        resetDefinitionEmittersIfSourceChanged(arm, "item_render");
        maybeLogGlowDefinition(client, arm, itemRenderMatrix, definitionEffects);
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            HELD_DEFINITIONS.remove(arm);
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        float dt = last <= 0L ? (1.0f / 60.0f) : (float) ((now - last) / 1_000_000_000.0);
        dt = class_3532.method_15363(dt, 1.0f / 240.0f, 0.1f);

        Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, key -> new HashMap<>());
        Set<String> activeKeys = new HashSet<>();
        class_746 player = client.field_1724;
        long gameTick = client.field_1687.method_75260();
        TriggerContext triggerContext = resolveTriggerContext(client, arm);

        for (String rawEffect : definitionEffects) {
            if (rawEffect == null || rawEffect.isBlank()) {
                continue;
            }
            String effect = rawEffect.trim();
            activeKeys.add(effect);
            PassiveEmitter emitter = emitters.get(effect);
            if (emitter == null) {
                ParticleScriptSpec spec = parseParticleSpec(effect);
                if (spec == null) {
                    continue;
                }
                emitter = new PassiveEmitter(spec);
                emitters.put(effect, emitter);
            }

            emitter.ageSeconds += dt;
            if (emitter.spec.emitForSeconds > 0.0f && emitter.ageSeconds > emitter.spec.emitForSeconds + 0.0001f) {
                continue;
            }

            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }

            boolean pulseOnly = hasPulseTriggers(emitter.spec);
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            if (pulseConfigured) {
                if (consumePulseEvents(emitter, arm, triggerContext)) {
                    spawnEventForItemRender(
                        client,
                            player,
                            arm,
                            itemRenderMatrix,
                            new PendingParticleEvent(emitter.spec, -1.0f, 1.0f)
                    );
                }
                if (pulseOnly) {
                    continue;
                }
            }

            if (emitter.spec.emitIntervalSeconds > 0.0f) {
                if (canEmitByInterval(emitter.spec, emitter, now)) {
                    spawnEventForItemRender(
                        client,
                            player,
                            arm,
                            itemRenderMatrix,
                            new PendingParticleEvent(emitter.spec, -1.0f, 1.0f)
                    );
                }
                continue;
            }

            if (emitter.spec.ratePerSecond > 0.0f) {
                emitter.accumulator += emitter.spec.ratePerSecond * dt;
                int pulses = class_3532.method_15340((int) Math.floor(emitter.accumulator), 0, 24);
                if (pulses > 0) {
                    emitter.accumulator -= pulses;
                    for (int i = 0; i < pulses; i++) {
                        spawnEventForItemRender(
                            client,
                                player,
                                arm,
                                itemRenderMatrix,
                                new PendingParticleEvent(emitter.spec, -1.0f, 1.0f)
                        );
                    }
                }
                continue;
            }

            if (emitter.lastTick == gameTick) {
                continue;
            }
            emitter.lastTick = gameTick;

            if (canEmitByInterval(emitter.spec, emitter, now)) {
                spawnEventForItemRender(
                    client,
                        player,
                        arm,
                        itemRenderMatrix,
                    new PendingParticleEvent(emitter.spec, -1.0f, 1.0f)
                );
            }
        }

        if (!emitters.isEmpty()) {
            emitters.entrySet().removeIf(entry -> !activeKeys.contains(entry.getKey()));
            if (emitters.isEmpty()) {
                DEFINITION_EMITTERS.remove(arm);
            }
        }

        // Only the item-render path keeps a HeldDefinition. It holds the same emitters map used
        // above, this arm's last particle frame and the current ArmClipPulses playback.
        if (emitters.isEmpty()) {
            HELD_DEFINITIONS.remove(arm);
        } else {
            HELD_DEFINITIONS.put(arm, new HeldDefinition(emitters, LAST_PARTICLE_FRAME.get(arm), ArmClipPulses.playback()));
        }
    }

    /**
     * The first call for an arm only records the source. Emitters are cleared only when the key
     * differs from the last recorded key for that arm.
     */
    private static void resetDefinitionEmittersIfSourceChanged(class_1306 arm, String sourceKey) {
        if (arm == null || sourceKey == null) {
            return;
        }
        String last = ACTIVE_DEFINITION_SOURCE.get(arm);
        if (last != null && !last.equals(sourceKey)) {
            // Switching between render-bone and item-render sources clears this arm's emitters and active particles.
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            purgeArmParticles(arm);
        }
        ACTIVE_DEFINITION_SOURCE.put(arm, sourceKey);
    }

    /**
     * The level and player are compared by identity, so contexts stored for a different level or
     * player object are ignored and EMPTY is used.
     */
    private static TriggerContext resolveTriggerContext(class_310 client, class_1306 arm) {
        if (client == null || client.field_1687 != triggerLevel || client.field_1724 != triggerPlayer) {
            return TriggerContext.EMPTY;
        }
        return TRIGGER_CONTEXTS.getOrDefault(arm, TriggerContext.EMPTY);
    }

    /**
     * Builds one arm's trigger state for this update. Jump, landing and attack are edge-detected
     * against the previous call's state for the same arm, so the first call per arm only
     * initializes.
     */
    private static TriggerContext updateTriggerContext(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null || client.field_1687 == null || arm == null) {
            return TriggerContext.EMPTY;
        }

        class_746 player = client.field_1724;
        TriggerRuntimeState runtime = LAST_TRIGGER_STATE.computeIfAbsent(arm, key -> new TriggerRuntimeState());

        boolean onGround = player.method_24828();
        class_243 move = player.method_18798();
        double horizontalSq = move.field_1352 * move.field_1352 + move.field_1350 * move.field_1350;
        // A squared length above 1.0E-4 means a horizontal speed above 0.01 in the same units as
        // the motion vector.
        boolean movingHorizontal = horizontalSq > 1.0E-4D;
        boolean movementInput = client.field_1690 != null && (
            client.field_1690.field_1894.method_1434()
                || client.field_1690.field_1881.method_1434()
                || client.field_1690.field_1913.method_1434()
                || client.field_1690.field_1849.method_1434()
        );
        boolean swimming = player.method_5681() || player.method_5799();
        // Sprinting and walking both need actual motion or held movement input. Walking also needs
        // ground contact and excludes sprinting and swimming.
        boolean sprinting = player.method_5624() && (movingHorizontal || movementInput);
        boolean walking = (movingHorizontal || movementInput) && onGround && !sprinting && !swimming;
        float fallDistance = Math.max(0.0f, (float) player.field_6017);
        // Falling needs downward velocity beyond 0.03 as well as a positive fall distance, so
        // small dips at a jump's apex do not count.
        boolean falling = !onGround && move.field_1351 < -0.03D && fallDistance > 0.0f;
        boolean attackKeyDown = client.field_1690 != null && client.field_1690.field_1886.method_1434();
        boolean useKeyDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        class_239 hit = client.field_1765;
        boolean aimingBlock = hit != null && hit.method_17783() == class_239.class_240.field_1332;
        boolean isMainArm = arm == player.method_6068();
        class_1268 armHand = resolveHand(player, arm);
        boolean swinging = player.field_6252 && player.field_6266 == armHand;

        boolean usingItem = player.method_6115() && useKeyDown
            && !UseItemStateMachine.shouldMaskVanillaHornUse(player, player.method_6058());
        class_1268 usedHand = usingItem ? player.method_6058() : null;
        boolean useItem = usingItem && usedHand == armHand;

        UseActionTracker.Trigger useTrigger = UseActionTracker.peekTrigger();
        long useEpoch = UseActionTracker.peekEpoch();
        class_1268 useEventHand = useTrigger != null ? useTrigger.hand() : UseActionTracker.peekLastHand();
        boolean useHandMatches = useEventHand == armHand;
        class_1268 trackedAttackHand = AttackActionTracker.peekLastRecordedHand();
        long attackEpoch = AttackActionTracker.peekEpoch();
        long miningEpoch = MiningActionTracker.peekEpoch();
        // When no hand has been recorded, attack epochs are credited to the main arm only.
        boolean attackHandMatches = trackedAttackHand == null ? isMainArm : trackedAttackHand == armHand;
        boolean mining = isMainArm && MiningActionTracker.isMiningActive() && aimingBlock;
        boolean jumpPulse = false;
        boolean landingPulse = false;
        boolean attackingPulse = false;
        boolean miningPulse = false;
        boolean useItemPulse = false;
        boolean attackTrackerPulse = false;
        // Epochs are consumed here, before the initialized check, so even the first call for an
        // arm takes pending attack and mining epochs. An epoch of 0 or less never pulses, because
        // the stored default is 0.
        if (attackHandMatches) {
            long lastSeenAttackEpoch = LAST_ATTACK_TRIGGER_EPOCH.getOrDefault(arm, 0L);
            if (attackEpoch > lastSeenAttackEpoch) {
                attackTrackerPulse = true;
                LAST_ATTACK_TRIGGER_EPOCH.put(arm, attackEpoch);
            }
        }
        boolean miningTrackerPulse = false;
        if (isMainArm) {
            long lastSeenMiningEpoch = LAST_MINING_TRIGGER_EPOCH.getOrDefault(arm, 0L);
            if (miningEpoch > lastSeenMiningEpoch) {
                miningTrackerPulse = true;
                LAST_MINING_TRIGGER_EPOCH.put(arm, miningEpoch);
            }
        }

        if (runtime.initialized) {
            // Leaving the ground counts as a jump only with upward speed above 0.04 or the jump
            // key held, so stepping off a ledge is not a jump.
            boolean jumpTransition = !onGround && runtime.lastOnGround && (move.field_1351 > 0.04D || (client.field_1690 != null && client.field_1690.field_1903.method_1434()));
            if (jumpTransition) {
                runtime.jumpEventId++;
                // A grace of 2 makes jumpPulse true on the transition call and on the next call,
                // then false.
                runtime.jumpGraceTicks = 2;
            }
            if (runtime.jumpGraceTicks > 0) {
                jumpPulse = true;
                runtime.jumpGraceTicks--;
            }

            boolean landingTransition = onGround && !runtime.lastOnGround;
            if (landingTransition) {
                runtime.landingEventId++;
                runtime.landingGraceTicks = 2;
            }
            // The landing grace is cancelled as soon as the player leaves the ground again.
            if (onGround && runtime.landingGraceTicks > 0) {
                landingPulse = true;
                runtime.landingGraceTicks--;
            } else if (!onGround) {
                runtime.landingGraceTicks = 0;
            }

            // This is a rising edge of this hand's swing, or a fresh attack key press on the main
            // arm only.
            boolean attackTransition = (swinging && !runtime.lastSwinging) || (isMainArm && attackKeyDown && !runtime.lastAttackKeyDown);
            if (attackTransition || attackTrackerPulse) {
                runtime.attackEventId++;
                attackingPulse = true;
            }
            if (miningTrackerPulse) {
                runtime.miningEventId++;
                miningPulse = true;
            }

            if (useHandMatches) {
                long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
                if (useEpoch > lastSeenEpoch) {
                    useItemPulse = true;
                    LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
                }
            }
        } else {
            runtime.initialized = true;
            if (attackTrackerPulse) {
                runtime.attackEventId++;
                attackingPulse = true;
            }
            if (miningTrackerPulse) {
                runtime.miningEventId++;
                miningPulse = true;
            }
            if (useHandMatches) {
                long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
                if (useEpoch > lastSeenEpoch) {
                    useItemPulse = true;
                    LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
                }
            }
        }

        runtime.lastOnGround = onGround;
        runtime.lastAttackKeyDown = attackKeyDown;
        runtime.lastSwinging = swinging;

        mining = mining || miningPulse;
        useItem = useItem || useItemPulse;

        // Unlike the other ids, which are running counters, the use id is the tracker epoch itself
        // and is 0 on calls without a use pulse.
        long useItemEventId = useItemPulse ? useEpoch : 0L;
        return new TriggerContext(
            jumpPulse,
            landingPulse,
            walking,
            sprinting,
            swimming,
            falling,
            fallDistance,
            attackingPulse,
            useItem,
            mining,
            runtime.jumpEventId,
            runtime.landingEventId,
            runtime.attackEventId,
            runtime.miningEventId,
            useItemEventId
        );
    }

    private static boolean isDamageableAttackTarget(class_239 hit) {
        if (!(hit instanceof class_3966 entityHit)) {
            return false;
        }
        class_1297 entity = entityHit.method_17782();
        if (entity == null) {
            return false;
        }
        return entity.method_5805()
            && !entity.method_7325()
            && entity.method_5732()
            && !entity.method_5655();
    }

    /**
     * The arm on the player's method_6068 side maps to field_5808 and the other arm to field_5810.
     * A null player or arm falls back to field_5808.
     */
    private static class_1268 resolveHand(class_746 player, class_1306 arm) {
        if (player == null || arm == null) {
            return class_1268.field_5808;
        }
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (arm == class_1306.field_6183) {
            return mainRight ? class_1268.field_5808 : class_1268.field_5810;
        }
        return mainRight ? class_1268.field_5810 : class_1268.field_5808;
    }

    private static boolean isParticleSuppressedByActiveItemAnimation(class_1306 arm) {
        if (arm == null) {
            return false;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
        // Boolean.TRUE.equals treats a null disable_all_particles as false.
        return entry != null && Boolean.TRUE.equals(entry.disable_all_particles);
    }

}
