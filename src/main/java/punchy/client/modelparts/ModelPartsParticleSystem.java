/*
 * Parses particle effect strings into specs, spawns particles from arm bones, held items or block
 * faces, simulates them, and draws them as billboard quads for each arm. tickTriggers rebuilds
 * per-arm trigger state, and the per-frame emit methods use it, along with pulses, intervals or
 * rates, to decide when to spawn. Particles live either in the arm's render-root space, moved by
 * tickRenderParticles and drawn by renderForArm, or in world space, advanced by
 * advanceWorldParticles and drawn by renderReleasedParticlesInWorld. A local particle becomes a
 * world one once captureParticleRelease stores a snapshot that applyPendingWorldReleaseSnapshot
 * applies. setRenderRoot supplies the root, inverse and frame that the local-space math reads.
 */
package punchy.client.modelparts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongConsumer;
import net.minecraft.class_11659;
import net.minecraft.class_12245;
import net.minecraft.class_12247;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_630;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.glow.ArmClipPulses;
import punchy.client.glow.GlowIris;
import punchy.client.glow.GlowRender;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.ModelPartAccessor;
import punchy.mixin.client.accessor.RenderPipelinesAccessor;
import punchy.mixin.client.accessor.RenderTypeAccessor;

/**
 * Renders particle emitters attached to model parts.
 *
 * Drives hand-model particle emitters separately for each arm, using static per-arm maps. Active
 * emitters live for a fixed number of ticks; passive emitters fire from trigger conditions and
 * pulse events.
 *
 * Per-arm render particles and render roots live in static EnumMaps keyed by class_1306, so all
 * state is shared across calls. renderForArm draws the model-space particles for one arm;
 * renderReleasedParticlesInWorld draws the world-pass ones for every arm.
 *
 * Holds the particles spawned by the render and item pipelines, kept per arm (class_1306 key) so
 * each arm keeps its own list.
 *
 * Live particles are kept per hand. Each list is created on first use by either spawn method.
 */
public final class ModelPartsParticleSystem {

    /**
     * Shared tolerance for time and size comparisons. An emitter stops once its age passes
     * emit_for + 0.0001 s, and a particle whose eased size is 0.0001 or less is skipped when
     * drawing.
     */
    private static final float EPS = 0.0001F;
    /**
     * Converts orbit speeds given in turns per second into radians per tick (speed * TWO_PI / 20,
     * so 1 turn/s gives about 0.314 rad/tick). It also spaces the orbit phases of a burst evenly
     * around the circle.
     */
    private static final float TWO_PI = (float) (Math.PI * 2.0D);
    // Blur ghost build: slightly inflated composite with low alpha
    private static final float EMISSIVE_BLUR_SCALE = 1.08f;
    /**
     * Base alpha factor of the blur copy. It is multiplied by 1 + 1.5 * extraGlow, so at full
     * extra glow it reaches 0.40 * 2.5 = 1.0 before the min(1) cap.
     */
    private static final float EMISSIVE_BLUR_ALPHA = 0.40f;
    /**
     * Starting colour factor of the blur copy, raised by 0.40 * extraGlow. At extra glow 1.0 it
     * reaches 1.0, so the blur keeps the emissive colour unchanged.
     */
    private static final float EMISSIVE_BLUR_COLOR = 0.60f;

    // Delay before item particles are released to the world renderer.
    private static final long ITEM_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 25_000_000L;
    // Bedrock bone particles are released to the world path without delay.
    private static final long BEDROCK_BONE_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 0L;
    /**
     * Default distance, in world units, that pushBehindLocalLayer moves a world-pass preview away
     * from the camera. Parsed world_preview_bias values are limited to 0..0.05.
     */
    private static final float DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS = 0.0015f;
    /**
     * Every block-face spawn point is lifted this far along the face's outward normal, so it sits
     * 0.0015 blocks outside the surface rather than exactly on it.
     */
    private static final double BLOCK_FACE_SURFACE_EPSILON = 0.0015d;
    private static final double PARTICLE_COLLISION_SURFACE_EPSILON = 0.0025d;
    private static final double PARTICLE_COLLISION_REST_EPSILON = 0.0035d;
    /**
     * All-zero offset, so ghostAnchorRenderOffsetForArm returns a zero vector for both arms even
     * after the left-arm mirroring.
     */
    private static final Vector3f GHOST_ANCHOR_RENDER_OFFSET = new Vector3f(0.0f, 0.0f, 0.0f);
    /**
     * A world particle counts as hidden only when the ray's block hit lies more than 0.22 + 0.01
     * blocks nearer the camera than the particle. With the particle 3.0 blocks away, a hit at 2.8
     * does not hide it, but a hit at 2.7 does.
     */
    private static final double PARTICLE_OCCLUSION_ENTRY_MARGIN = 0.22d;
    private static final double PARTICLE_OCCLUSION_EPSILON = 0.01d;
    /**
     * Frame rate for _0.png sprite sequences. At 20 ticks per second a particle advances 0.6
     * frames per tick, so frame 3 is reached at age 5 ticks.
     */
    private static final float PARTICLE_TEXTURE_ANIMATION_FPS = 12.0f;
    /**
     * Upper bound on particles per spawn event. Both the parsed count/burst value and the eased
     * count in each spawn path are limited to 120.
     */
    private static final int MAX_PARTICLES_PER_EVENT = 120;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Per-arm last clip, last clip time and last processed game tick. onHandlerTick uses it to do
     * its work at most once per game tick.
     */
    private static final EnumMap<class_1306, PlaybackState> PLAYBACK = new EnumMap<>(class_1306.class);
    /**
     * Keyframe events queued per arm. emitPendingForParts and emitPendingForRenderBones spawn them
     * only when PENDING_TICK equals the current game tick.
     */
    private static final EnumMap<class_1306, List<PendingParticleEvent>> PENDING = new EnumMap<>(class_1306.class);
    /**
     * Game tick that the queued PENDING events belong to. A mismatch with the level's current tick
     * makes both emitPending methods return without spawning.
     */
    private static final EnumMap<class_1306, Long> PENDING_TICK = new EnumMap<>(class_1306.class);
    /**
     * Game tick whose pending events were already spawned. Because emitPendingForParts and
     * emitPendingForRenderBones both check it, one tick's events are spawned by only one of them.
     */
    private static final EnumMap<class_1306, Long> EMITTED_TICK = new EnumMap<>(class_1306.class);
    /**
     * Per-arm ActiveEmitter list that emitFromActiveEmittersRender advances every render-bone
     * frame. Each entry is dropped once its age passes its tick lifetime.
     */
    private static final EnumMap<class_1306, List<ActiveEmitter>> EMITTERS = new EnumMap<>(class_1306.class);
    /**
     * Time of the previous active-emitter frame. A missing value means this is the first frame,
     * which is then counted as 1/60 s.
     */
    private static final EnumMap<class_1306, Long> LAST_EMITTER_RENDER_NANOS = new EnumMap<>(class_1306.class);
    /**
     * Passive emitters per arm, keyed by the trimmed effect string. The emit methods drop any
     * entry whose string is no longer listed, so a re-listed effect starts again at age zero.
     */
    private static final EnumMap<class_1306, Map<String, PassiveEmitter>> DEFINITION_EMITTERS = new EnumMap<>(class_1306.class);
    /**
     * Time of the last definition-emitter frame per arm, used to derive the frame delta. It is
     * removed whenever the effect list empties or the source changes.
     */
    private static final EnumMap<class_1306, Long> LAST_DEFINITION_EMITTER_NANOS = new EnumMap<>(class_1306.class);
    /**
     * Per-arm edge-detection memory (last ground, swing and attack-key state, grace counters,
     * event ids) that updateTriggerContext reads and updates on each call.
     */
    private static final EnumMap<class_1306, TriggerRuntimeState> LAST_TRIGGER_STATE = new EnumMap<>(class_1306.class);
    /**
     * Highest UseActionTracker epoch already turned into a use-item pulse for each arm, so each
     * new epoch pulses once per arm.
     */
    private static final EnumMap<class_1306, Long> LAST_USE_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    /**
     * Highest AttackActionTracker epoch already seen per arm. An increase is treated as an attack
     * pulse, but only for the arm whose hand matches the tracked hand.
     */
    private static final EnumMap<class_1306, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    /**
     * Highest MiningActionTracker epoch seen per arm. Only the main arm ever advances it.
     */
    private static final EnumMap<class_1306, Long> LAST_MINING_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    /**
     * Trigger contexts that tickTriggers stores for each arm. The emit methods read them through
     * resolveTriggerContext, which refuses them when the level or player has changed.
     */
    private static final EnumMap<class_1306, TriggerContext> TRIGGER_CONTEXTS = new EnumMap<>(class_1306.class);
    /**
     * Level that the trigger state belongs to. When tickTriggers sees a different level, all
     * trigger tracking is re-baselined.
     */
    private static class_1937 triggerLevel;
    /**
     * Player that the trigger state belongs to, compared by identity in the same way as
     * triggerLevel.
     */
    private static class_746 triggerPlayer;
    /**
     * Live particles per arm, both local-space and world-space. Every spawn path adds to it,
     * tickRenderParticles and advanceWorldParticles remove expired entries, and both render passes
     * read it.
     */
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    /**
     * Animation time window per arm, refreshed by onHandlerTick and consumed by
     * consumeItemAnimationPulse.
     */
    private static final EnumMap<class_1306, AnimationTriggerWindow> ANIMATION_TRIGGER_WINDOWS = new EnumMap<>(class_1306.class);
    /**
     * Render root as of the previous simulation step. tickRenderParticles combines it with the
     * current root to carry local particles through arm movement.
     */
    private static final EnumMap<class_1306, Matrix4f> LAST_SIM_ROOT = new EnumMap<>(class_1306.class);
    /**
     * Time of the previous tickRenderParticles call per arm. A missing value makes the first step
     * count as 1/60 s.
     */
    private static final EnumMap<class_1306, Long> LAST_SIM_NANOS = new EnumMap<>(class_1306.class);
    /**
     * Previous camera position per arm, used by resolveCameraMotionPixels to measure camera travel
     * between frames.
     */
    private static final EnumMap<class_1306, class_243> LAST_CAMERA_POS = new EnumMap<>(class_1306.class);
    /**
     * Previous camera rotation per arm, used by resolveCameraTurnPixels to measure how far the
     * view turned.
     */
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_ROT = new EnumMap<>(class_1306.class);
    /**
     * Rotation from the previous camera orientation to the current one, expressed in current
     * camera-local axes. With a shader pack active, tickRenderParticles turns it into the
     * synthetic-world-local delta.
     */
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(class_1306.class);
    /**
     * Texture found through a particle definition, keyed by the lower-cased type id. Failures are
     * cached as null and detected with containsKey, so a failed lookup is not retried until
     * resetAll clears the cache.
     */
    private static final Map<String, class_2960> PARTICLE_TEXTURE_CACHE = new HashMap<>();
    /**
     * Number of consecutive sprite frames found for each _0.png texture. It is probed once and
     * reused until resetAll.
     */
    private static final Map<class_2960, Integer> PARTICLE_ANIM_FRAME_COUNT_CACHE = new HashMap<>();
    /**
     * Copy of the latest render root per arm. It maps the arm's local particle space into render
     * space, and tickRenderParticles, renderForArm and the spawn paths read it.
     */
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT = new EnumMap<>(class_1306.class);
    /**
     * Inverse of RENDER_ROOT, kept in step by setRenderRoot. It turns render-space bone transforms
     * and camera deltas into root space.
     */
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);
    /**
     * Optional root that resolveRenderRootBase and resolveRenderRootRenderDelta prefer over
     * RENDER_ROOT when present.
     */
    private static final EnumMap<class_1306, Matrix4f> EXACT_INHAND_GHOST_ROOT = new EnumMap<>(class_1306.class);
    /**
     * Which definition path last drove each arm, either "render_bones" or "item_render". A switch
     * between them purges that arm's particles and emitters.
     */
    private static final EnumMap<class_1306, String> ACTIVE_DEFINITION_SOURCE = new EnumMap<>(class_1306.class);
    /**
     * Shader-pack state seen on the previous frame, null before the first one. A flip resets every
     * arm because local particles were simulated in the other mode's axes.
     */
    private static Boolean LAST_SHADER_PACK_STATE = null;
    /**
     * Per-arm timestamp that keeps maybeLogParticleDebugState from running its counts more than
     * once every 0.5 s.
     */
    private static final EnumMap<class_1306, Long> LAST_DEBUG_LOG_NANOS = new EnumMap<>(class_1306.class);
    /**
     * Per-arm timestamp for maybeLogGlowDefinition's once-per-second limit.
     */
    private static final EnumMap<class_1306, Long> LAST_GLOW_DEFINITION_LOG_NANOS = new EnumMap<>(class_1306.class);
    /**
     * Last held-item-plus-effects signature per arm. A changed signature bypasses
     * maybeLogGlowDefinition's one-second limit.
     */
    private static final EnumMap<class_1306, String> LAST_GLOW_DEFINITION_SIGNATURES = new EnumMap<>(class_1306.class);
    /**
     * Per-arm timestamp for maybeLogGlowRender's once-per-second limit.
     */
    private static final EnumMap<class_1306, Long> LAST_GLOW_RENDER_LOG_NANOS = new EnumMap<>(class_1306.class);
    /**
     * Texture used when a particle carries none, and the final fallback of
     * resolveCustomParticleTexture.
     */
    private static final class_2960 DEFAULT_PARTICLE_TEXTURE = class_2960.method_60655("minecraft", "textures/particle/flame.png");
    // Translucent emissive entity pipeline for glowing particles; no depth write, no culling.
    private static final RenderPipeline PARTICLE_EMISSIVE_OVERLAY_PIPELINE = RenderPipelinesAccessor.punchy$register(
            RenderPipeline.builder(RenderPipelinesAccessor.punchy$getMatricesFogLightDirSnippet())
                    .withLocation("pipeline/punchy_particle_emissive_overlay")
                    .withVertexShader("core/entity")
                    .withFragmentShader("core/entity")
                    .withShaderDefine("EMISSIVE")
                    .withShaderDefine("NO_OVERLAY")
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withSampler("Sampler0")
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .withDepthWrite(false)
                    .withDepthTestFunction(com.mojang.blaze3d.platform.DepthTestFunction.LEQUAL_DEPTH_TEST)
                    .withCull(false)
                    .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
                    .build()
    );
    /**
     * One emissive render type per (texture, blur, clamp) combination, built on first use by
     * particleEmissiveOverlay and then reused.
     */
    private static final Map<ParticleEmissiveKey, class_1921> PARTICLE_EMISSIVE_OVERLAY_TYPES = new HashMap<>();
    // Regular (non-emissive) particle pipeline: translucent entity shader that also samples the lightmap (Sampler2).
    private static final RenderPipeline PARTICLE_LIT_PIPELINE = RenderPipelinesAccessor.punchy$register(
            RenderPipeline.builder(RenderPipelinesAccessor.punchy$getMatricesFogLightDirSnippet())
                    .withLocation("pipeline/punchy_particle_lit")
                    .withVertexShader("core/entity")
                    .withFragmentShader("core/entity")
                    .withShaderDefine("NO_OVERLAY")
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withSampler("Sampler0")
                    .withSampler("Sampler2")
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .withDepthWrite(false)
                    .withDepthTestFunction(com.mojang.blaze3d.platform.DepthTestFunction.LEQUAL_DEPTH_TEST)
                    .withCull(false)
                    .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
                    .build()
    );
    /**
     * Lit render type per texture, created lazily by particleLitRenderType.
     */
    private static final Map<class_2960, class_1921> PARTICLE_LIT_TYPES = new HashMap<>();
    /**
     * Level time plus partial tick at the previous advanceWorldParticles call. NaN means there is
     * no previous step, so the next step uses zero elapsed time.
     */
    private static double lastWorldSimulationTick = Double.NaN;
    /**
     * Level that world particles were simulated in. A different level makes advanceWorldParticles
     * discard all particles and frames first.
     */
    private static class_1937 simulationLevel;

    /**
     * All state is static, so the class is never instantiated.
     */
    private ModelPartsParticleSystem() {
    }

    /**
     * Clears the arm's emitter and controller state but keeps particles that can survive without
     * it. Locked-in-model particles always go. A local particle without a ready release snapshot
     * also goes unless particles stay enabled and a frame is known. Because purgeArmParticles
     * removes the arm's list from the map, the filtered list is put back afterwards. The frame is
     * stored as a detached frame, so the next advanceHiddenEmitters releases the survivors into
     * world space.
     */
    public static void resetArm(class_1306 arm) {
        if (arm == null) {
            return;
        }
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        // The frame is read before anything is cleared. It prefers the frame from the most recent
        // setRenderRoot and falls back to a detached frame left by an earlier reset.
        ParticleFrame frame = LAST_PARTICLE_FRAME.getOrDefault(arm, DETACHED_FRAMES.get(arm));
        // Particles are preserved only while they are enabled and no active item animation entry
        // sets disable_all_particles.
        boolean preserve = PunchyConfig.enableParticles()
                && !isParticleSuppressedByActiveItemAnimation(arm);
        clearArmControllerState(arm);
        // Example: with preserve false, a local particle whose snapshot is ready survives (it can
        // still become a world particle), while one without a snapshot is removed. World-space
        // particles are never removed here.
        if (particles != null) {
            particles.removeIf(particle -> particle.lockInModel
                    || (particle.localSpace
                    && !particle.pendingReleaseSnapshotReady
                    && (!preserve || frame == null)));
        }
        // This also wipes roots, camera memory and simulation times. The local reference to the
        // filtered list is unaffected and is restored just below.
        purgeArmParticles(arm);
        if (particles != null && !particles.isEmpty()) {
            ACTIVE_RENDER_PARTICLES.put(arm, particles);
            if (preserve && frame != null) {
                DETACHED_FRAMES.put(arm, frame);
            }
        }
        // Held definitions stay while preserving, so advanceHiddenEmitters can keep firing
        // animation pulses for an arm that is no longer drawn.
        if (!preserve) {
            HELD_DEFINITIONS.remove(arm);
        }
    }

    /**
     * Drops only playback and keyframe-emitter state. Definition emitters, particles, roots and
     * frames are left in place.
     */
    public static void clearArmAnimationState(class_1306 arm) {
        if (arm == null) {
            return;
        }
        // Removing PLAYBACK resets lastProcessedTick, so the next onHandlerTick runs even if it
        // falls in the same game tick.
        PLAYBACK.remove(arm);
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTED_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);
        ANIMATION_TRIGGER_WINDOWS.remove(arm);
    }

    /**
     * Controller-level reset: animation state plus definition emitters, their timing and the
     * source tag. Particles themselves are kept.
     */
    public static void clearArmControllerState(class_1306 arm) {
        if (arm == null) {
            return;
        }
        clearArmAnimationState(arm);
        DEFINITION_EMITTERS.remove(arm);
        LAST_DEFINITION_EMITTER_NANOS.remove(arm);
        ACTIVE_DEFINITION_SOURCE.remove(arm);
    }

    /**
     * Same scope as clearArmAnimationState. Definition emitters and particles stay.
     */
    public static void resetArmPlayback(class_1306 arm) {
        clearArmAnimationState(arm);
    }

    /**
     * Leaves LAST_PARTICLE_FRAME, DETACHED_FRAMES and HELD_DEFINITIONS untouched.
     */
    public static void purgeArmParticles(class_1306 arm) {
        if (arm == null) {
            return;
        }
        // Drops the particles and every per-arm simulation, camera and root memory. The next frame
        // therefore starts from first-frame defaults: a 1/60 s step, zero camera delta and no root
        // delta.
        ACTIVE_RENDER_PARTICLES.remove(arm);
        LAST_SIM_ROOT.remove(arm);
        LAST_SIM_NANOS.remove(arm);
        LAST_CAMERA_POS.remove(arm);
        LAST_CAMERA_ROT.remove(arm);
        LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.remove(arm);
        RENDER_ROOT.remove(arm);
        RENDER_ROOT_INV.remove(arm);
        EXACT_INHAND_GHOST_ROOT.remove(arm);
    }

    public static void resetAll() {
        // Frames and held definitions are cleared before the per-arm loop, so resetArm finds no
        // frame and keeps no local particle for later release.
        HELD_DEFINITIONS.clear();
        DETACHED_FRAMES.clear();
        LAST_PARTICLE_FRAME.clear();
        // Clip pulse tracking is reset together with the particle state so that no stale pulse
        // fires against the emptied emitters.
        ArmClipPulses.reset();
        for (class_1306 arm : class_1306.values()) {
            resetArm(arm);
            // resetArm may put a filtered list back, so purging afterwards leaves every arm with
            // no particles at all.
            purgeArmParticles(arm);
        }
        DETACHED_FRAMES.clear();
        lastWorldSimulationTick = Double.NaN;
        simulationLevel = null;
        ParticleSpaceTransform.reset();
        PARTICLE_TEXTURE_CACHE.clear();
        PARTICLE_ANIM_FRAME_COUNT_CACHE.clear();
        // Re-baselines the tracker epochs so that actions recorded before the reset do not fire
        // pulses afterwards.
        resetTriggerTracking();
        triggerLevel = null;
        triggerPlayer = null;
    }

    /**
     * Stores each tracker's current epoch for every arm. From now on only epochs that increase
     * after this call produce pulses, and the trigger contexts are dropped until tickTriggers
     * rebuilds them.
     */
    private static void resetTriggerTracking() {
        LAST_TRIGGER_STATE.clear();
        TRIGGER_CONTEXTS.clear();
        for (class_1306 arm : class_1306.values()) {
            LAST_ATTACK_TRIGGER_EPOCH.put(arm, AttackActionTracker.peekEpoch());
            LAST_USE_TRIGGER_EPOCH.put(arm, UseActionTracker.peekEpoch());
            LAST_MINING_TRIGGER_EPOCH.put(arm, MiningActionTracker.peekEpoch());
        }
    }

    /**
     * Rebuilds each arm's TriggerContext. When the client's level or player differs from the last
     * seen pair, tracking is re-baselined first so edge memory from another world cannot produce
     * pulses. The jump and landing grace counters count calls of this method.
     */
    public static void tickTriggers(class_310 client) {
        class_1937 level = client == null ? null : client.field_1687;
        class_746 player = client == null ? null : client.field_1724;
        if (level != triggerLevel || player != triggerPlayer) {
            resetTriggerTracking();
            triggerLevel = level;
            triggerPlayer = player;
        }

        for (class_1306 arm : class_1306.values()) {
            TRIGGER_CONTEXTS.put(arm, updateTriggerContext(client, arm));
        }
    }

    /**
     * Records the root matrix an arm is rendered with. It keeps a copy, an inverse for root-space
     * conversions, and a ParticleFrame for releasing particles while the arm is hidden. The frame
     * is stored only when a camera position and a hand-to-world matrix are available, so
     * LAST_PARTICLE_FRAME can lag behind RENDER_ROOT.
     */
    public static void setRenderRoot(class_1306 arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        // A copy is stored so later changes by the caller to its matrix do not move the stored
        // root.
        Matrix4f root = new Matrix4f(rootRenderMatrix);
        RENDER_ROOT.put(arm, root);
        class_310 client = class_310.method_1551();
        Matrix4f handToWorld = ParticleSpaceTransform.handToWorld(RenderSystem.getModelViewMatrix());
        if (client != null && client.field_1773 != null && handToWorld != null) {
            class_4184 camera = client.field_1773.method_19418();
            if (camera != null && camera.method_71156() != null) {
                // The frame gets its own copy of the root, separate from the RENDER_ROOT entry.
                LAST_PARTICLE_FRAME.put(arm, new ParticleFrame(new Matrix4f(root), handToWorld, camera.method_71156()));
            }
        }
        RENDER_ROOT_INV.put(arm, new Matrix4f(root).invert());
    }

    /**
     * Stores a copy of the root that resolveRenderRootBase and resolveRenderRootRenderDelta prefer
     * over RENDER_ROOT.
     */
    public static void setExactInHandGhostRoot(class_1306 arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        EXACT_INHAND_GHOST_ROOT.put(arm, new Matrix4f(rootRenderMatrix));
    }

    /**
     * Per-game-tick animation hook. It refreshes the arm's trigger window from the handler's clip
     * and time and clears keyframe queues and active emitters. It then remembers the clip and time
     * so that the next window starts where this one ended.
     */
    public static void onHandlerTick(class_310 client, class_1306 arm, PoseHandler handler) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (client == null || client.field_1687 == null || arm == null || handler == null) {
            return;
        }
        long gameTick = client.field_1687.method_75260();

        PlaybackState state = PLAYBACK.computeIfAbsent(arm, key -> new PlaybackState());
        // Repeated calls in the same game tick return here, so the window's previous time is not
        // overwritten by a second call.
        if (state.lastProcessedTick == gameTick) {
            return;
        }
        state.lastProcessedTick = gameTick;

        AnimationClip clip = handler.getCurrentClip();
        boolean active = handler.isPlaying() && clip != null;
        // When nothing plays, the clip is forgotten, so the next clip that starts counts as a clip
        // change with a window beginning just before zero.
        if (!active) {
            state.lastClip = null;
            state.lastTime = 0.0f;
            PENDING.remove(arm);
            PENDING_TICK.remove(arm);
            EMITTERS.remove(arm);
            LAST_EMITTER_RENDER_NANOS.remove(arm);
            ANIMATION_TRIGGER_WINDOWS.remove(arm);
            return;
        }

        float currentTime = handler.getCurrentTime();
        // The window spans from the last remembered time to currentTime. With a different clip it
        // starts at -EPS, so a timecode of 0 still fires.
        updateAnimationTriggerWindow(arm, state.lastClip, state.lastTime, clip, currentTime);
        // Keep the per-arm trigger window above, but do not schedule pending keyframe events.
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);

        state.lastClip = clip;
        state.lastTime = currentTime;
    }

    /**
     * Spawns one tick's queued keyframe events as level particles placed from the model parts' own
     * transforms. It does so at most once per game tick per arm.
     */
    public static void emitPendingForParts(class_310 client, class_1306 arm, Map<String, class_630> parts) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (client == null || client.field_1687 == null || client.field_1724 == null || arm == null || parts == null || parts.isEmpty()) {
            return;
        }
        Long pendingTick = PENDING_TICK.get(arm);
        // Events are queued for a specific game tick. Events from an older tick are not spawned
        // late.
        if (pendingTick == null || pendingTick != client.field_1687.method_75260()) {
            return;
        }
        // Skips events that were already spawned this tick by either emitPending method.
        if (EMITTED_TICK.getOrDefault(arm, Long.MIN_VALUE) == pendingTick) {
            return;
        }
        List<PendingParticleEvent> events = PENDING.get(arm);
        // An empty queue still marks the tick as handled, so neither method checks it again this
        // tick.
        if (events == null || events.isEmpty()) {
            EMITTED_TICK.put(arm, pendingTick);
            return;
        }

        class_746 player = client.field_1724;
        for (PendingParticleEvent pending : events) {
            spawnEvent(client, player, arm, parts, pending);
        }
        // The queue is cleared after spawning, and EMITTED_TICK records the tick as done.
        events.clear();
        EMITTED_TICK.put(arm, pendingTick);
    }

    /**
     * Render-bone variant. It first advances the time-limited active emitters, which run every
     * frame, and then spawns this tick's queued events once, using render-space bone matrices.
     */
    public static void emitPendingForRenderBones(class_310 client, class_1306 arm, Map<String, Matrix4f> renderBoneTransforms) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        // Suppression resets the arm, discarding the emitters and the locked-in-model particles.
        if (isParticleSuppressedByActiveItemAnimation(arm)) {
            resetArm(arm);
            return;
        }
        if (client == null || client.field_1687 == null || client.field_1724 == null || arm == null || renderBoneTransforms == null
                || renderBoneTransforms.isEmpty()) {
            return;
        }

        class_746 player = client.field_1724;
        // Active emitters run before the pending-tick checks, so they keep emitting on frames
        // where no events are queued.
        emitFromActiveEmittersRender(client, player, arm, renderBoneTransforms);

        Long pendingTick = PENDING_TICK.get(arm);
        if (pendingTick == null || pendingTick != client.field_1687.method_75260()) {
            return;
        }
        if (EMITTED_TICK.getOrDefault(arm, Long.MIN_VALUE) == pendingTick) {
            return;
        }
        List<PendingParticleEvent> events = PENDING.get(arm);
        if (events == null || events.isEmpty()) {
            EMITTED_TICK.put(arm, pendingTick);
            return;
        }
        for (PendingParticleEvent pending : events) {
            spawnEventFromRender(client, player, arm, renderBoneTransforms, pending);
        }
        events.clear();
        EMITTED_TICK.put(arm, pendingTick);
    }

    /**
     * One spawn request. timelineTime is -1 for events not taken from a clip timeline, and scale
     * multiplies the eased count and velocity after being limited to 0..1.
     */
    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {
    }

    /**
     * Per-arm trigger snapshot. The booleans are either held states (walking, swimming and the
     * like) or short pulses. The event ids only increase, and consumePulseEvents compares them
     * with each emitter's last consumed id.
     */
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
         * Returned when there is no player, level or arm, or when the stored contexts belong to
         * another level or player. Every trigger is false.
         */
        private static final TriggerContext EMPTY = new TriggerContext(
                false, false, false, false, false, false, 0.0f, false, false, false, 0L, 0L, 0L, 0L, 0L
        );
    }

    /**
     * Memory carried between updateTriggerContext calls for one arm, used to detect transitions
     * such as leaving the ground.
     */
    private static final class TriggerRuntimeState {
        private boolean initialized;
        private boolean lastOnGround = true;
        private boolean lastAttackKeyDown;
        private boolean lastSwinging;
        /**
         * Calls for which the jump pulse stays true after a take-off. It is set to 2, so the pulse
         * lasts two calls.
         */
        private int jumpGraceTicks;
        /**
         * Same two-call grace for landing, but it is cleared at once if the player leaves the
         * ground again.
         */
        private int landingGraceTicks;
        /**
         * Counts take-offs. The value only increases, so an emitter can tell a new jump from one
         * it has already consumed.
         */
        private long jumpEventId;
        private long landingEventId;
        private long attackEventId;
        private long miningEventId;
    }

    /**
     * Per-arm playback memory used by onHandlerTick to build trigger windows.
     */
    private static final class PlaybackState {
        private AnimationClip lastClip;
        private float lastTime;
        /**
         * Long.MIN_VALUE never equals a real game tick, so the first onHandlerTick always runs.
         */
        private long lastProcessedTick = Long.MIN_VALUE;
    }

    /**
     * Emitter with a fixed lifetime driven by emitFromActiveEmittersRender. Age is in seconds, the
     * accumulator holds fractional rate emissions, and lastEmitNanos of 0 means it has never
     * emitted, so the first interval check passes.
     */
    private static final class ActiveEmitter {
        private final ParticleScriptSpec spec;
        private final int totalTicks;
        private float ageSeconds;
        private double accumulator;
        private long lastEmitNanos;

        private ActiveEmitter(ParticleScriptSpec spec, int totalTicks) {
            this.spec = spec;
            // A lifetime of at least one tick keeps the lifetime in seconds, ticks / 20, positive.
            this.totalTicks = Math.max(1, totalTicks);
            this.ageSeconds = 0.0F;
            this.accumulator = 0.0D;
            this.lastEmitNanos = 0L;
        }
    }

    /**
     * Emitter for one definition effect string. Each last*EventId field is the highest event id
     * already consumed, so each jump, landing, attack, mining or use event fires it once. lastTick
     * limits untimed specs to once per game tick, and lastAnimationWindowSerial ensures each
     * animation window is checked once.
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
            // Long.MIN_VALUE never matches a game tick, so an untimed spec can emit on its first
            // frame.
            this.lastTick = Long.MIN_VALUE;
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            // No real window has this serial, since window serials start at 1, so the first window
            // is always checked.
            this.lastAnimationWindowSerial = Long.MIN_VALUE;
            this.lastEmitNanos = 0L;
        }
    }

    /**
     * Clip time span covered since the previous onHandlerTick. serial increases on each update,
     * letting every emitter test a window exactly once. Times are in seconds. clipChanged and
     * looping decide how the span is tested.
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
     * Cache key for emissive overlay render types. The blur flag picks linear filtering, and clamp
     * picks the sampler variant.
     */
    private record ParticleEmissiveKey(class_2960 texture, boolean blur, boolean clamp) {
    }

    /**
     * Snapshot kept by emitDefinitionForItemRender. It holds the live emitter map, the frame the
     * item was last drawn with and the ArmClipPulses playback stamp. advanceHiddenEmitters
     * discards it when the stamp no longer matches.
     */
    private record HeldDefinition(Map<String, PassiveEmitter> emitters, ParticleFrame frame, long playback) {
    }

    /** Root pose, hand-to-world transform and camera position for one arm. */
    private record ParticleFrame(Matrix4f root, Matrix4f handToWorld, class_243 cameraPosition) {}

    /**
     * Held item definitions per arm, used to keep firing animation pulses while the arm is not
     * drawn.
     */
    private static final EnumMap<class_1306, HeldDefinition> HELD_DEFINITIONS = new EnumMap<>(class_1306.class);
    /**
     * Frame captured by the latest setRenderRoot. It is the frame that resetArm detaches and that
     * held definitions carry.
     */
    private static final EnumMap<class_1306, ParticleFrame> LAST_PARTICLE_FRAME = new EnumMap<>(class_1306.class);
    /**
     * Frames left by resetArm. advanceHiddenEmitters removes each one and releases that arm's
     * surviving local particles against it.
     */
    private static final EnumMap<class_1306, ParticleFrame> DETACHED_FRAMES = new EnumMap<>(class_1306.class);

    /**
     * Emit particles from definition particle_effects for the current arm render frame.
     */
    public static void emitDefinitionForRenderBones(
            class_310 client,
            class_1306 arm,
            Map<String, Matrix4f> renderBoneTransforms,
            List<String> definitionEffects
    ) {
        // With particles disabled the arm is reset on every call. This purges particles whose
        // snapshot is not ready and drops held definitions.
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
        if (client == null || client.field_1687 == null || client.field_1724 == null || arm == null || renderBoneTransforms == null || renderBoneTransforms.isEmpty()) {
            return;
        }
        // The render-bone path tags the arm as its source. If the item-render path drove it
        // before, that path's emitters and particles are purged first.
        resetDefinitionEmittersIfSourceChanged(arm, "render_bones");
        // An empty effect list drops the emitter state, so when effects reappear their emit_for
        // age starts again from zero.
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        // The first frame, with no stored time, is counted as 1/60 s. Later frames use real
        // elapsed time.
        float dt = last <= 0L ? (1.0f / 60.0f) : (float) ((now - last) / 1_000_000_000.0);
        // The delta is kept within 1/240 s and 0.1 s, so a 300 ms stall advances emitters by only
        // 0.1 s.
        dt = class_3532.method_15363(dt, 1.0f / 240.0f, 0.1f);

        Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, key -> new HashMap<>());
        Set<String> activeKeys = new HashSet<>();
        class_746 player = client.field_1724;
        long gameTick = client.field_1687.method_75260();
        // The context was built by tickTriggers. Reading it here makes all effects of this frame
        // see the same trigger state.
        TriggerContext triggerContext = resolveTriggerContext(client, arm);

        for (String rawEffect : definitionEffects) {
            if (rawEffect == null || rawEffect.isBlank()) {
                continue;
            }
            String effect = rawEffect.trim();
            // The key is recorded before parsing, so a string that fails to parse never keeps an
            // emitter but is parsed again on every frame it is listed.
            activeKeys.add(effect);
            PassiveEmitter emitter = emitters.get(effect);
            if (emitter == null) {
                // Parsing happens once per distinct string. Later frames reuse the emitter and its
                // spec.
                ParticleScriptSpec spec = parseParticleSpec(effect);
                if (spec == null) {
                    continue;
                }
                emitter = new PassiveEmitter(spec);
                emitters.put(effect, emitter);
            }

            // Age grows whether or not triggers match. With emit_for=2 the effect stops two
            // seconds after it first appeared in the list, not two seconds after its trigger first
            // matched.
            emitter.ageSeconds += dt;
            if (emitter.spec.emitForSeconds > 0.0f && emitter.ageSeconds > emitter.spec.emitForSeconds + EPS) {
                continue;
            }

            // Specs with no triggers match always. Animation-only specs also pass here and are
            // gated by the pulse check below.
            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }

            // Pulse-only specs fire once per new event. Specs that mix pulse triggers with held
            // ones also emit continuously below. triggerMining counts as both pulse and held, so a
            // mining spec is never pulse-only.
            boolean pulseOnly = hasOnlyPulseTriggers(emitter.spec);
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            if (pulseConfigured) {
                // consumePulseEvents records the consumed ids, so the same jump or attack does not
                // spawn again on later frames.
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

            // Interval mode spawns one event each time the interval has elapsed and ignores rate.
            // For example, emit_interval=0.5 spawns at most twice per second.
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

            // Rate mode adds rate * dt each frame and spawns whole units. With rate=30 and dt=1/60
            // that is 0.5 per frame, so one event every second frame. At most 24 events spawn per
            // frame, and any excess stays in the accumulator.
            if (emitter.spec.ratePerSecond > 0.0f) {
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

            // Specs with neither interval nor rate spawn at most once per game tick.
            // canEmitByInterval always passes for a zero interval and only records the time.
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

        if (!emitters.isEmpty()) {
            // Effects missing from this frame's list lose their emitter, so a re-added string
            // starts fresh.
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
        // Same disable handling as the render-bone path. resetArm also drops the arm's held
        // definition.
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
        // Unlike the render-bone path, this path needs only the item matrix and no bone map.
        if (client == null || client.field_1687 == null || client.field_1724 == null || arm == null || itemRenderMatrix == null) {
            return;
        }

        // Tags the item-render path as the source. A switch from the render-bone path purges that
        // arm's particles and emitters.
        resetDefinitionEmittersIfSourceChanged(arm, "item_render");
        maybeLogGlowDefinition(client, arm, itemRenderMatrix, definitionEffects);
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            // With no effects the held definition is dropped too, so advanceHiddenEmitters stops
            // firing this arm's pulses.
            HELD_DEFINITIONS.remove(arm);
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        // Same delta rule as the render-bone path: 1/60 s on the first frame, real elapsed time
        // afterwards.
        float dt = last <= 0L ? (1.0f / 60.0f) : (float) ((now - last) / 1_000_000_000.0);
        dt = class_3532.method_15363(dt, 1.0f / 240.0f, 0.1f);

        Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, key -> new HashMap<>());
        Set<String> activeKeys = new HashSet<>();
        class_746 player = client.field_1724;
        long gameTick = client.field_1687.method_75260();
        // One context is shared by all effects in this frame.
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
            if (emitter.spec.emitForSeconds > 0.0f && emitter.ageSeconds > emitter.spec.emitForSeconds + EPS) {
                continue;
            }

            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }

            boolean pulseOnly = hasOnlyPulseTriggers(emitter.spec);
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            if (pulseConfigured) {
                if (consumePulseEvents(emitter, arm, triggerContext)) {
                    // Pulse events spawn into item render space through the item matrix instead of
                    // through bones.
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
                    // Interval mode: one item-space event per elapsed interval, after which the
                    // loop moves on to the next effect.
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
                // Whole emissions due at the given rate, at most 24 per frame. For example,
                // rate=10 and dt=0.1 give exactly one event.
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

            // The once-per-game-tick limit for specs without interval or rate.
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

        if (emitters.isEmpty()) {
            HELD_DEFINITIONS.remove(arm);
        } else {
            // The held definition shares this live emitter map, so pulses fired while the arm is
            // hidden update the same emitter state. It carries the last frame and the current
            // playback stamp for later validation.
            HELD_DEFINITIONS.put(arm, new HeldDefinition(emitters, LAST_PARTICLE_FRAME.get(arm), ArmClipPulses.playback()));
        }
    }

    /**
     * Switching a given arm between the render-bone and item-render sources clears that arm's
     * emitters and particles. Calling again with the same source only re-records the tag.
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
     * Returns the stored context only when the client's level and player are the ones tickTriggers
     * last saw. Otherwise it returns EMPTY, so contexts from a previous world are never used.
     */
    private static TriggerContext resolveTriggerContext(class_310 client, class_1306 arm) {
        if (client == null || client.field_1687 != triggerLevel || client.field_1724 != triggerPlayer) {
            return TriggerContext.EMPTY;
        }
        return TRIGGER_CONTEXTS.getOrDefault(arm, TriggerContext.EMPTY);
    }

    /**
     * Builds one arm's trigger snapshot. Held states come straight from the player, input and
     * tracker state. Pulses come from comparing this call with the last one (ground, swing, attack
     * key) and from tracker epochs that increased. Event ids increase on each pulse so that every
     * passive emitter can consume each event exactly once.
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
        // Horizontal movement needs a squared speed above 1e-4, i.e. more than 0.01 in the
        // player's velocity units on the horizontal plane.
        boolean movingHorizontal = horizontalSq > 1.0E-4D;
        // Counts as movement input when any of the four key mappings checked below is held, so
        // pressing into a wall still reads as walking or sprinting.
        boolean movementInput = client.field_1690 != null && (
            client.field_1690.field_1894.method_1434()
                || client.field_1690.field_1881.method_1434()
                || client.field_1690.field_1913.method_1434()
                || client.field_1690.field_1849.method_1434()
        );
        boolean swimming = player.method_5681() || player.method_5799();
        // Sprinting needs the player's sprint state plus actual motion or input. Walking excludes
        // sprinting and swimming and also requires ground contact.
        boolean sprinting = player.method_5624() && (movingHorizontal || movementInput);
        boolean walking = (movingHorizontal || movementInput) && onGround && !sprinting && !swimming;
        float fallDistance = Math.max(0.0f, (float) player.field_6017);
        // Falling needs no ground contact, a downward velocity beyond 0.03 and a positive fall
        // distance. For example, a player sinking at -0.02 does not count.
        boolean falling = !onGround && move.field_1351 < -0.03D && fallDistance > 0.0f;
        boolean attackKeyDown = client.field_1690 != null && client.field_1690.field_1886.method_1434();
        boolean useKeyDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        class_239 hit = client.field_1765;
        boolean aimingBlock = hit != null && hit.method_17783() == class_239.class_240.field_1332;
        boolean isMainArm = arm == player.method_6068();
        class_1268 armHand = resolveHand(player, arm);
        // The swing counts only for the hand currently swinging, so one arm's swing never triggers
        // the other arm.
        boolean swinging = player.field_6252 && player.field_6266 == armHand;

        // Item use needs the use key held, and a use that UseItemStateMachine masks for horns is
        // left out.
        boolean usingItem = player.method_6115() && useKeyDown
            && !UseItemStateMachine.shouldMaskVanillaHornUse(player, player.method_6058());
        class_1268 usedHand = usingItem ? player.method_6058() : null;
        boolean useItem = usingItem && usedHand == armHand;

        UseActionTracker.Trigger useTrigger = UseActionTracker.peekTrigger();
        long useEpoch = UseActionTracker.peekEpoch();
        // The hand comes from the pending use trigger if there is one, otherwise from the last
        // recorded use hand.
        class_1268 useEventHand = useTrigger != null ? useTrigger.hand() : UseActionTracker.peekLastHand();
        boolean useHandMatches = useEventHand == armHand;
        class_1268 trackedAttackHand = AttackActionTracker.peekLastRecordedHand();
        long attackEpoch = AttackActionTracker.peekEpoch();
        long miningEpoch = MiningActionTracker.peekEpoch();
        // With no recorded attack hand, attacks are credited to the main arm.
        boolean attackHandMatches = trackedAttackHand == null ? isMainArm : trackedAttackHand == armHand;
        // Held mining requires the main arm, active mining and a block under the crosshair.
        boolean mining = isMainArm && MiningActionTracker.isMiningActive() && aimingBlock;
        boolean jumpPulse = false;
        boolean landingPulse = false;
        boolean attackingPulse = false;
        boolean miningPulse = false;
        boolean useItemPulse = false;
        boolean attackTrackerPulse = false;
        if (attackHandMatches) {
            // An attack epoch higher than the one this arm last saw becomes a single pulse, and
            // the new epoch is stored.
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

        // Transition checks need a previous state, so they run only after the first call for this
        // arm.
        if (runtime.initialized) {
            // A take-off means the player was grounded last call and is airborne now, and either
            // rises faster than 0.04 or holds the key mapping checked here. The two-call grace
            // keeps the pulse true for this call and the next.
            boolean jumpTransition = !onGround && runtime.lastOnGround && (move.field_1351 > 0.04D || (client.field_1690 != null && client.field_1690.field_1903.method_1434()));
            if (jumpTransition) {
                runtime.jumpEventId++;
                runtime.jumpGraceTicks = 2;
            }
            if (runtime.jumpGraceTicks > 0) {
                jumpPulse = true;
                runtime.jumpGraceTicks--;
            }

            // A landing means the player is grounded now but was airborne last call. The pulse
            // lasts two grounded calls unless the player leaves the ground again.
            boolean landingTransition = onGround && !runtime.lastOnGround;
            if (landingTransition) {
                runtime.landingEventId++;
                runtime.landingGraceTicks = 2;
            }
            if (onGround && runtime.landingGraceTicks > 0) {
                landingPulse = true;
                runtime.landingGraceTicks--;
            } else if (!onGround) {
                runtime.landingGraceTicks = 0;
            }

            // An attack is a new swing of this arm's hand, a fresh attack-key press on the main
            // arm, or a new tracker epoch. Each one raises attackEventId.
            boolean attackTransition = (swinging && !runtime.lastSwinging) || (isMainArm && attackKeyDown && !runtime.lastAttackKeyDown);
            if (attackTransition || attackTrackerPulse) {
                runtime.attackEventId++;
                attackingPulse = true;
            }
            if (miningTrackerPulse) {
                runtime.miningEventId++;
                miningPulse = true;
            }

            // Use pulses are epoch based: each new UseActionTracker epoch on this arm's hand fires
            // once.
            if (useHandMatches) {
                long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
                if (useEpoch > lastSeenEpoch) {
                    useItemPulse = true;
                    LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
                }
            }
        } else {
            // On the first call only the tracker-based pulses are evaluated, because jump, landing
            // and key edges need a previous state to compare against.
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

        // Stores this call's ground, attack-key and swing state for the next call's edge
        // detection.
        runtime.lastOnGround = onGround;
        runtime.lastAttackKeyDown = attackKeyDown;
        runtime.lastSwinging = swinging;

        // Pulses also raise the held flags, so a mining or use pulse satisfies all-mode trigger
        // matching for that call.
        mining = mining || miningPulse;
        useItem = useItem || useItemPulse;

        // The use event id is the epoch only on a pulse call and 0 otherwise, so
        // consumePulseEvents' greater-than test cannot fire twice.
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

    /**
     * Returns false for hits that are not entity hits and for a null entity. Otherwise it requires
     * method_5805 and method_5732 to be true and method_7325 and method_5655 to be false.
     */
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
     * Maps an arm to a hand through the main arm. The main-side arm gives field_5808 and the other
     * arm gives field_5810, and missing input defaults to field_5808.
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

    /**
     * True only when the arm's active custom item animation entry sets disable_all_particles to
     * true. A null setting does not suppress.
     */
    private static boolean isParticleSuppressedByActiveItemAnimation(class_1306 arm) {
        if (arm == null) {
            return false;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
        return entry != null && Boolean.TRUE.equals(entry.disable_all_particles);
    }

    /**
     * Recently tracked mining targets stay usable for 250 ms after mining stops.
     */
    private static final long BLOCK_FACE_TARGET_MAX_AGE_NANOS = 250_000_000L;

    /**
     * Decides whether a spec's trigger conditions hold. Specs without triggers always match. In
     * any-mode one configured trigger suffices; otherwise every configured trigger must hold.
     * Block or state filters are required in both modes. Animation triggers are not checked here,
     * because the pulse stage handles them.
     */
    private static boolean matchesDefinitionTriggers(class_310 client, ParticleScriptSpec spec, TriggerContext context) {
        if (spec == null || context == null || !hasDefinitionTriggers(spec)) {
            return true;
        }

        // The target is resolved only when the spec has a block filter; otherwise it is null and
        // unused.
        MiningActionTracker.Target miningTarget = resolveMiningTarget(client, spec);

        // Any-mode example: with jump and walking configured, walking alone is enough. A block
        // filter must still match even when another trigger already matched.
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
                // The falling trigger also needs the fall distance to reach the configured
                // minimum, with EPS slack.
                matched |= context.falling && context.fallDistance + EPS >= spec.triggerFallingMinBlocks;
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

            // When the block filter is the only configured trigger in any-mode, its result decides
            // on its own.
            if (hasMiningTargetFilter(spec)) {
                if (!configured) {
                    return matchesMiningTarget(spec, miningTarget);
                }
                if (!matchesMiningTarget(spec, miningTarget)) {
                    return false;
                }
            }

            // A spec with no configured held or pulse flags matches as soon as its filters pass.
            return !configured || matched;
        }

        // All-mode: any configured trigger that is false rejects the spec immediately.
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
            // For example, with min_fall_blocks=3 a fall distance of 2.5 rejects the spec, while
            // 3.0 passes.
            if (context.fallDistance + EPS < spec.triggerFallingMinBlocks) {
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
     * True when the player's current biome matches any name. Names beginning with '#' are biome
     * tags, and the rest are biome ids. Entries that fail to parse are skipped, and the first
     * match ends the search.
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
                // The '#' is stripped before parsing the tag id, so "#minecraft:is_forest" checks
                // the tag minecraft:is_forest.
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
     * Finds the block a block filter should test. It tries, in order, the tracker's current
     * target, a target seen within the last 250 ms and, for block-face specs only, the block under
     * the crosshair if it is not air.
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

        // A target is built from the crosshair hit: its position, face, block state and hit
        // location.
        return new MiningActionTracker.Target(pos, blockHitResult.method_17780(), state, blockHitResult.method_17784());
    }

    /**
     * A spec has a block filter when it targets a block face, lists block ids or tags, or lists
     * required block-state properties.
     */
    private static boolean hasMiningTargetFilter(ParticleScriptSpec spec) {
        return spec != null
                && (isAnyBlockFaceTarget(spec)
                || (spec.triggerBlockIds != null && !spec.triggerBlockIds.isEmpty())
                || (spec.triggerBlockState != null && !spec.triggerBlockState.isEmpty()));
    }

    /**
     * Passes when there is no filter. Otherwise it needs a non-air target whose block matches the
     * id and tag selectors and whose state has every required property value.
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
     * True when any selector names the block's id or a block tag containing it. Selectors are
     * lower-cased, and ids are compared after both sides go through the same id parse, so
     * equivalent spellings match. An empty selector set accepts every block.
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
            if (expectedId != null && normalizedStateId.equals(expectedId.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each listed property must exist on the state and its value must equal the expected text,
     * ignoring case. For example, "lit=TRUE" matches a lit state. Entries with a blank name or
     * value are skipped.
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
                // A property the block does not have fails the requirement rather than being
                // ignored.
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
     * Finds a state property by name, ignoring case, or returns null.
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
     * True when the spec has any trigger at all, including an animation trigger or a block filter.
     * matchesDefinitionTriggers treats a spec without one as always active.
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
     * True when the spec has pulse triggers but no held ones. Such specs only spawn on events and
     * never through interval or rate emission.
     */
    private static boolean hasOnlyPulseTriggers(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        boolean hasPulse = hasAnyPulseTriggers(spec);
        if (!hasPulse) {
            return false;
        }
        // Mining appears in both lists, so a mining spec always emits continuously as well.
        boolean hasContinuousTriggers = spec.triggerWalking
                || spec.triggerSprinting
                || spec.triggerSwimming
                || spec.triggerFalling
                || spec.triggerMining
                || (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty());
        return !hasContinuousTriggers;
    }

    /**
     * Triggers that fire once per event: jump, landing, attack, use, mining and animation
     * timecodes.
     */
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
     * Consumes every new event this emitter cares about. An event counts when its id exceeds the
     * emitter's last consumed id; the id is then stored. Several kinds can fire in one call, but
     * the caller spawns a single event.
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
        // Use events need no held flag, because useItemEventId is non-zero only on the call that
        // saw a new epoch.
        if (state.spec.triggerUseItem && context.useItemEventId > state.lastUseItemEventId) {
            state.lastUseItemEventId = context.useItemEventId;
            pulse = true;
        }

        // Animation pulses are evaluated even when an earlier kind already fired, so their state
        // is consumed on the same frame.
        if (consumeAnimationPulse(state, arm)) {
            pulse = true;
        }

        return pulse;
    }

    private static boolean consumeAnimationPulse(PassiveEmitter emitter, class_1306 arm) {
        // Both sources are always consumed so neither keeps a stale pulse.
        boolean itemPulse = consumeItemAnimationPulse(emitter, arm);
        // The clip-pulse source checks the spec's animation name and timecode against whatever
        // ArmClipPulses tracks for this emitter.
        ParticleScriptSpec spec = emitter == null ? null : emitter.spec;
        boolean clipPulse = spec != null
                && ArmClipPulses.pulse(emitter, spec.triggerAnimationName, spec.triggerAnimationTimecode);
        return itemPulse || clipPulse;
    }

    /**
     * Fires when the current window of the arm's item animation crosses the spec's timecode. Each
     * window serial is tested only once per emitter. The name must match the clip name, ignoring
     * case. The timecode is limited to the clip length and tested against the span from previous
     * to current time.
     */
    private static boolean consumeItemAnimationPulse(PassiveEmitter emitter, class_1306 arm) {
        if (emitter == null || emitter.spec == null || arm == null || !emitter.spec.hasAnimationTrigger()) {
            return false;
        }
        AnimationTriggerWindow window = ANIMATION_TRIGGER_WINDOWS.get(arm);
        if (window == null || !window.active || window.serial <= 0L) {
            return false;
        }
        // The serial is recorded before the name check, so a window for a different clip is also
        // consumed.
        if (emitter.lastAnimationWindowSerial == window.serial) {
            return false;
        }
        emitter.lastAnimationWindowSerial = window.serial;

        String expectedName = emitter.spec.triggerAnimationName == null ? "" : emitter.spec.triggerAnimationName.trim();
        String currentName = window.currentClipName == null ? "" : window.currentClipName;
        if (expectedName.isBlank() || currentName.isBlank() || !expectedName.equalsIgnoreCase(currentName)) {
            return false;
        }

        // The timecode is limited to the clip length, so a timecode of 5 on a 2-second clip is
        // treated as 2.
        float timecode = class_3532.method_15363(emitter.spec.triggerAnimationTimecode, 0.0F, Math.max(0.0F, window.clipLengthSeconds));
        float from = window.previousTimeSeconds;
        float to = window.currentTimeSeconds;

        // On a clip change the span starts just below zero, so a timecode of 0 fires in the first
        // window.
        if (window.clipChanged) {
            from = -EPS;
        }

        // A looping clip that wrapped since the last frame covers its tail and its head.
        if (window.looping && to + EPS < from && window.clipLengthSeconds > EPS) {
            // Example: a 2 s loop with the window going from 1.9 to 0.1 covers timecode 1.95 in
            // the tail and 0.05 in the head.
            boolean tailContains = timecode > from + EPS && timecode <= window.clipLengthSeconds + EPS;
            boolean headContains = timecode >= -EPS && timecode <= to + EPS;
            return tailContains || headContains;
        }

        // Ordinary case: the span excludes its start and includes its end. For example, from 0.45
        // to 0.50 fires timecode 0.5, and the next window, starting at 0.5, does not fire it
        // again.
        return timecode > from + EPS && timecode <= to + EPS;
    }

    /**
     * Refreshes the arm's window from onHandlerTick's previous and current clip time and raises
     * the serial so every emitter tests it once. A null clip removes the window.
     */
    private static void updateAnimationTriggerWindow(class_1306 arm,
                                                     AnimationClip previousClip,
                                                     float previousTimeSeconds,
                                                     AnimationClip currentClip,
                                                     float currentTimeSeconds) {
        if (arm == null || currentClip == null) {
            ANIMATION_TRIGGER_WINDOWS.remove(arm);
            return;
        }

        AnimationTriggerWindow window = ANIMATION_TRIGGER_WINDOWS.computeIfAbsent(arm, ignored -> new AnimationTriggerWindow());
        window.serial += 1L;
        window.active = true;
        window.currentClipName = currentClip.getName();
        window.currentTimeSeconds = currentTimeSeconds;
        // The previous time carries over only for the same clip instance. A new clip starts the
        // span just below zero.
        window.previousTimeSeconds = previousClip == currentClip ? previousTimeSeconds : -EPS;
        window.clipLengthSeconds = Math.max(0.0F, currentClip.getLength());
        window.looping = currentClip.isLoop();
        window.clipChanged = previousClip != currentClip;
    }

    /**
     * Interval check for passive emitters. The lambda writes the accepted time back into the
     * emitter.
     */
    private static boolean canEmitByInterval(ParticleScriptSpec spec, PassiveEmitter state, long now) {
        if (spec == null || state == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, now, state.lastEmitNanos, value -> state.lastEmitNanos = value);
    }

    /**
     * Interval check for active emitters, with the same write-back.
     */
    private static boolean canEmitByInterval(ParticleScriptSpec spec, ActiveEmitter state, long now) {
        if (spec == null || state == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, now, state.lastEmitNanos, value -> state.lastEmitNanos = value);
    }

    /**
     * Checks whether enough time has passed since the last emission and records the current time
     * when it has. A zero or negative interval always passes. lastEmitNanos of 0 means the emitter
     * has never emitted, so it passes.
     */
    private static boolean canEmitByInterval(float intervalSeconds, long now, long lastEmitNanos, LongConsumer updater) {
        if (intervalSeconds <= 0.0F) {
            if (updater != null) {
                updater.accept(now);
            }
            return true;
        }

        // Seconds become nanoseconds with a floor of 1 ns. For example, 0.5 s becomes 500,000,000
        // ns, so an emission 0.3 s after the last one is refused.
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
     * Advances the arm's time-limited emitters by the real frame time and spawns from render
     * bones. The rate is shaped by the emitter's ease curve over its lifetime, unless the emitter
     * runs at full rate for the whole animation.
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

        float deltaSeconds = lastRenderNanos <= 0L
                ? (1.0F / 60.0F)
                : (float) ((now - lastRenderNanos) / 1_000_000_000.0D);
        deltaSeconds = class_3532.method_15363(deltaSeconds, 1.0F / 240.0F, 0.1F);

        // The list is walked backwards so that removing entry i does not shift entries not yet
        // visited.
        for (int i = emitters.size() - 1; i >= 0; i--) {
            ActiveEmitter active = emitters.get(i);
            if (active == null || active.spec == null) {
                emitters.remove(i);
                continue;
            }

            active.ageSeconds += deltaSeconds;
            // Lifetime in seconds is ticks / 20 with a floor of 0.05 s. For example, 30 ticks give
            // 1.5 s.
            float totalSeconds = Math.max(0.05F, active.totalTicks / 20.0F);
            if (active.ageSeconds > totalSeconds + EPS) {
                emitters.remove(i);
                continue;
            }

            float progress = class_3532.method_15363(active.ageSeconds / totalSeconds, 0.0F, 1.0F);
            // The envelope scales both the emission rate and each event's count and velocity. With
            // linear ease at half the lifetime it is 0.5.
            float envelope = active.spec.emitFullAnimation ? 1.0F : applyEase(active.spec.emitEase, progress);

            if (active.spec.emitIntervalSeconds > 0.0F) {
                if (!canEmitByInterval(active.spec, active, now)) {
                    continue;
                }
                spawnEventFromRender(client, player, arm, renderBoneTransforms, new PendingParticleEvent(active.spec, -1.0F, envelope));
                continue;
            }

            // Example: rate 20, envelope 0.5 and a 0.1 s frame add 1.0, so exactly one event
            // spawns and 0 carries over.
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

    /**
     * Draws one arm's local-space particles (and, below, world-space particles not flagged for the
     * world pass) for the hand pass. It first advances the local simulation, then builds a
     * camera-facing quad per particle with lit, emissive and blur layers chosen from the
     * particle's light and glow settings.
     */
    public static void renderForArm(class_310 client, class_1306 arm, class_11659 queue, class_4587 partPose, int light) {
        if (arm != null) {
            // The draw notice is sent before any early return, so ArmClipPulses sees the arm as
            // drawn even when particles are off or suppressed.
            ArmClipPulses.drawn(arm.ordinal());
        }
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
        if (client == null || client.field_1687 == null || arm == null || queue == null || partPose == null) {
            return;
        }
        // Simulation runs before drawing so that positions reflect this frame's root and camera
        // movement.
        tickRenderParticles(client, arm);
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || particles.isEmpty()) {
            return;
        }

        class_4184 camera = client.field_1773 == null ? null : client.field_1773.method_19418();
        if (camera == null || camera.method_71156() == null || camera.method_23767() == null) {
            return;
        }
        Quaternionf faceCamera = new Quaternionf(camera.method_23767());
        class_243 cameraPos = camera.method_71156();
        boolean shaderPackInUse = isShaderPackInUse();
        // A change of shader-pack mode resets all arms. The particle list is fetched after this,
        // so it already reflects that reset.
        invalidateParticleSimulationOnShaderModeChange(shaderPackInUse);

        Matrix4f root = RENDER_ROOT.get(arm);
        if (root == null) {
            // Without a recorded root, the part pose currently on the matrix stack is used as the
            // root.
            root = partPose.method_23760().method_23761();
        }

        int drawn = 0;
        int skippedScale = 0;
        int skippedNaN = 0;
        int localPendingCount = 0;
        int localReleasedWaitingCount = 0;
        int worldCount = 0;
        for (RenderParticle particle : particles) {
            if (particle == null) {
                continue;
            }
            // Glow-at-dark and menu-target particles are hidden entirely when the
            // blur-glow-at-dark option is off.
            if ((particle.brightAtDark || particle.glowTargetMenu) && !PunchyConfig.enableBlurGlowAtDark()) {
                continue;
            }
            // World-pass particles are drawn by renderReleasedParticlesInWorld, so they are
            // skipped here to avoid drawing them twice.
            if (particle.renderInWorldPass && !particle.localSpace) {
                continue;
            }
            // Particles waiting for release are only used to capture their emission point from the rendered pose.
            if (particle.pendingWorldRelease) {
                // The render-space point under the current root is what captureParticleRelease
                // converts into the world snapshot.
                Vector3f pendingClientPos = transformRenderPoint(root, particle.position);
                tryReleaseParticleFromRenderedPose(client, arm, particle, root, cameraPos, faceCamera, pendingClientPos, shaderPackInUse);
                continue;
            }

            if (particle.localSpace) {
                if (particle.pendingWorldRelease) {
                    localPendingCount++;
                } else {
                    localReleasedWaitingCount++;
                }
            } else {
                worldCount++;
            }

            // Progress is age over lifetime, then eased. For example, age 11 of 22 ticks with
            // linear ease gives 0.5, so a 0.028 → 0.006 size renders at 0.017.
            float p = particle.totalTicks <= 1 ? 1.0f : class_3532.method_15363(particle.ageTicks / particle.totalTicks, 0.0f, 1.0f);
            float e = applyEase(particle.ease, p);
            float size = class_3532.method_16439(e, particle.sizeStart, particle.sizeEnd);
            float a = class_3532.method_16439(e, particle.alphaStart, particle.alphaEnd);
            if (size <= EPS || a <= 0.001f) {
                skippedScale++;
                continue;
            }

            class_4587 stack = new class_4587();
            Vector3f clientCenter;
            if (particle.localSpace) {
                // Particles flagged to ignore item rotation keep only the root's translation and
                // scale, so they do not swing with the item's rotation.
                clientCenter = particle.ignoreItemRotationForLayer
                    ? renderPointIgnoringPoseRotation(root, particle.position, faceCamera, shaderPackInUse)
                    : transformRenderPoint(root, particle.position);
                stack.method_46416(clientCenter.x, clientCenter.y, clientCenter.z);
                // Without a shader pack the quad is turned to face the camera. With one, the local
                // frame is left as it is.
                if (!shaderPackInUse || particle.pendingWorldRelease) {
                    stack.method_22907(faceCamera);
                }
            } else {
                // Only world-space particles take the occlusion ray, since local ones are
                // positioned in hand render space.
                if (isParticleOccludedByWorld(client, cameraPos, particle.position)) {
                    continue;
                }
                // World particles are drawn relative to the camera, so the offset is the world
                // position minus the camera position.
                class_243 worldDelta = particle.position.method_1020(cameraPos);
                clientCenter = new Vector3f((float) worldDelta.field_1352, (float) worldDelta.field_1351, (float) worldDelta.field_1350);
                stack.method_46416(clientCenter.x, clientCenter.y, clientCenter.z);
                if (!shaderPackInUse) {
                    stack.method_22907(faceCamera);
                }
            }
            // A non-finite centre, for example from a singular root, is skipped instead of being
            // sent to the vertex buffer.
            if (!isFinite(clientCenter)) {
                skippedNaN++;
                continue;
            }

            class_2960 baseTex = particle.texture == null ? DEFAULT_PARTICLE_TEXTURE : particle.texture;
            class_2960 tex = resolveAnimatedParticleTexture(client, particle, baseTex);
            GlowRender.ParticleStyle glowStyle = GlowRender.particleStyle(particle.glowItem, baseTex, tex, particle.additive, particle.lockInModel);
            // Light is sampled at the particle's world position. The hand pass's own packed light
            // is the fallback if sampling fails.
            int sampledLight = resolveParticleWorldLight(client, particle, arm, cameraPos, clientCenter, light);
            float brightAtDarkGlowFactor = resolveBrightAtDarkGlowFactor(client, particle, sampledLight);
            // For bright-at-dark particles, alpha follows the smoothed darkness level instead of
            // the age curve.
            a = resolveParticleRenderAlpha(client, particle, sampledLight, a);
            if (a <= 0.001f) {
                skippedScale++;
                continue;
            }
            int litLight = resolveParticleLight(client, particle, sampledLight);
            float cr = class_3532.method_15363(particle.red, 0.0f, 1.0f);
            float cg = class_3532.method_15363(particle.green, 0.0f, 1.0f);
            float cb = class_3532.method_15363(particle.blue, 0.0f, 1.0f);
            float litA = a;
            boolean emissiveEnabled = isParticleEmissiveActive(client, particle) || brightAtDarkGlowFactor > 0.001f;
            // Locked-in-model particles with an active glow draw a single full-light emissive quad
            // and skip the lit and blur layers. 0xF000F0 is the same value as the 15728880 used as
            // full light in resolveParticleLight.
            if (particle.lockInModel && emissiveEnabled) {
                class_1921 lockType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, false, particle.emissiveClamp), false, particle.emissiveClamp);
                float lockAlpha = particle.brightAtDark ? Math.min(1.0f, litA * brightAtDarkGlowFactor) : litA;
                maybeLogGlowRender(client, arm, particle, root, clientCenter, stack.method_23760().method_23761(), faceCamera, shaderPackInUse, tex, String.valueOf(lockType), size, lockAlpha, 0.0f);
                queue.method_73529(2000).method_73483(
                    stack,
                    lockType,
                    (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, lockAlpha, 0xF000F0, cr, cg, cb)
                );
                drawn++;
                continue;
            }
            // The emissive overlay is used only when light_percent is unset (negative) or 100, and
            // never for locked particles.
            boolean allowEmissiveOverlay = emissiveEnabled && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f) && !particle.lockInModel;
            // At strength 100 without blur, only the emissive quad is drawn and the lit quad is
            // skipped.
            boolean emissiveOnlyPass = allowEmissiveOverlay && !particle.emissiveBlur && particle.emissiveStrength >= 100;
            if (!emissiveOnlyPass) {
                queue.method_73483(
                    stack,
                    glowStyle.lit(particleLitRenderType(tex)),
                    (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, litA, litLight, cr, cg, cb)
                );
            }
            if (allowEmissiveOverlay) {
                // Strength 0..15 maps to base intensity 0..1, and strength above 15 adds extra
                // glow. For example, strength 50 gives base 1.0 and extra glow 35/85, about 0.41.
                float emissionBase = emissionToBaseIntensity(particle.emissiveStrength);
                float emissionGlow = emissionToExtraGlow(particle.emissiveStrength);
                if (emissionBase > 0.0f || emissionGlow > 0.0f) {
                    float emissionIntensity = Math.min(1.0f, emissionBase);
                    float emissR = class_3532.method_15363(cr * emissionIntensity, 0.0f, 1.0f);
                    float emissG = class_3532.method_15363(cg * emissionIntensity, 0.0f, 1.0f);
                    float emissB = class_3532.method_15363(cb * emissionIntensity, 0.0f, 1.0f);
                    // Layered over a lit quad, the emissive quad uses 55% of the alpha. Alone, it
                    // uses the full alpha.
                    float emissiveAlpha = emissiveOnlyPass ? a : Math.min(1.0f, a * 0.55f);
                    if (particle.brightAtDark) {
                        emissiveAlpha *= brightAtDarkGlowFactor;
                    }
                    float emissiveRenderAlpha = emissiveAlpha;
                    class_1921 emissiveRenderType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, particle.emissiveBlur, particle.emissiveClamp), particle.emissiveBlur, particle.emissiveClamp);
                    queue.method_73529(1000).method_73483(
                        stack,
                        emissiveRenderType,
                        (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, emissiveRenderAlpha, 0xF000F0, emissR, emissG, emissB)
                    );
                }
                // Example at extra glow 1.0: alpha boost 2.5, size factor 1.16 and colour factor
                // 1.0, drawn as a scaled copy of the particle's matrix.
                if (particle.emissiveBlur && emissionGlow > 0.0f) {
                    float blurBase = Math.min(1.0f, emissionBase);
                    float safeBlurR = class_3532.method_15363(cr * blurBase, 0.0f, 1.0f);
                    float safeBlurG = class_3532.method_15363(cg * blurBase, 0.0f, 1.0f);
                    float safeBlurB = class_3532.method_15363(cb * blurBase, 0.0f, 1.0f);
                    float blurAlphaBoost = 1.00f + emissionGlow * 1.50f;
                    float blurSize = EMISSIVE_BLUR_SCALE + emissionGlow * 0.08f;
                    float blurColorBoost = Math.min(1.0f, EMISSIVE_BLUR_COLOR + emissionGlow * 0.40f);
                    float blurAlpha = Math.min(1.0f, a * EMISSIVE_BLUR_ALPHA * blurAlphaBoost);
                    if (particle.brightAtDark) {
                        blurAlpha *= brightAtDarkGlowFactor;
                    }
                    float blurRenderAlpha = blurAlpha;
                    float blurR = class_3532.method_15363(safeBlurR * blurColorBoost, 0.0f, 1.0f);
                    float blurG = class_3532.method_15363(safeBlurG * blurColorBoost, 0.0f, 1.0f);
                    float blurB = class_3532.method_15363(safeBlurB * blurColorBoost, 0.0f, 1.0f);
                    class_4587 blurStack = new class_4587();
                    blurStack.method_23760().method_66521(stack.method_23760());
                    blurStack.method_22905(blurSize, blurSize, blurSize);
                    class_1921 blurRenderType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, true, particle.emissiveClamp), true, particle.emissiveClamp);
                    queue.method_73529(1001).method_73483(
                        blurStack,
                        blurRenderType,
                        (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, blurRenderAlpha, 0xF000F0, blurR, blurG, blurB)
                    );
                }
            }
            drawn++;
        }

        if (drawn == 0 && !particles.isEmpty()) {
        }
    }

    /**
     * World-pass drawing for all arms at once. It first advances emitters of hidden arms, then
     * draws world-space particles and release previews of captured local particles, using the
     * world pose and the camera offset.
     */
    public static void renderReleasedParticlesInWorld(class_310 client, class_11659 queue, class_4587 worldPose) {
        if (!PunchyConfig.enableParticles()) {
            return;
        }
        if (client == null || client.field_1687 == null || queue == null || worldPose == null) {
            return;
        }
        class_4184 camera = client.field_1773 == null ? null : client.field_1773.method_19418();
        if (camera == null || camera.method_71156() == null || camera.method_23767() == null) {
            return;
        }
        // Hidden arms are handled first, so particles they release this frame are already world
        // particles in the loop below.
        advanceHiddenEmitters(client);
        Quaternionf faceCamera = new Quaternionf(camera.method_23767());
        class_243 cameraPos = camera.method_71156();
        boolean shaderPackInUse = isShaderPackInUse();
        invalidateParticleSimulationOnShaderModeChange(shaderPackInUse);

        int drawn = 0;
        for (class_1306 arm : class_1306.values()) {
            List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
            if (particles == null || particles.isEmpty()) {
                continue;
            }
            for (RenderParticle particle : particles) {
                if (particle == null) {
                    continue;
                }
                if (!particle.renderInWorldPass) {
                    continue;
                }
                if ((particle.brightAtDark || particle.glowTargetMenu) && !PunchyConfig.enableBlurGlowAtDark()) {
                    continue;
                }
                // Locked particles may be flagged for the world pass by other code, but they are
                // never drawn here.
                if (particle.lockInModel) {
                    // Lock-in-model particles are rendered exclusively in model/item transform space.
                    continue;
                }
                // A local particle is drawn here only as a preview: it must have a ready snapshot,
                // still be waiting for release and have the behind-local option set.
                boolean renderAsWorldSpace = particle.localSpace && particle.pendingWorldRelease && particle.pendingReleaseSnapshotReady && particle.worldPreviewBehindLocal;
                if (particle.localSpace && !renderAsWorldSpace) {
                    continue;
                }

                float p = particle.totalTicks <= 1 ? 1.0f : class_3532.method_15363(particle.ageTicks / particle.totalTicks, 0.0f, 1.0f);
                float e = applyEase(particle.ease, p);
                float size = class_3532.method_16439(e, particle.sizeStart, particle.sizeEnd);
                float a = class_3532.method_16439(e, particle.alphaStart, particle.alphaEnd);
                if (size <= EPS || a <= 0.001f) {
                    continue;
                }

                class_243 worldPos = renderAsWorldSpace && particle.pendingReleaseWorldPos != null ? particle.pendingReleaseWorldPos : particle.position;
                if (renderAsWorldSpace) {
                    // The preview is nudged away from the camera by its bias. For example, a
                    // preview 2 blocks ahead moves to 2.0015 blocks.
                    worldPos = pushBehindLocalLayer(cameraPos, worldPos, particle.worldPreviewBehindLocalBias, faceCamera);
                }
                if (isParticleOccludedByWorld(client, cameraPos, worldPos)) {
                    continue;
                }
                class_243 worldDelta = worldPos.method_1020(cameraPos);
                Vector3f clientCenter = new Vector3f((float) worldDelta.field_1352, (float) worldDelta.field_1351, (float) worldDelta.field_1350);
                if (!isFinite(clientCenter)) {
                    continue;
                }

                class_4587 stack = new class_4587();
                stack.method_23760().method_66521(worldPose.method_23760());
                stack.method_46416(clientCenter.x, clientCenter.y, clientCenter.z);
                // World-pass quads always face the camera, whether or not a shader pack is active.
                stack.method_22907(faceCamera);

                class_2960 baseTex = particle.texture == null ? DEFAULT_PARTICLE_TEXTURE : particle.texture;
                class_2960 tex = resolveAnimatedParticleTexture(client, particle, baseTex);
                GlowRender.ParticleStyle glowStyle = GlowRender.particleStyle(particle.glowItem, baseTex, tex, particle.additive, particle.lockInModel);
                // There is no hand light here, so 0 is the fallback when world light sampling
                // fails.
                int sampledLight = resolveParticleWorldLight(client, particle, arm, cameraPos, clientCenter, 0);
                float brightAtDarkGlowFactor = resolveBrightAtDarkGlowFactor(client, particle, sampledLight);
                a = resolveParticleRenderAlpha(client, particle, sampledLight, a);
                if (a <= 0.001f) {
                    continue;
                }
                int litLight = resolveParticleLight(client, particle, sampledLight);
                float cr = class_3532.method_15363(particle.red, 0.0f, 1.0f);
                float cg = class_3532.method_15363(particle.green, 0.0f, 1.0f);
                float cb = class_3532.method_15363(particle.blue, 0.0f, 1.0f);
                float litA = a;
                boolean allowEmissiveOverlay = (isParticleEmissiveActive(client, particle) || brightAtDarkGlowFactor > 0.001f)
                    && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f);
                boolean emissiveOnlyPass = allowEmissiveOverlay && !particle.emissiveBlur && particle.emissiveStrength >= 100;
                if (!emissiveOnlyPass) {
                    queue.method_73483(
                        stack,
                        glowStyle.lit(particleLitRenderType(tex)),
                        (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, litA, litLight, cr, cg, cb)
                    );
                    // Only the lit layer adds to drawn in this pass.
                    drawn++;
                }
                if (allowEmissiveOverlay) {
                    float emissionBase = emissionToBaseIntensity(particle.emissiveStrength);
                    float emissionGlow = emissionToExtraGlow(particle.emissiveStrength);
                    if (emissionBase > 0.0f || emissionGlow > 0.0f) {
                        float emissionIntensity = Math.min(1.0f, emissionBase);
                        float emissR = class_3532.method_15363(cr * emissionIntensity, 0.0f, 1.0f);
                        float emissG = class_3532.method_15363(cg * emissionIntensity, 0.0f, 1.0f);
                        float emissB = class_3532.method_15363(cb * emissionIntensity, 0.0f, 1.0f);
                        float emissiveAlpha = emissiveOnlyPass ? a : Math.min(1.0f, a * 0.55f);
                        if (particle.brightAtDark) {
                            emissiveAlpha *= brightAtDarkGlowFactor;
                        }
                        float emissiveRenderAlpha = emissiveAlpha;
                        class_1921 emissiveRenderType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, particle.emissiveBlur, particle.emissiveClamp), particle.emissiveBlur, particle.emissiveClamp);
                        queue.method_73529(1000).method_73483(
                            stack,
                            emissiveRenderType,
                            (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, emissiveRenderAlpha, 0xF000F0, emissR, emissG, emissB)
                        );
                    }
                    if (particle.emissiveBlur && emissionGlow > 0.0f) {
                        float blurBase = Math.min(1.0f, emissionBase);
                        float safeBlurR = class_3532.method_15363(cr * blurBase, 0.0f, 1.0f);
                        float safeBlurG = class_3532.method_15363(cg * blurBase, 0.0f, 1.0f);
                        float safeBlurB = class_3532.method_15363(cb * blurBase, 0.0f, 1.0f);
                        float blurAlphaBoost = 1.00f + emissionGlow * 1.50f;
                        float blurSize = EMISSIVE_BLUR_SCALE + emissionGlow * 0.08f;
                        float blurColorBoost = Math.min(1.0f, EMISSIVE_BLUR_COLOR + emissionGlow * 0.40f);
                        float blurAlpha = Math.min(1.0f, a * EMISSIVE_BLUR_ALPHA * blurAlphaBoost);
                        if (particle.brightAtDark) {
                            blurAlpha *= brightAtDarkGlowFactor;
                        }
                        float blurRenderAlpha = blurAlpha;
                        float blurR = class_3532.method_15363(safeBlurR * blurColorBoost, 0.0f, 1.0f);
                        float blurG = class_3532.method_15363(safeBlurG * blurColorBoost, 0.0f, 1.0f);
                        float blurB = class_3532.method_15363(safeBlurB * blurColorBoost, 0.0f, 1.0f);
                        class_4587 blurStack = new class_4587();
                        blurStack.method_23760().method_66521(stack.method_23760());
                        blurStack.method_22905(blurSize, blurSize, blurSize);
                        class_1921 blurRenderType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, true, particle.emissiveClamp), true, particle.emissiveClamp);
                        queue.method_73529(1001).method_73483(
                            blurStack,
                            blurRenderType,
                            (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, blurRenderAlpha, 0xF000F0, blurR, blurG, blurB)
                        );
                    }
                }
            }
        }
    }

    /**
     * Collects timeline effects whose keys fall in (fromExclusive, toInclusive], with EPS slack on
     * both ends, as pending events at their key time. A range whose end lies before its start
     * collects nothing.
     */
    private static void collectFromRange(AnimationClip clip, float fromExclusive, float toInclusive, List<PendingParticleEvent> out) {
        if (clip == null || out == null || toInclusive + EPS < fromExclusive) {
            return;
        }
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(toInclusive)) {
            float t = entry.getKey();
            if (t < fromExclusive + EPS || t > toInclusive + EPS) {
                continue;
            }
            for (String raw : entry.getValue()) {
                ParticleScriptSpec spec = parseParticleSpec(raw);
                if (spec == null) {
                    continue;
                }
                float scale = 1.0f;
                out.add(new PendingParticleEvent(spec, t, scale));
            }
        }
    }

    /**
     * Spawns level particles for an event. The base comes from the model parts' combined
     * transforms and is placed in front of the player's eye, with offset and velocity turned into
     * the player's look basis. Each particle gets random spread on position and a quarter of that
     * spread on velocity.
     */
    private static void spawnEvent(class_310 client, class_746 player, class_1306 arm,
                                   Map<String, class_630> parts, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) return;
        // The count factor is the ease value at t times the event scale. For example, count 10
        // with t=1 under linear ease and scale 0.5 spawns 5.
        float eased = applyEase(spec.ease, spec.t) * class_3532.method_15363(pending.scale, 0f, 1f);
        int count = class_3532.method_15340(Math.round(spec.count * eased), 0, MAX_PARTICLES_PER_EVENT);
        if (count <= 0) return;
        // chance below 1 rolls once for the whole event, not once per particle.
        if (spec.chance < 1f && client.field_1687.field_9229.method_43057() > spec.chance) return;

        // Unknown or unparsable type ids fall back to the default particle option from
        // resolveParticle.
        class_2394 options = resolveParticle(spec.typeId);
        class_243 base = resolveBoneBase(player, arm, parts, spec.boneName);
        class_243 orientedOffset = applyBasis(player, arm, effectiveParticleOffset(spec, arm, "bone"));
        class_243 velocityBase = applyBasis(player, arm, new Vector3f(spec.velocity).mul(eased));
        class_243 spread = new class_243(spec.spread.x, spec.spread.y, spec.spread.z);

        for (int i = 0; i < count; i++) {
            double px = base.field_1352 + orientedOffset.field_1352 + randomSpread(client, spread.field_1352);
            double py = base.field_1351 + orientedOffset.field_1351 + randomSpread(client, spread.field_1351);
            double pz = base.field_1350 + orientedOffset.field_1350 + randomSpread(client, spread.field_1350);

            double vx = velocityBase.field_1352 + randomSpread(client, spread.field_1352 * 0.25D);
            double vy = velocityBase.field_1351 + randomSpread(client, spread.field_1351 * 0.25D);
            double vz = velocityBase.field_1350 + randomSpread(client, spread.field_1350 * 0.25D);

            client.field_1687.method_8406(options, px, py, pz, vx, vy, vz);
        }
    }

    /**
     * Spawns one render-driven event. Block-face targets go to the world block path. Otherwise the
     * bone is looked up among the render transforms. With a root inverse, particles live in root
     * space and follow the arm. Without a matching bone, particles are placed in world space from
     * the camera-derived hand point.
     */
    private static void spawnEventFromRender(class_310 client, class_746 player, class_1306 arm,
                                             Map<String, Matrix4f> renderBoneTransforms, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) return;
        float eased = applyEase(spec.ease, spec.t) * class_3532.method_15363(pending.scale, 0f, 1f);
        int count = class_3532.method_15340(Math.round(spec.count * eased), 0, MAX_PARTICLES_PER_EVENT);
        if (count <= 0) return;
        // One roll per event: with chance 0.3 roughly three events in ten spawn.
        if (spec.chance < 1f) {
            float roll = client.field_1687.field_9229.method_43057();
            if (roll > spec.chance) return;
        }

        if (isWorldBlockFaceTarget(spec)) {
            spawnEventFromBlockFace(client, player, arm, pending, eased, count);
            return;
        }

        // Bone lookup falls back from exact name to case-insensitive and then to side-matching
        // grip or item bones, and returns null when nothing matches.
        String bone = resolveRenderBoneName(renderBoneTransforms, spec.boneName, arm);
        Matrix4f boneTransform = bone == null ? null : renderBoneTransforms.get(bone);
        Matrix4f rootInv = RENDER_ROOT_INV.get(arm);
        // The local transform is the root inverse times the bone transform. Without a root inverse
        // it is the bone transform itself. A null bone makes it null, which selects the world path
        // below.
        Matrix4f localBoneTransform = toLocalBoneTransform(boneTransform, rootInv);

        class_243 handFallback = resolveHandFallback(client, player, arm);
        // The base is the bone's render translation rotated into world space around the camera. If
        // that fails, it is the hand fallback.
        class_243 base = resolveRenderBoneBase(client, player, handFallback, boneTransform, localBoneTransform, arm, spec.projectionMode);
        if (base == null) {
            return;
        }
        // If the bone-derived world base is not finite or lies far from the hand, anchor to the hand
        // so particles remain visible.
        if (!isFinite(base)) {
            // A base more than 8 blocks from the hand point is treated as a bad projection and
            // replaced by the hand point.
            base = handFallback;
        } else if (handFallback != null && base.method_1022(handFallback) > 8.0D) {
            base = handFallback;
        }
        Vector3f renderBoneOffset = effectiveParticleOffset(spec, arm, spec.offsetSpace);
        class_243 orientedOffset = applyRenderBasis(client, boneTransform, localBoneTransform, renderBoneOffset, player, arm, spec.offsetSpace, false, handFallback, spec.projectionMode, spec.ignoreModelRotationForEmissionPoint);
        class_243 velocityBase = applyRenderBasis(client, boneTransform, localBoneTransform, new Vector3f(spec.velocity).mul(eased), player, arm, spec.velocitySpace, true, handFallback, spec.projectionMode, false);
        if (orientedOffset == null || !isFinite(orientedOffset)) orientedOffset = class_243.field_1353;
        if (velocityBase == null || !isFinite(velocityBase)) velocityBase = class_243.field_1353;
        class_243 spread = new class_243(spec.spread.x, spec.spread.y, spec.spread.z);

        resolveParticle(spec.typeId);
        class_2960 texture = resolveCustomParticleTexture(spec);
        Vector3f tint = resolveCustomParticleTint(spec);

        // Locked particles live indefinitely with constant size and alpha, no drag loss and no
        // gravity, and move only in a straight line.
        int totalTicks = spec.lockInModel ? Integer.MAX_VALUE : Math.max(1, Math.round(spec.lifetimeSeconds * 20f));
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1f : spec.drag;
        float gravity = spec.lockInModel ? 0f : spec.gravity;
        String motionMode = spec.lockInModel ? "linear" : parseMotionMode(spec.motionMode, "linear");
        boolean orbit = !spec.lockInModel && "orbit".equals(motionMode);
        float orbitRadiusWorld = Math.max(0f, spec.orbitRadius);
        // Local simulation runs in pixels at 16 per block, so an orbit radius of 0.25 becomes 4
        // pixels.
        float orbitRadiusPixels = orbitRadiusWorld * 16f;
        // orbit_speed is in turns per second. For example, 0.5 gives π/20, about 0.157 radians per
        // tick.
        float orbitAngularVelocity = (spec.orbitSpeed * TWO_PI) / 20f;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, ignored -> new ArrayList<>());

        boolean localSimulation = localBoneTransform != null;
        // Locked particles need a local frame. Without a matching bone they are not spawned at
        // all.
        if (spec.lockInModel && !localSimulation) {
            return;
        }
        Vector3f localBasePixels = null;
        Vector3f localOffsetPixels = null;
        Vector3f localVelocityPixels = null;
        Vector3f localSpreadPixels = null;
        Vector3f localCenterOffsetPixels = null;
        Vector3f localOrbitAxis = null;
        class_243 worldCenterOffset = null;
        class_243 worldOrbitAxis = null;
        if (localSimulation) {
            // The bone's root-space translation is the local emission origin.
            localBasePixels = localBoneTransform.getTranslation(new Vector3f());
            localOffsetPixels = applyRenderBasisLocal(
                    localBoneTransform, new Vector3f(renderBoneOffset).mul(16f), spec.offsetSpace, false, spec.ignoreModelRotationForEmissionPoint);
            localVelocityPixels = applyRenderBasisLocal(
                    localBoneTransform, new Vector3f(spec.velocity).mul(eased * 16f), spec.velocitySpace, true, false);
            // Spread is scaled to pixels but not rotated, so it jitters along the root-space axes.
            localSpreadPixels = new Vector3f(spec.spread).mul(16f);
            localCenterOffsetPixels = applyRenderBasisLocal(
                    localBoneTransform, new Vector3f(spec.orbitCenterOffset).mul(16f), spec.motionSpace, false, spec.ignoreModelRotationForEmissionPoint);
            localOrbitAxis = applyRenderBasisLocal(
                    localBoneTransform, new Vector3f(spec.orbitAxis), spec.motionSpace, false, false);
        } else {
            worldCenterOffset = applyRenderBasis(client, boneTransform, localBoneTransform,
                    spec.orbitCenterOffset, player, arm, spec.motionSpace, false, handFallback, spec.projectionMode, spec.ignoreModelRotationForEmissionPoint);
            worldOrbitAxis = applyRenderBasis(client, boneTransform, localBoneTransform, spec.orbitAxis, player, arm, spec.motionSpace, false, handFallback, spec.projectionMode, false);
        }
        if (worldCenterOffset == null || !isFinite(worldCenterOffset)) worldCenterOffset = class_243.field_1353;
        // If the orbit axis cannot be resolved, it falls back to world up.
        if (worldOrbitAxis == null || !isFinite(worldOrbitAxis)) worldOrbitAxis = new class_243(0.0D, 1.0D, 0.0D);
        class_243 normalizedWorldOrbitAxis = normalizeAxis(worldOrbitAxis);
        class_243 normalizedLocalOrbitAxis = localOrbitAxis != null
                ? normalizeAxis(new class_243(localOrbitAxis.x, localOrbitAxis.y, localOrbitAxis.z))
                : new class_243(0.0D, 1.0D, 0.0D);
        // Each locked particle gets the spec's stable key plus its index, so re-emitting replaces
        // earlier particles rather than stacking them.
        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;

        for (int i = 0; i < count; i++) {
            String lockKey = lockKeyBase == null ? null : (lockKeyBase + ":" + i);
            // Burst particles are spaced evenly around the orbit. For example, 4 particles with
            // phase 0 start at 0, π/2, π and 3π/2.
            float particleOrbitPhase = orbitPhaseBase + (count > 1 ? (TWO_PI * ((float) i / (float) count)) : 0f);
            if (localSimulation) {
                double cx = localBasePixels.x + localOffsetPixels.x + localCenterOffsetPixels.x + randomSpread(client, localSpreadPixels.x);
                double cy = localBasePixels.y + localOffsetPixels.y + localCenterOffsetPixels.y + randomSpread(client, localSpreadPixels.y);
                double cz = localBasePixels.z + localOffsetPixels.z + localCenterOffsetPixels.z + randomSpread(client, localSpreadPixels.z);
                class_243 center = new class_243(cx, cy, cz);
                class_243 orbitOffset = orbit ? orbitOffset(normalizedLocalOrbitAxis, orbitRadiusPixels, particleOrbitPhase) : class_243.field_1353;
                class_243 spawn = center.method_1019(orbitOffset);

                double vx = spec.lockInModel ? 0D : localVelocityPixels.x + randomSpread(client, localSpreadPixels.x * 0.25D);
                double vy = spec.lockInModel ? 0D : localVelocityPixels.y + randomSpread(client, localSpreadPixels.y * 0.25D);
                double vz = spec.lockInModel ? 0D : localVelocityPixels.z + randomSpread(client, localSpreadPixels.z * 0.25D);
                RenderParticle particle = new RenderParticle(
                        spawn,
                        new class_243(vx, vy, vz),
                        totalTicks,
                        spec.ease,
                        spec.sizeStart,
                        sizeEnd,
                        spec.alphaStart,
                        alphaEnd,
                        drag,
                        gravity,
                        spec.fullBright,
                        spec.fullDayLight,
                        spec.brightAtDark,
                        spec.glowTargetMenu,
                        spec.lightPercent,
                        spec.emissiveStrength,
                        spec.emissiveBlur,
                        spec.emissiveClamp,
                        texture,
                        tint.x, tint.y, tint.z,
                        spec.debug,
                        spec.lockInModel,
                        lockKey,
                        true,
                        motionMode,
                        center,
                        normalizedLocalOrbitAxis,
                        orbitRadiusPixels,
                        particleOrbitPhase,
                        orbitAngularVelocity
                );
                // Leaf-like particle types without a custom texture keep one randomly chosen
                // sprite frame for their whole life.
                particle.fixedSprite = isLeafLikeParticleType(spec.typeId) && spec.textureId.isBlank();
                // For world or camera velocity spaces, the world velocity is recorded so that
                // release can replace the local velocity with it.
                configureReleasedVelocity(client, particle, spec, localVelocityPixels, eased);
                particle.additive = spec.additive;
                particle.glowItem = GlowRender.heldItem(arm);
                // No delayed release is requested here. The synthetic-world-local and lock flags
                // decide how the particle is registered.
                addInHandPipelineParticle(active, particle, false, 0L,
                        spec.worldPreviewBehindLocal, spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint, spec.syntheticWorldLocal);
                continue;
            }

            // World path: the spawn point is the world base plus rotated offset, orbit centre
            // offset and random spread, all in blocks.
            double cx = base.field_1352 + orientedOffset.field_1352 + worldCenterOffset.field_1352 + randomSpread(client, spread.field_1352);
            double cy = base.field_1351 + orientedOffset.field_1351 + worldCenterOffset.field_1351 + randomSpread(client, spread.field_1351);
            double cz = base.field_1350 + orientedOffset.field_1350 + worldCenterOffset.field_1350 + randomSpread(client, spread.field_1350);
            class_243 center = new class_243(cx, cy, cz);
            class_243 orbitOffset = orbit ? orbitOffset(normalizedWorldOrbitAxis, orbitRadiusWorld, particleOrbitPhase) : class_243.field_1353;
            class_243 spawn = center.method_1019(orbitOffset);

            double vx = spec.lockInModel ? 0D : velocityBase.field_1352 + randomSpread(client, spread.field_1352 * 0.25D);
            double vy = spec.lockInModel ? 0D : velocityBase.field_1351 + randomSpread(client, spread.field_1351 * 0.25D);
            double vz = spec.lockInModel ? 0D : velocityBase.field_1350 + randomSpread(client, spread.field_1350 * 0.25D);
            RenderParticle particle = new RenderParticle(
                    spawn,
                    new class_243(vx, vy, vz),
                    totalTicks,
                    spec.ease,
                    spec.sizeStart,
                    sizeEnd,
                    spec.alphaStart,
                    alphaEnd,
                    drag,
                    gravity,
                    spec.fullBright,
                    spec.fullDayLight,
                    spec.brightAtDark,
                    spec.glowTargetMenu,
                    spec.lightPercent,
                    spec.emissiveStrength,
                    spec.emissiveBlur,
                    spec.emissiveClamp,
                    texture,
                    tint.x, tint.y, tint.z,
                    false,
                    spec.lockInModel,
                    lockKey,
                    false,
                    motionMode,
                    center,
                    normalizedWorldOrbitAxis,
                    orbitRadiusWorld,
                    particleOrbitPhase,
                    orbitAngularVelocity
            );
            particle.fixedSprite = isLeafLikeParticleType(spec.typeId) && spec.textureId.isBlank();
            particle.additive = spec.additive;
            particle.glowItem = GlowRender.heldItem(arm);
            addInHandPipelineParticle(active, particle, false, 0L,
                    spec.worldPreviewBehindLocal, spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint, spec.syntheticWorldLocal);
        }
    }

    /**
     * Spawns one event in the held item's render space. It uses a unit cube whose centre (0.5,
     * 0.5, 0.5) is the emission origin, and offset, velocity, orbit centre and axis are resolved
     * through resolveItemLocalVector. Block-face specs are redirected either to the world block
     * face or to a face of the unit cube.
     */
    private static void spawnEventForItemRender(class_310 client, class_746 player, class_1306 arm,
                                                Matrix4f itemRenderMatrix, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null || client == null || arm == null || itemRenderMatrix == null) return;
        float eased = applyEase(spec.ease, spec.t) * class_3532.method_15363(pending.scale, 0f, 1f);
        int count = class_3532.method_15340(Math.round(spec.count * eased), 0, MAX_PARTICLES_PER_EVENT);
        if (count <= 0) return;
        if (spec.chance < 1f && client.field_1687 != null && client.field_1687.field_9229.method_43057() > spec.chance) return;

        if (isWorldBlockFaceTarget(spec)) {
            spawnEventFromBlockFace(client, player, arm, pending, eased, count);
            return;
        }

        if (isHeldBlockFaceTarget(spec)) {
            spawnEventForHeldItemBlockFace(client, player, arm, itemRenderMatrix, pending, eased, count);
            return;
        }

        class_243 localBase = resolveItemTargetLocalBase(spec);
        if (localBase == null) localBase = class_243.field_1353;
        // A world point (mining hit, block centre, hand point or eye) is stored so that light can
        // be sampled for particles that do not yet have a world position.
        class_243 lightSampleWorldPos = resolveParticleLightSampleWorld(
                client,
                player,
                arm,
                resolveMiningTarget(client, spec)
        );
        Vector3f localOffset = resolveItemLocalVector(
                effectiveParticleOffset(spec, arm, spec.offsetSpace), spec.offsetSpace, itemRenderMatrix, player, arm, false, spec.ignoreModelRotationForEmissionPoint);
        Vector3f localVelocity = resolveItemLocalVector(
                new Vector3f(spec.velocity).mul(eased), spec.velocitySpace, itemRenderMatrix, player, arm, true, false);
        // Spread stays in item units and is not rotated, so it follows the item's own axes.
        Vector3f localSpread = new Vector3f(spec.spread);

        class_2960 texture = resolveCustomParticleTexture(spec);
        Vector3f tint = resolveCustomParticleTint(spec);
        int totalTicks = spec.lockInModel ? Integer.MAX_VALUE : Math.max(1, Math.round(spec.lifetimeSeconds * 20f));
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1f : spec.drag;
        float gravity = spec.lockInModel ? 0f : spec.gravity;
        String motionMode = spec.lockInModel ? "linear" : parseMotionMode(spec.motionMode, "linear");
        boolean orbit = !spec.lockInModel && "orbit".equals(motionMode);
        // Item render space has no pixel scaling, so the orbit radius is used as it stands.
        float orbitRadius = Math.max(0f, spec.orbitRadius);
        float orbitAngularVelocity = (spec.orbitSpeed * TWO_PI) / 20f;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        Vector3f localCenterOffset = resolveItemLocalVector(
                spec.orbitCenterOffset, spec.motionSpace, itemRenderMatrix, player, arm, false, spec.ignoreModelRotationForEmissionPoint);
        Vector3f localOrbitAxisVec = resolveItemLocalVector(
                spec.orbitAxis, spec.motionSpace, itemRenderMatrix, player, arm, false, false);
        class_243 localOrbitAxis = normalizeAxis(new class_243(localOrbitAxisVec.x, localOrbitAxisVec.y, localOrbitAxisVec.z));
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, ignored -> new ArrayList<>());
        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;

        for (int i = 0; i < count; i++) {
            String lockKey = lockKeyBase == null ? null : (lockKeyBase + ":" + i);
            float particleOrbitPhase = orbitPhaseBase + (count > 1 ? (TWO_PI * ((float) i / (float) count)) : 0f);
            double cx = localBase.field_1352 + localOffset.x + localCenterOffset.x + randomSpread(client, localSpread.x);
            double cy = localBase.field_1351 + localOffset.y + localCenterOffset.y + randomSpread(client, localSpread.y);
            double cz = localBase.field_1350 + localOffset.z + localCenterOffset.z + randomSpread(client, localSpread.z);
            class_243 center = new class_243(cx, cy, cz);
            class_243 orbitOffset = orbit ? orbitOffset(localOrbitAxis, orbitRadius, particleOrbitPhase) : class_243.field_1353;
            class_243 spawn = center.method_1019(orbitOffset);
            double vx = spec.lockInModel ? 0D : localVelocity.x + randomSpread(client, localSpread.x * 0.25D);
            double vy = spec.lockInModel ? 0D : localVelocity.y + randomSpread(client, localSpread.y * 0.25D);
            double vz = spec.lockInModel ? 0D : localVelocity.z + randomSpread(client, localSpread.z * 0.25D);
            RenderParticle particle = new RenderParticle(
                    spawn,
                    new class_243(vx, vy, vz),
                    totalTicks,
                    spec.ease,
                    spec.sizeStart,
                    sizeEnd,
                    spec.alphaStart,
                    alphaEnd,
                    drag,
                    gravity,
                    spec.fullBright,
                    spec.fullDayLight,
                    spec.brightAtDark,
                    spec.glowTargetMenu,
                    spec.lightPercent,
                    spec.emissiveStrength,
                    spec.emissiveBlur,
                    spec.emissiveClamp,
                    texture,
                    tint.x,
                    tint.y,
                    tint.z,
                    spec.debug,
                    spec.lockInModel,
                    lockKey,
                    true,
                    motionMode,
                    center,
                    localOrbitAxis,
                    orbitRadius,
                    particleOrbitPhase,
                    orbitAngularVelocity
            );
            // Used only when neither a release snapshot nor the model-view projection can give a
            // world point.
            particle.worldLightSamplePos = lightSampleWorldPos;

            particle.fixedSprite = isLeafLikeParticleType(spec.typeId) && spec.textureId.isBlank();
            configureReleasedVelocity(client, particle, spec, localVelocity, eased);
            particle.additive = spec.additive;
            particle.glowItem = GlowRender.heldItem(arm);
            addInHandPipelineParticle(active, particle, false, 0L,
                    spec.worldPreviewBehindLocal,
                    spec.worldPreviewBehindLocalBias,
                    spec.ignoreModelRotationForEmissionPoint,
                    spec.syntheticWorldLocal);
        }
    }

    /**
     * Face described by a corner and unit axes. A point is corner + u*axisU + v*axisV with u and v
     * in 0..1, and normal points out of the block.
     */
    private record FaceFrame(class_243 corner, class_243 axisU, class_243 axisV, class_243 normal) {
    }

    /**
     * Position on a face in the face's own 0..1 coordinates.
     */
    private record FaceUv(double u, double v) {
    }

    /**
     * Spawns world-space particles on a face of the targeted block. The face comes from the
     * selector, points come from the impact location or a random spot in the face region, and
     * offsets are resolved in block-face, block, world or camera space. The event is dropped when
     * no matching target exists.
     */
    private static void spawnEventFromBlockFace(
            class_310 client,
            class_746 player,
            class_1306 hand,
            PendingParticleEvent pending,
            float eventScale,
            int count
    ) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null || client == null || client.field_1687 == null || hand == null) {
            return;
        }
        MiningActionTracker.Target target = resolveMiningTarget(client, spec);
        if (!matchesMiningTarget(spec, target) || target == null || target.pos() == null) {
            return;
        }

        // The selector resolves to the hit face, its opposite, a random face or a fixed direction.
        // A null face makes createFaceFrame return null, which ends the spawn.
        class_2350 face = resolveBlockFaceSelector(spec.blockFaceSelector, target.face());
        FaceFrame frame = createFaceFrame(target.pos(), face);
        if (frame == null) {
            return;
        }

        class_243 offset = resolveBlockFaceVector(
                effectiveParticleOffset(spec, hand, spec.offsetSpace),
                spec.offsetSpace,
                frame,
                player,
                hand
        );
        class_243 velocity = resolveBlockFaceVector(
                new Vector3f(spec.velocity).mul(eventScale),
                spec.velocitySpace,
                frame,
                player,
                hand
        );
        class_243 centerOffset = resolveBlockFaceVector(spec.orbitCenterOffset, spec.motionSpace, frame, player, hand);
        class_243 orbitAxis = resolveBlockFaceVector(spec.orbitAxis, spec.motionSpace, frame, player, hand);

        if (offset == null || !isFinite(offset)) {
            offset = class_243.field_1353;
        }
        if (velocity == null || !isFinite(velocity)) {
            velocity = class_243.field_1353;
        }
        if (centerOffset == null || !isFinite(centerOffset)) {
            centerOffset = class_243.field_1353;
        }
        if (orbitAxis == null || !isFinite(orbitAxis)) {
            orbitAxis = new class_243(0d, 1d, 0d);
        }

        class_2960 customTexture = resolveCustomParticleTexture(spec);
        Vector3f customTint = resolveCustomParticleTint(spec);
        // This path has no lock handling, so particles always use the spec's own lifetime, size,
        // alpha, drag and gravity.
        int totalTicks = Math.max(1, Math.round(spec.lifetimeSeconds * 20.0F));
        String motionMode = parseMotionMode(spec.motionMode, "linear");
        boolean orbitMotion = "orbit".equals(motionMode);
        float orbitRadius = Math.max(0F, spec.orbitRadius);
        float orbitSpeedRadTick = spec.orbitSpeed * TWO_PI / 20.0F;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        class_243 normalizedOrbitAxis = normalizeAxis(orbitAxis);

        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(hand, key -> new ArrayList<>());
        // The impact point is computed once and reused for every particle in the burst.
        FaceUv miningImpactUv = resolveMiningImpactFaceUv(target);
        for (int i = 0; i < count; i++) {
            // Particles use the impact point when face_region is "hit" or spans the whole face.
            // Otherwise u is random within the region. For example, region 0.25:0.25:0.75:0.75
            // keeps u and v within 0.25..0.75.
            double u = (miningImpactUv != null && shouldUseImpactFacePoint(spec))
                    ? miningImpactUv.u()
                    : class_3532.method_16436(client.field_1687.field_9229.method_43058(), spec.faceMinU, spec.faceMaxU);
            double v = (miningImpactUv != null && shouldUseImpactFacePoint(spec))
                    ? miningImpactUv.v()
                    : class_3532.method_16436(client.field_1687.field_9229.method_43058(), spec.faceMinV, spec.faceMaxV);
            class_243 facePoint = frame.corner()
                    .method_1019(frame.axisU().method_1021(u))
                    .method_1019(frame.axisV().method_1021(v))
                    .method_1019(frame.normal().method_1021(BLOCK_FACE_SURFACE_EPSILON));
            // Position jitter is expressed along the face axes: spread.x along U, y along V and z
            // along the normal.
            class_243 spreadOffset = randomBlockFaceJitter(client, spec.spread, frame, 1.0d);
            class_243 spawnOrbitCenter = facePoint
                    .method_1019(offset)
                    .method_1019(centerOffset)
                    .method_1019(spreadOffset);
            float orbitPhase = orbitPhaseBase + (count > 1 ? (TWO_PI * ((float) i / (float) count)) : 0F);
            class_243 orbitOffset = orbitMotion
                    ? orbitOffset(normalizedOrbitAxis, orbitRadius, orbitPhase)
                    : class_243.field_1353;
            class_243 spawn = spawnOrbitCenter.method_1019(orbitOffset);
            // Velocity jitter uses a quarter of the spread, in the same face axes.
            class_243 spreadVelocity = randomBlockFaceJitter(client, spec.spread, frame, 0.25d);
            RenderParticle particle = new RenderParticle(
                    spawn,
                    new class_243(
                            velocity.field_1352 + spreadVelocity.field_1352,
                            velocity.field_1351 + spreadVelocity.field_1351,
                            velocity.field_1350 + spreadVelocity.field_1350
                    ),
                    totalTicks,
                    spec.ease,
                    spec.sizeStart,
                    spec.sizeEnd,
                    spec.alphaStart,
                    spec.alphaEnd,
                    spec.drag,
                    spec.gravity,
                    spec.fullBright,
                    spec.fullDayLight,
                    spec.brightAtDark,
                    spec.glowTargetMenu,
                    spec.lightPercent,
                    spec.emissiveStrength,
                    spec.emissiveBlur,
                    spec.emissiveClamp,
                    customTexture,
                    customTint.x,
                    customTint.y,
                    customTint.z,
                    false,
                    false,
                    null,
                    false,
                    motionMode,
                    spawnOrbitCenter,
                    normalizedOrbitAxis,
                    orbitRadius,
                    orbitPhase,
                    orbitSpeedRadTick
            );
            particle.fixedSprite = isLeafLikeParticleType(spec.typeId) && spec.textureId.isBlank();
            particle.additive = spec.additive;
            particle.glowItem = GlowRender.heldItem(hand);
            // Emission-rotation and synthetic-local flags are forced off because these particles
            // are already in world space.
            addInHandPipelineParticle(active, particle, false, 0L, spec.worldPreviewBehindLocal,
                    spec.worldPreviewBehindLocalBias, false, false);
        }
    }

    /**
     * Spawns particles on a face of the held item's unit cube, in item render space. Face
     * selection uses the mining target's face when there is one, so the "hit" selector with no
     * target yields no face and no spawn. Block-face and block vectors stay in cube axes, while
     * other spaces go through the item matrix.
     */
    private static void spawnEventForHeldItemBlockFace(
            class_310 client,
            class_746 player,
            class_1306 hand,
            Matrix4f itemRenderMatrix,
            PendingParticleEvent pending,
            float eventScale,
            int count
    ) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null || client == null || hand == null || itemRenderMatrix == null) {
            return;
        }

        MiningActionTracker.Target target = resolveMiningTarget(client, spec);
        // Unlike the world block path, a null target is allowed when the spec has no block filter.
        if (!matchesMiningTarget(spec, target)) {
            return;
        }

        class_2350 face = resolveBlockFaceSelector(spec.blockFaceSelector, target == null ? null : target.face());
        FaceFrame frame = createUnitCubeFaceFrame(face);
        if (frame == null) {
            return;
        }

        Vector3f offsetLocal = resolveHeldItemBlockFaceVector(
                effectiveParticleOffset(spec, hand, spec.offsetSpace),
                spec.offsetSpace,
                frame,
                itemRenderMatrix,
                player,
                hand,
                false
        );
        Vector3f velocityLocal = resolveHeldItemBlockFaceVector(
                new Vector3f(spec.velocity).mul(eventScale),
                spec.velocitySpace,
                frame,
                itemRenderMatrix,
                player,
                hand,
                true
        );
        Vector3f centerLocalOffset = resolveHeldItemBlockFaceVector(
                spec.orbitCenterOffset,
                spec.motionSpace,
                frame,
                itemRenderMatrix,
                player,
                hand,
                false
        );
        Vector3f orbitAxisVec = resolveHeldItemBlockFaceVector(
                spec.orbitAxis,
                spec.motionSpace,
                frame,
                itemRenderMatrix,
                player,
                hand,
                false
        );
        if (offsetLocal == null) {
            offsetLocal = new Vector3f();
        }
        if (velocityLocal == null) {
            velocityLocal = new Vector3f();
        }
        if (centerLocalOffset == null) {
            centerLocalOffset = new Vector3f();
        }
        if (orbitAxisVec == null) {
            orbitAxisVec = new Vector3f(0F, 1F, 0F);
        }

        class_2960 customTexture = resolveCustomParticleTexture(spec);
        Vector3f customTint = resolveCustomParticleTint(spec);
        // Locked particles keep an unlimited lifetime and constant appearance, as in the other
        // in-hand paths.
        int totalTicks = spec.lockInModel ? Integer.MAX_VALUE : Math.max(1, Math.round(spec.lifetimeSeconds * 20.0F));
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1.0F : spec.drag;
        float gravity = spec.lockInModel ? 0.0F : spec.gravity;
        String motionMode = spec.lockInModel ? "linear" : parseMotionMode(spec.motionMode, "linear");
        boolean orbitMotion = !spec.lockInModel && "orbit".equals(motionMode);
        float orbitRadius = Math.max(0F, spec.orbitRadius);
        float orbitSpeedRadTick = spec.orbitSpeed * TWO_PI / 20.0F;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        class_243 localOrbitAxis = normalizeAxis(new class_243(orbitAxisVec.x, orbitAxisVec.y, orbitAxisVec.z));

        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(hand, key -> new ArrayList<>());
        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;
        FaceUv miningImpactUv = resolveMiningImpactFaceUv(target);
        for (int i = 0; i < count; i++) {
            String perParticleLockKey = lockKeyBase == null ? null : lockKeyBase + ":" + i;
            double u = (miningImpactUv != null && shouldUseImpactFacePoint(spec))
                    ? miningImpactUv.u()
                    : class_3532.method_16436(client.field_1687.field_9229.method_43058(), spec.faceMinU, spec.faceMaxU);
            double v = (miningImpactUv != null && shouldUseImpactFacePoint(spec))
                    ? miningImpactUv.v()
                    : class_3532.method_16436(client.field_1687.field_9229.method_43058(), spec.faceMinV, spec.faceMaxV);
            class_243 facePoint = frame.corner()
                    .method_1019(frame.axisU().method_1021(u))
                    .method_1019(frame.axisV().method_1021(v))
                    .method_1019(frame.normal().method_1021(BLOCK_FACE_SURFACE_EPSILON));
            // Position jitter is mapped onto the cube face's U, V and normal axes.
            Vector3f spreadOffsetLocal = randomHeldItemBlockFaceJitter(client, spec.spread, frame, 1.0F);
            double spawnX = facePoint.field_1352 + offsetLocal.x + centerLocalOffset.x + spreadOffsetLocal.x;
            double spawnY = facePoint.field_1351 + offsetLocal.y + centerLocalOffset.y + spreadOffsetLocal.y;
            double spawnZ = facePoint.field_1350 + offsetLocal.z + centerLocalOffset.z + spreadOffsetLocal.z;
            class_243 spawnOrbitCenter = new class_243(spawnX, spawnY, spawnZ);

            float orbitPhase = orbitPhaseBase + (count > 1 ? (TWO_PI * ((float) i / (float) count)) : 0F);
            class_243 orbitOffset = orbitMotion
                    ? orbitOffset(localOrbitAxis, orbitRadius, orbitPhase)
                    : class_243.field_1353;
            class_243 spawn = spawnOrbitCenter.method_1019(orbitOffset);
            Vector3f velocityJitterLocal = randomHeldItemBlockFaceJitter(client, spec.spread, frame, 0.25F);
            RenderParticle particle = new RenderParticle(
                    spawn,
                    new class_243(
                            spec.lockInModel ? 0D : velocityLocal.x + velocityJitterLocal.x,
                            spec.lockInModel ? 0D : velocityLocal.y + velocityJitterLocal.y,
                            spec.lockInModel ? 0D : velocityLocal.z + velocityJitterLocal.z
                    ),
                    totalTicks,
                    spec.ease,
                    spec.sizeStart,
                    sizeEnd,
                    spec.alphaStart,
                    alphaEnd,
                    drag,
                    gravity,
                    spec.fullBright,
                    spec.fullDayLight,
                    spec.brightAtDark,
                    spec.glowTargetMenu,
                    spec.lightPercent,
                    spec.emissiveStrength,
                    spec.emissiveBlur,
                    spec.emissiveClamp,
                    customTexture,
                    customTint.x,
                    customTint.y,
                    customTint.z,
                    spec.debug,
                    spec.lockInModel,
                    perParticleLockKey,
                    true,
                    motionMode,
                    spawnOrbitCenter,
                    localOrbitAxis,
                    orbitRadius,
                    orbitPhase,
                    orbitSpeedRadTick
            );
            particle.fixedSprite = isLeafLikeParticleType(spec.typeId) && spec.textureId.isBlank();
            configureReleasedVelocity(client, particle, spec, velocityLocal, eventScale);
            particle.additive = spec.additive;
            particle.glowItem = GlowRender.heldItem(hand);
            addInHandPipelineParticle(active, particle, false, 0L, spec.worldPreviewBehindLocal,
                    spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint,
                    spec.syntheticWorldLocal);
        }
    }

    /**
     * Only world and camera velocity spaces are recorded. The world velocity is the scaled spec
     * velocity, rotated into camera axes for camera space. The item-local counterpart is stored
     * too, so that release can subtract it and add the world velocity instead.
     */
    private static void configureReleasedVelocity(
            class_310 client,
            RenderParticle particle,
            ParticleScriptSpec spec,
            Vector3f itemLocalVelocity,
            float eventScale
    ) {
        String spaceId = normalizeSpace(spec.velocitySpace, true);
        if (!"world".equals(spaceId) && !"camera".equals(spaceId)) {
            return;
        }

        Vector3f velocityInBasis = new Vector3f(spec.velocity).mul(eventScale);
        particle.configuredWorldVelocity = "camera".equals(spaceId)
                ? applyCameraBasis(client, velocityInBasis)
                : new class_243(velocityInBasis.x, velocityInBasis.y, velocityInBasis.z);
        particle.configuredLocalVelocity = new class_243(itemLocalVelocity.x, itemLocalVelocity.y, itemLocalVelocity.z);
    }

    /**
     * Registers a newly spawned in-hand particle. World particles are flagged for the world pass,
     * synthetic local particles wait for an immediate world release while drawn in the world pass,
     * and locked particles are forced into local space with every release flag cleared.
     */
    private static void addInHandPipelineParticle(
            List<RenderParticle> active,
            RenderParticle particle,
            boolean delayedWorldRelease,
            long nowNanos,
            boolean worldPreviewBehindLocal,
            float worldPreviewBehindLocalBias,
            boolean ignoreModelRotationForEmissionPoint,
            boolean syntheticWorldLocal
    ) {
        if (active == null || particle == null) {
            return;
        }
        // While client.method_1493() is true (the same check advanceWorldParticles uses to stop
        // time), only locked particles are added.
        if (class_310.method_1551().method_1493() && !particle.lockInModel) {
            return;
        }
        particle.renderInWorldPass = !particle.localSpace;
        if (particle.localSpace && syntheticWorldLocal && !particle.lockInModel) {
            // A zero delay means the particle becomes releasable on the first frame its snapshot
            // can be captured.
            particle.enableDelayedWorldRelease(0L);
            particle.renderInWorldPass = true;
        }
        if (particle.lockInModel) {
            particle.localSpace = true;
            particle.renderInWorldPass = false;
            particle.pendingWorldRelease = false;
            particle.pendingReleaseSnapshotReady = false;
            particle.worldPreviewBehindLocal = false;
        }
        if (particle.lockInModel && particle.lockKey != null && !particle.lockKey.isBlank()) {
            // Removes the earlier locked particle with the same key, so a locked effect re-emitted
            // each frame keeps one particle per index.
            active.removeIf(existing -> existing != null
                    && existing.lockInModel
                    && particle.lockKey.equals(existing.lockKey));
        }
        active.add(particle);
    }

    /**
     * Every target type, including bone and the default, yields (0.5, 0.5, 0.5), the centre of the
     * item's unit cube.
     */
    private static class_243 resolveItemTargetLocalBase(ParticleScriptSpec spec) {
        if (spec == null) {
            return class_243.field_1353;
        }
        String typeId = normalizeTargetType(spec.targetType, "item_center");
        if ("item_center".equals(typeId)) {
            return new class_243(0.5d, 0.5d, 0.5d);
        }
        if ("bone".equals(typeId)) {
            return new class_243(0.5d, 0.5d, 0.5d);
        }
        return new class_243(0.5d, 0.5d, 0.5d);
    }

    /**
     * Resolves a vector for the held-cube face path. block_face maps x, y and z onto the face's U,
     * V and normal. Block and bone space use the vector as it is. Other spaces go through
     * resolveItemLocalVector without fixed local motion.
     */
    private static Vector3f resolveHeldItemBlockFaceVector(
            Vector3f local,
            String configuredSpace,
            FaceFrame frame,
            Matrix4f itemRenderMatrix,
            class_746 player,
            class_1306 hand,
            boolean freeVector
    ) {
        Vector3f src = local == null ? new Vector3f() : new Vector3f(local);
        String space = normalizeSpace(configuredSpace, freeVector);
        if ("block_face".equals(space)) {
            class_243 p = frame.axisU().method_1021(src.x)
                    .method_1019(frame.axisV().method_1021(src.y))
                    .method_1019(frame.normal().method_1021(src.z));
            return new Vector3f((float) p.field_1352, (float) p.field_1351, (float) p.field_1350);
        }
        if ("block".equals(space) || "bone".equals(space)) {
            return src;
        }
        return resolveItemLocalVector(src, space, itemRenderMatrix, player, hand, freeVector, false);
    }

    /**
     * Random jitter of up to spread * scale per axis, expressed along the cube face's axes. It is
     * zero for missing input or a non-positive scale.
     */
    private static Vector3f randomHeldItemBlockFaceJitter(
            class_310 client,
            Vector3f spread,
            FaceFrame frame,
            float scale
    ) {
        if (client == null || spread == null || frame == null || scale <= 0F) {
            return new Vector3f();
        }
        Vector3f sampled = new Vector3f(
                (float) randomSpread(client, spread.x * scale),
                (float) randomSpread(client, spread.y * scale),
                (float) randomSpread(client, spread.z * scale)
        );
        return resolveHeldItemBlockFaceVector(sampled, "block_face", frame, null, null, null, false);
    }

    /**
     * Turns a configured vector into item render space. Bone-space or fixed-local vectors stay
     * local, after left-arm mirroring. World and camera vectors are built in the player's look
     * basis and brought back through the inverse item matrix.
     */
    private static Vector3f resolveItemLocalVector(
            Vector3f local,
            String configuredSpace,
            Matrix4f itemRenderMatrix,
            class_746 player,
            class_1306 hand,
            boolean freeVector,
            boolean fixedLocalMotion
    ) {
        Vector3f source = local == null ? new Vector3f() : new Vector3f(local);
        String space = normalizeSpace(configuredSpace, freeVector);
        // Mirror the lateral axis for the left arm unless the vector is in world or camera space
        if (hand == class_1306.field_6182 && !"world".equals(space) && !"camera".equals(space)) {
            source.x = -source.x;
        }
        if ("bone".equals(space) || fixedLocalMotion) {
            return source;
        }

        // Bring the world/camera direction back into the item's render space (w = 0: direction only)
        class_243 worldOrCamera = applyBasis(player, hand, source);
        Matrix4f inv = new Matrix4f(itemRenderMatrix).invert();
        Vector4f transformed = new Vector4f((float) worldOrCamera.field_1352, (float) worldOrCamera.field_1351,
                (float) worldOrCamera.field_1350, 0F);
        inv.transform(transformed);
        return new Vector3f(transformed.x, transformed.y, transformed.z);
    }

    /**
     * Advances one arm's local particles by real frame time. Particles are carried through arm
     * movement by the root delta, compensated for camera travel and turn, and then moved by orbit
     * or by drag and gravity. World particles and particles waiting for release are left alone.
     */
    private static void tickRenderParticles(class_310 client, class_1306 arm) {
        if (client == null || client.field_1687 == null || arm == null) {
            return;
        }

        long nowNanos = System.nanoTime();
        long lastNanos = LAST_SIM_NANOS.getOrDefault(arm, 0L);
        LAST_SIM_NANOS.put(arm, nowNanos);
        // The step counts as 1/60 s on the first call, is kept within 0 to 0.1 s, and is converted
        // to ticks. For example, 1/60 s is 0.333 ticks.
        float dtSeconds = lastNanos <= 0L ? (1.0F / 60.0F) : (float)((nowNanos - lastNanos) / 1.0E9D);
        dtSeconds = class_3532.method_15363(dtSeconds, 0.0F, 0.1F);
        float tickScale = dtSeconds * 20.0F;

        // Frame-to-frame delta of the arm's render root, applied to local-space particles so they follow the arm.
        Matrix4f currentRoot = RENDER_ROOT.get(arm);
        Matrix4f lastRoot = LAST_SIM_ROOT.get(arm);
        Matrix4f localDelta = null;
        if (currentRoot != null && lastRoot != null) {
            Matrix4f invCurrent = new Matrix4f(currentRoot).invert();
            // inverse(current) * last maps last frame's local coordinates to this frame's, so a
            // particle keeps its render-space place while the arm moves under it.
            localDelta = invCurrent.mul(lastRoot);
        }
        if (currentRoot != null) {
            // A copy is stored so later edits to RENDER_ROOT cannot change last frame's root.
            LAST_SIM_ROOT.put(arm, new Matrix4f(currentRoot));
        }

        class_243 cameraMotionPixels = resolveCameraMotionPixels(client, arm);
        // Both camera corrections are computed on every call, so the stored camera position and
        // rotation stay current even when no particles exist.
        class_243 cameraTurnPixels = resolveCameraTurnPixels(client, arm, tickScale);

        boolean shaderPackInUse = isShaderPackInUse();
        // With a shader pack active, the camera turn is expressed in root space and applied to world-local particles.
        Matrix4f syntheticCameraTurnLocalDelta = null;
        if (shaderPackInUse && currentRoot != null) {
            Matrix4f currentRootInv = RENDER_ROOT_INV.get(arm);
            Quaternionf cameraTurnDeltaCameraLocal = LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.get(arm);
            if (currentRootInv != null && cameraTurnDeltaCameraLocal != null) {
                Matrix4f cameraDelta = new Matrix4f().rotation(new Quaternionf(cameraTurnDeltaCameraLocal));
                syntheticCameraTurnLocalDelta = new Matrix4f(currentRootInv).mul(cameraDelta).mul(currentRoot);
            }
        }

        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || particles.isEmpty()) {
            return;
        }

        for (int i = particles.size() - 1; i >= 0; i--) {
            RenderParticle particle = particles.get(i);
            if (particle == null) {
                particles.remove(i);
                continue;
            }

            // Only local-space particles that are not awaiting world release are simulated here.
            if (!particle.localSpace || particle.pendingWorldRelease) {
                continue;
            }

            // Age advances in ticks. A particle is removed once its age exceeds its lifetime in
            // ticks.
            particle.ageTicks += tickScale;

            if (particle.ageTicks > particle.totalTicks) {
                particles.remove(i);
                continue;
            }

            if (particle.localSpace && particle.pendingWorldRelease && particle.pendingReleaseSnapshotReady && applyPendingWorldReleaseSnapshot(particle)) {
                continue;
            }

            if (particle.localSpace && particle.pendingWorldRelease) {
                continue;
            }

            if (particle.lockInModel) {
                continue;
            }

            // Particles that ignore item rotation follow only the root's translation delta, so
            // rotating the item does not sweep them around.
            if (particle.localSpace && localDelta != null) {
                if (particle.ignoreItemRotationForLayer) {
                    Vector3f deltaT = localDelta.getTranslation(new Vector3f());
                    particle.position = particle.position.method_1031(deltaT.x, deltaT.y, deltaT.z);
                } else {
                    Vector4f p4 = new Vector4f((float)particle.position.field_1352, (float)particle.position.field_1351, (float)particle.position.field_1350, 1.0F);
                    localDelta.transform(p4);
                    particle.position = new class_243(p4.x, p4.y, p4.z);

                    Vector4f v4 = new Vector4f((float)particle.velocity.field_1352, (float)particle.velocity.field_1351, (float)particle.velocity.field_1350, 0.0F);
                    localDelta.transform(v4);
                    particle.velocity = new class_243(v4.x, v4.y, v4.z);
                }

                if (particle.orbit()) {
                    if (particle.ignoreItemRotationForLayer) {
                        Vector3f deltaT = localDelta.getTranslation(new Vector3f());
                        particle.orbitCenter = particle.orbitCenter.method_1031(deltaT.x, deltaT.y, deltaT.z);
                    } else {
                        Vector4f c4 = new Vector4f((float)particle.orbitCenter.field_1352, (float)particle.orbitCenter.field_1351, (float)particle.orbitCenter.field_1350, 1.0F);
                        localDelta.transform(c4);
                        particle.orbitCenter = new class_243(c4.x, c4.y, c4.z);
                        Vector4f a4 = new Vector4f((float)particle.orbitAxis.field_1352, (float)particle.orbitAxis.field_1351, (float)particle.orbitAxis.field_1350, 0.0F);
                        localDelta.transform(a4);
                        particle.orbitAxis = normalizeAxis(new class_243(a4.x, a4.y, a4.z));
                    }
                }
            }

            // The particle shifts against camera travel in root space. Without this, walking would
            // drag local particles along with the view.
            if (particle.localSpace && cameraMotionPixels != null && !particle.ignoreItemRotationForLayer) {
                particle.position = particle.position.method_1020(cameraMotionPixels);
                if (particle.orbit()) {
                    particle.orbitCenter = particle.orbitCenter.method_1020(cameraMotionPixels);
                }
            }

            // With a shader pack, synthetic world-local particles are counter-rotated by the
            // camera turn expressed in root space, so they appear to stay fixed in the world.
            if (particle.localSpace && particle.syntheticWorldLocal && syntheticCameraTurnLocalDelta != null && !particle.ignoreItemRotationForLayer) {
                Vector4f pTurn = new Vector4f((float)particle.position.field_1352, (float)particle.position.field_1351, (float)particle.position.field_1350, 1.0F);
                syntheticCameraTurnLocalDelta.transform(pTurn);
                particle.position = new class_243(pTurn.x, pTurn.y, pTurn.z);
                Vector4f vTurn = new Vector4f((float)particle.velocity.field_1352, (float)particle.velocity.field_1351, (float)particle.velocity.field_1350, 0.0F);
                syntheticCameraTurnLocalDelta.transform(vTurn);
                particle.velocity = new class_243(vTurn.x, vTurn.y, vTurn.z);
                if (particle.orbit()) {
                    Vector4f cTurn = new Vector4f((float)particle.orbitCenter.field_1352, (float)particle.orbitCenter.field_1351, (float)particle.orbitCenter.field_1350, 1.0F);
                    syntheticCameraTurnLocalDelta.transform(cTurn);
                    particle.orbitCenter = new class_243(cTurn.x, cTurn.y, cTurn.z);
                    Vector4f aTurn = new Vector4f((float)particle.orbitAxis.field_1352, (float)particle.orbitAxis.field_1351, (float)particle.orbitAxis.field_1350, 0.0F);
                    syntheticCameraTurnLocalDelta.transform(aTurn);
                    particle.orbitAxis = normalizeAxis(new class_243(aTurn.x, aTurn.y, aTurn.z));
                }
            }

            // Otherwise the camera turn is approximated as a translation in root-space axes,
            // scaled by strength.
            if (particle.localSpace && cameraTurnPixels != null && !particle.syntheticWorldLocal && !particle.ignoreItemRotationForLayer) {
                particle.position = particle.position.method_1019(cameraTurnPixels);
                if (particle.orbit()) {
                    particle.orbitCenter = particle.orbitCenter.method_1019(cameraTurnPixels);
                }
            }

            if (particle.orbit()) {
                // An orbiting particle is placed directly on its circle. Velocity is derived from
                // the step, so release keeps the current tangential motion.
                particle.orbitAngle += particle.orbitAngularVelocity * tickScale;

                class_243 target = particle.orbitCenter.method_1019(orbitOffset(particle.orbitAxis, particle.orbitRadius, particle.orbitAngle));
                // The step is floored at 0.001 ticks so that a zero-length frame cannot divide by
                // zero.
                double inv = 1.0D / Math.max(0.001F, tickScale);
                particle.velocity = target.method_1020(particle.position).method_1021(inv);
                particle.position = target;
            } else {
                // Drag is applied per tick: velocity *= drag^ticks. For example, drag 0.93 over
                // 0.5 ticks keeps about 96.4%. Gravity adds gravity / 20 per tick to the vertical
                // component.
                float dragTick = class_3532.method_15363(particle.drag, 0.0F, 1.2F);
                double dragScale = Math.pow(dragTick, tickScale);
                particle.velocity = particle.velocity.method_1021(dragScale);
                particle.velocity = particle.velocity.method_1031(0.0D, particle.gravity / 20.0F * tickScale, 0.0D);
                class_243 motion = particle.velocity.method_1021(tickScale);
                particle.position = particle.position.method_1019(motion);
            }
        }

        maybeLogParticleDebugState(arm, shaderPackInUse);
    }

    /**
     * Advances world-space particles by level time, handling level changes and the disabled state
     * first. Ready release snapshots are applied here, so a local particle can become a world
     * particle and be advanced in the same call. Linear particles move in collision-checked
     * sub-steps, and orbiting ones follow their frozen world basis.
     */
    public static void advanceWorldParticles(class_310 client, float partialTick) {
        if (client == null || client.field_1687 == null) {
            return;
        }
        if (simulationLevel != client.field_1687) {
            // A new level invalidates every frame, held definition, clip pulse and particle, since
            // all positions belong to the old level.
            HELD_DEFINITIONS.clear();
            DETACHED_FRAMES.clear();
            LAST_PARTICLE_FRAME.clear();
            ArmClipPulses.reset();
            for (class_1306 arm : class_1306.values()) purgeArmParticles(arm);
            simulationLevel = client.field_1687;
            lastWorldSimulationTick = Double.NaN;
        }
        // Ticks elapsed since the last advance, capped at two; nothing advances while the client is paused.
        double now = client.field_1687.method_75260() + partialTick;
        float elapsed = 0.0F;
        if (!Double.isNaN(lastWorldSimulationTick) && !client.method_1493()) {
            // Example: level time moving from 100.4 to 101.1 advances 0.7 ticks. A backwards jump
            // gives 0, and a long gap gives at most 2.
            elapsed = (float)Math.max(0.0D, Math.min(2.0D, now - lastWorldSimulationTick));
        }
        lastWorldSimulationTick = now;
        // Disabling the mod or particles drops all particles and frames, but the time bookkeeping
        // above has already been updated.
        if (!PunchyConfig.isModEnabled() || !PunchyConfig.enableParticles()) {
            HELD_DEFINITIONS.clear();
            DETACHED_FRAMES.clear();
            LAST_PARTICLE_FRAME.clear();
            for (class_1306 arm : class_1306.values()) purgeArmParticles(arm);
            return;
        }

        for (List<RenderParticle> particles : ACTIVE_RENDER_PARTICLES.values()) {
            for (int i = particles.size() - 1; i >= 0; i--) {
                RenderParticle particle = particles.get(i);
                // Applying the snapshot first lets a released particle take its world step in this
                // same call.
                if (particle.localSpace) applyPendingWorldReleaseSnapshot(particle);
                // Only free world-space particles are advanced here.
                if (particle.localSpace || particle.lockInModel) continue;
                particle.ageTicks += elapsed;
                // World particles expire when age reaches the lifetime. Local particles expire in
                // tickRenderParticles once the age exceeds it.
                if (particle.ageTicks >= particle.totalTicks) {
                    particles.remove(i);
                } else if (particle.orbit()) {
                    particle.orbitAngle += particle.orbitAngularVelocity * elapsed;
                    // A particle released while orbiting uses the U and V vectors frozen at
                    // capture. Otherwise the orbit is rebuilt around the axis.
                    class_243 offset = particle.worldOrbitU == null
                            ? orbitOffset(particle.orbitAxis, particle.orbitRadius, particle.orbitAngle)
                            : particle.worldOrbitU.method_1021(Math.cos(particle.orbitAngle))
                                    .method_1019(particle.worldOrbitV.method_1021(Math.sin(particle.orbitAngle)));
                    particle.position = particle.orbitCenter.method_1019(offset);
                } else {
                    // Integrate in sub-steps of at most a quarter tick, colliding each step against the world.
                    float remaining = elapsed;
                    while (remaining > 0.00001F) {
                        float step = Math.min(remaining, 0.25F);
                        ParticleMotion.Step motion = ParticleMotion.integrate(
                                particle.velocity, particle.drag, particle.gravity, step);
                        particle.velocity = motion.velocity();
                        applyWorldCollisionStep(client, particle, motion.displacement(), step);
                        remaining -= step;
                    }
                }
            }
        }
    }

    /**
     * Runs once per world pass. It releases survivors of reset arms against their detached frames,
     * then, for arms whose held definition is still current but whose clip pulses are orphaned,
     * fires due animation pulses at the frame where the item was last drawn and releases the
     * resulting local particles into the world.
     */
    private static void advanceHiddenEmitters(class_310 client) {
        ArmClipPulses.frame();
        for (class_1306 arm : class_1306.values()) {
            // Detached frames are removed as they are used, so each one releases particles only
            // once.
            ParticleFrame detached = DETACHED_FRAMES.remove(arm);
            if (detached != null) releaseHiddenParticles(arm, detached);
            HeldDefinition held = HELD_DEFINITIONS.get(arm);
            if (held == null || held.frame() == null || client.field_1724 == null) continue;
            // A playback stamp that no longer matches, or an item animation that suppresses
            // particles, ends the held definition.
            if (held.playback() != ArmClipPulses.playback() || isParticleSuppressedByActiveItemAnimation(arm)) {
                HELD_DEFINITIONS.remove(arm);
                continue;
            }
            // Emission continues only while ArmClipPulses reports the arm orphaned and the client
            // is not in the method_1493 state.
            if (!ArmClipPulses.orphaned(arm.ordinal()) || client.method_1493()) continue;
            for (PassiveEmitter emitter : held.emitters().values()) {
                ParticleScriptSpec spec = emitter.spec;
                if (ArmClipPulses.pulse(emitter, spec.triggerAnimationName, spec.triggerAnimationTimecode)) {
                    // The root is restored first so that the new particles and their release
                    // snapshot use the frame the item was last drawn with.
                    setRenderRoot(arm, held.frame().root());
                    spawnEventForItemRender(client, client.field_1724, arm, held.frame().root(),
                            new PendingParticleEvent(spec, -1.0F, 1.0F));
                }
            }
            // The particles just spawned are local, so they are released right away instead of
            // waiting for a draw that will not happen.
            releaseHiddenParticles(arm, held.frame());
        }
    }

    /**
     * Forces every free local particle of the arm into release. The snapshot is captured against
     * the stored frame and applied immediately, then the particle is moved to the world pass.
     * Locked particles and particles without a position stay as they are.
     */
    private static void releaseHiddenParticles(class_1306 arm, ParticleFrame frame) {
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || frame == null) return;
        for (RenderParticle particle : particles) {
            if (!particle.localSpace || particle.lockInModel || particle.position == null) continue;
            particle.pendingWorldRelease = true;
            particle.worldReleaseDelayNanos = 0L;
            captureParticleRelease(particle, frame.root(), frame.cameraPosition(), frame.handToWorld(),
                    transformRenderPoint(frame.root(), particle.position));
            if (particle.pendingReleaseSnapshotReady) {
                applyPendingWorldReleaseSnapshot(particle);
                particle.renderInWorldPass = true;
            }
        }
    }

    /**
     * Moves a world particle by one sub-step's displacement, limited by the level's collision
     * shapes. The box is sized by the larger of the start and end sizes. The allowed motion is
     * what class_1297.method_20736 returns for that box, and collideVelocity then adjusts the
     * velocity from the requested and allowed motion.
     */
    private static void applyWorldCollisionStep(class_310 client, RenderParticle particle,
                                                class_243 motion, float ticks) {
        if (particle == null || motion == null || !isFinite(motion)) return;
        // Zero motion needs no collision query, so the particle stays where it is.
        if (client == null || client.field_1687 == null || motion.method_1027() == 0.0D) return;
        class_243 start = particle.position;
        class_238 box = ParticleMotion.bounds(start, Math.max(particle.sizeStart, particle.sizeEnd));
        class_243 allowed = class_1297.method_20736(null, motion, box,
                client.field_1687, List.of());
        particle.position = start.method_1019(allowed);
        particle.velocity = ParticleMotion.collideVelocity(particle.velocity, motion, allowed, ticks);
    }

    /**
     * Captures the particle's world-space release snapshot, using the current model-view matrix
     * as the hand-to-world transform.
     */
    private static boolean tryReleaseParticleFromRenderedPose(class_310 client, class_1306 arm, RenderParticle particle, Matrix4f pose, class_243 cameraPos, Quaternionf cameraRot, Vector3f renderedPoint, boolean shaderPackInUse) {
        // The current model-view matrix is only correct while the hand pass that drew this
        // particle is active, so this runs from renderForArm.
        return captureParticleRelease(
                particle,
                pose,
                cameraPos,
                ParticleSpaceTransform.handToWorld(RenderSystem.getModelViewMatrix()),
                renderedPoint
        );
    }

    /**
     * Converts a local particle into a world snapshot without applying it. The rendered point
     * gives the world position. Velocity, orbit centre and axis go through hand-to-world times the
     * pose as end points minus the transformed start. The snapshot is stored and marked ready only
     * when every part is finite and non-null.
     */
    private static boolean captureParticleRelease(RenderParticle particle, Matrix4f pose, class_243 cameraPos, Matrix4f handToWorld, Vector3f renderedPoint) {
        // A particle that already has a snapshot is not captured again, so the first frame's pose
        // is kept.
        if (particle == null || !particle.localSpace || !particle.pendingWorldRelease || particle.pendingReleaseSnapshotReady || pose == null || cameraPos == null) {
            return false;
        }

        Vector3f rendered = ParticleSpaceTransform.point(handToWorld, renderedPoint);
        if (rendered == null) return false;
        Matrix4f modelToWorld = new Matrix4f(handToWorld).mul(pose);
        // With a configured world velocity, the local counterpart is removed here and the world
        // velocity added below, so it is not counted twice.
        class_243 localVelocity = particle.configuredWorldVelocity == null
                ? particle.velocity
                : particle.velocity.method_1020(particle.configuredLocalVelocity);
        Vector3f velocityEnd = ParticleSpaceTransform.point(modelToWorld,
                new Vector3f((float)(particle.position.field_1352 + localVelocity.field_1352),
                             (float)(particle.position.field_1351 + localVelocity.field_1351),
                             (float)(particle.position.field_1350 + localVelocity.field_1350)));
        Vector3f center = ParticleSpaceTransform.point(modelToWorld,
                new Vector3f((float)particle.orbitCenter.field_1352, (float)particle.orbitCenter.field_1351, (float)particle.orbitCenter.field_1350));
        Vector3f axisEnd = ParticleSpaceTransform.point(modelToWorld,
                new Vector3f((float)(particle.orbitCenter.field_1352 + particle.orbitAxis.field_1352),
                             (float)(particle.orbitCenter.field_1351 + particle.orbitAxis.field_1351),
                             (float)(particle.orbitCenter.field_1350 + particle.orbitAxis.field_1350)));
        if (velocityEnd == null || center == null || axisEnd == null) return false;
        // Transformed points are relative to the camera, so the camera position is added to get
        // level coordinates.
        particle.pendingReleaseWorldPos = cameraPos.method_1031(rendered.x, rendered.y, rendered.z);
        particle.pendingReleaseWorldVel = new class_243(
                velocityEnd.x - rendered.x,
                velocityEnd.y - rendered.y,
                velocityEnd.z - rendered.z
        );
        if (particle.configuredWorldVelocity != null) {
            particle.pendingReleaseWorldVel = particle.pendingReleaseWorldVel.method_1019(particle.configuredWorldVelocity);
        }
        particle.pendingReleaseWorldCenter = cameraPos.method_1031(center.x, center.y, center.z);
        particle.pendingReleaseWorldAxis = normalizeAxis(new class_243(
                axisEnd.x - center.x,
                axisEnd.y - center.y,
                axisEnd.z - center.z
        ));
        if (particle.orbit()) {
            // Freeze the orbit's basis vectors in world space.
            class_243 localU = particle.orbitCenter.method_1019(orbitOffset(particle.orbitAxis, particle.orbitRadius, 0.0F));
            class_243 localV = particle.orbitCenter.method_1019(orbitOffset(particle.orbitAxis, particle.orbitRadius, (float)(Math.PI / 2.0D)));
            Vector3f u = ParticleSpaceTransform.point(modelToWorld, localU.method_46409());
            Vector3f v = ParticleSpaceTransform.point(modelToWorld, localV.method_46409());
            if (u == null || v == null) return false;
            particle.worldOrbitU = new class_243(u.x - center.x, u.y - center.y, u.z - center.z);
            particle.worldOrbitV = new class_243(v.x - center.x, v.y - center.y, v.z - center.z);
        }
        particle.pendingReleaseSnapshotReady = true;
        return true;
    }

    /**
     * Replaces a local particle's position, velocity and orbit frame with its snapshot and marks
     * it as a world particle. A non-finite snapshot is discarded by clearing the ready flag, so a
     * later frame can capture a new one.
     */
    private static boolean applyPendingWorldReleaseSnapshot(RenderParticle particle) {
        if (particle == null || !particle.localSpace || !particle.pendingWorldRelease || !particle.pendingReleaseSnapshotReady) {
            return false;
        }

        if (!isFinite(particle.pendingReleaseWorldPos) || !isFinite(particle.pendingReleaseWorldVel) || !isFinite(particle.pendingReleaseWorldCenter) || !isFinite(particle.pendingReleaseWorldAxis)) {
            particle.pendingReleaseSnapshotReady = false;
            return false;
        }

        particle.position = particle.pendingReleaseWorldPos;
        particle.velocity = particle.pendingReleaseWorldVel;
        particle.orbitCenter = particle.pendingReleaseWorldCenter;
        particle.orbitAxis = particle.pendingReleaseWorldAxis;
        particle.localSpace = false;
        particle.pendingWorldRelease = false;
        particle.pendingReleaseSnapshotReady = false;
        return true;
    }

    /**
     * Turns a camera-relative render point into a world point. With a shader pack the point is
     * first rotated by the camera rotation. A null point returns the camera position, or the
     * origin when that is null too.
     */
    private static class_243 releasePointFromRenderSpace(class_243 cameraPos, Vector3f renderPos, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (cameraPos == null || renderPos == null) {
            return cameraPos == null ? class_243.field_1353 : cameraPos;
        }

        if (shaderPackInUse && cameraRot != null) {
            Vector3f rotated = new Vector3f(renderPos).rotate(cameraRot);
            return cameraPos.method_1031(rotated.x, rotated.y, rotated.z);
        }

        return cameraPos.method_1031(renderPos.x, renderPos.y, renderPos.z);
    }

    /**
     * Applies the full pose to a point with w=1, so translation is included. A null pose leaves
     * the point unchanged.
     */
    private static Vector3f transformRenderPoint(Matrix4f pose, class_243 localPos) {
        if (localPos == null) {
            return new Vector3f();
        }

        Vector4f view4 = new Vector4f((float)localPos.field_1352, (float)localPos.field_1351, (float)localPos.field_1350, 1.0F);
        if (pose != null) {
            pose.transform(view4);
        }
        return new Vector3f(view4.x, view4.y, view4.z);
    }

    /**
     * Places a local point using the pose's translation and per-axis scale only. The column
     * lengths give the scale. For example, with scale 0.5 the point (2,0,0) lands 1 unit from the
     * pose origin, rotated by the camera rotation when no shader pack is active.
     */
    private static Vector3f renderPointIgnoringPoseRotation(Matrix4f pose, class_243 localPos,
                                                             Quaternionf cameraRot, boolean shaderPackInUse) {
        if (localPos == null) {
            return new Vector3f();
        }
        if (pose == null) {
            return new Vector3f((float) localPos.field_1352, (float) localPos.field_1351, (float) localPos.field_1350);
        }

        Vector3f translation = pose.getTranslation(new Vector3f());
        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m10() * pose.m10() + pose.m20() * pose.m20());
        float sy = (float) Math.sqrt(pose.m01() * pose.m01() + pose.m11() * pose.m11() + pose.m21() * pose.m21());
        float sz = (float) Math.sqrt(pose.m02() * pose.m02() + pose.m12() * pose.m12() + pose.m22() * pose.m22());
        // A zero or non-finite column length falls back to scale 1, so a degenerate pose does not
        // collapse the point.
        if (!Float.isFinite(sx) || sx <= 0.0f) sx = 1.0f;
        if (!Float.isFinite(sy) || sy <= 0.0f) sy = 1.0f;
        if (!Float.isFinite(sz) || sz <= 0.0f) sz = 1.0f;

        Vector3f localScaled = new Vector3f(
                (float) localPos.field_1352 * sx,
                (float) localPos.field_1351 * sy,
                (float) localPos.field_1350 * sz
        );
        if (!shaderPackInUse && cameraRot != null) {
            localScaled.rotate(cameraRot);
        }
        return new Vector3f(
                translation.x + localScaled.x,
                translation.y + localScaled.y,
                translation.z + localScaled.z
        );
    }

    /**
     * Scales a vector by the pose's per-axis scale and ignores its rotation. A null pose returns a
     * copy.
     */
    private static Vector3f transformVectorIgnoringPoseRotation(Matrix4f pose, Vector3f localVec) {
        if (localVec == null) {
            return new Vector3f();
        }
        if (pose == null) {
            return new Vector3f(localVec);
        }

        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m10() * pose.m10() + pose.m20() * pose.m20());
        float sy = (float) Math.sqrt(pose.m01() * pose.m01() + pose.m11() * pose.m11() + pose.m21() * pose.m21());
        float sz = (float) Math.sqrt(pose.m02() * pose.m02() + pose.m12() * pose.m12() + pose.m22() * pose.m22());
        if (!Float.isFinite(sx) || sx <= 0.0f) sx = 1.0f;
        if (!Float.isFinite(sy) || sy <= 0.0f) sy = 1.0f;
        if (!Float.isFinite(sz) || sz <= 0.0f) sz = 1.0f;
        return new Vector3f(localVec.x * sx, localVec.y * sy, localVec.z * sz);
    }

    /**
     * Drops w from a render-space vector and, with a shader pack, rotates it by the camera
     * rotation. A null vector returns zero.
     */
    private static class_243 releaseVectorFromRenderSpace(Vector4f renderVec, Quaternionf cameraRot,
                                                           boolean shaderPackInUse) {
        if (renderVec == null) {
            return class_243.field_1353;
        }
        Vector3f v = new Vector3f(renderVec.x, renderVec.y, renderVec.z);
        if (shaderPackInUse && cameraRot != null) {
            v.rotate(cameraRot);
        }
        return new class_243(v.x, v.y, v.z);
    }

    /**
     * Moves a point away from the camera by at least 1e-4. When the point coincides with the
     * camera, it moves along the camera's rotated +Z, and along world +Z when there is no rotation
     * either.
     */
    private static class_243 pushBehindLocalLayer(class_243 cameraPos, class_243 worldPos, float bias, Quaternionf cameraRot) {
        if (worldPos == null || !isFinite(worldPos)) {
            return worldPos;
        }
        double distSq = cameraPos == null ? 0.0 : worldPos.method_1025(cameraPos);
        double amount = Math.max(1.0e-4, bias);
        if (cameraPos != null && distSq > 1.0e-10) {
            class_243 dir = worldPos.method_1020(cameraPos).method_1029();
            return worldPos.method_1019(dir.method_1021(amount));
        }
        if (cameraRot != null) {
            Vector3f forward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(cameraRot);
            return worldPos.method_1031(forward.x * amount, forward.y * amount, forward.z * amount);
        }
        return worldPos.method_1031(0.0, 0.0, amount);
    }

    /**
     * Casts a ray from the camera to the particle, with the player excluded. A block hit hides the
     * particle only when it lies clearly in front of it. Missing or non-finite input counts as
     * visible.
     */
    private static boolean isParticleOccludedByWorld(class_310 client, class_243 cameraPos, class_243 worldPos) {
        if (client == null || client.field_1687 == null || cameraPos == null || worldPos == null
                || !isFinite(cameraPos) || !isFinite(worldPos)) {
            return false;
        }
        class_239 hit = client.field_1687.method_17742(new class_3959(
                cameraPos,
                worldPos,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724
        ));
        if (hit == null || hit.method_17783() != class_239.class_240.field_1332 || hit.method_17784() == null) {
            return false;
        }

        double hitDist = Math.sqrt(hit.method_17784().method_1025(cameraPos));
        double particleDist = Math.sqrt(worldPos.method_1025(cameraPos));
        if (!Double.isFinite(hitDist) || !Double.isFinite(particleDist)) {
            return false;
        }
        // Allow a margin (0.22) so a particle just past the hit surface is not treated as hidden.
        return hitDist + PARTICLE_OCCLUSION_ENTRY_MARGIN < particleDist - PARTICLE_OCCLUSION_EPSILON;
    }

    /**
     * Camera travel since the last frame, expressed in the arm's root space. Non-finite moves and
     * jumps of more than 2 blocks (squared length above 4) count as zero. With a shader pack the
     * camera-local delta is mapped; otherwise the world delta is.
     */
    private static class_243 resolveCameraMotionPixels(class_310 client, class_1306 arm) {
        if (client == null || client.field_1773 == null || arm == null) {
            return class_243.field_1353;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_71156() == null || camera.method_23767() == null) {
            return class_243.field_1353;
        }

        class_243 pos = camera.method_71156();
        // put returns the previous position. The first frame has none and gives zero motion.
        class_243 last = LAST_CAMERA_POS.put(arm, pos);
        if (last == null) {
            return class_243.field_1353;
        }

        class_243 delta = pos.method_1020(last);
        if (!isFinite(delta) || delta.method_1027() > 4.0) {
            return class_243.field_1353;
        }
        Quaternionf inv = new Quaternionf(camera.method_23767()).invert();
        Vector3f cameraLocalDelta = new Vector3f((float) delta.field_1352, (float) delta.field_1351, (float) delta.field_1350).rotate(inv);

        // Map the delta into this pass's render-root basis.
        Matrix4f invRoot = RENDER_ROOT_INV.get(arm);
        if (invRoot != null) {
            boolean shaderPackInUse = isShaderPackInUse();
            Vector3f source = shaderPackInUse
                    ? cameraLocalDelta
                    : new Vector3f((float) delta.field_1352, (float) delta.field_1351, (float) delta.field_1350);
            Vector4f local = new Vector4f(source.x, source.y, source.z, 0.0f);
            invRoot.transform(local);
            if (Float.isFinite(local.x) && Float.isFinite(local.y) && Float.isFinite(local.z)) {
                return new class_243(local.x, local.y, local.z);
            }
        }

        // Fallback: approximate camera-local delta directly in local pixel space.
        Vector3f localDelta = cameraLocalDelta;
        // The fallback converts blocks to pixels (16 per block), so a 0.1 block step becomes 1.6.
        localDelta.mul(16.0f);
        // Swap camera-local axes into the hand-local axes of this pass.
        float lx = localDelta.x;
        float lz = localDelta.z;
        localDelta.x = lz;
        localDelta.z = -lx;
        return new class_243(localDelta.x, localDelta.y, localDelta.z);
    }

    /**
     * Returns camera turning as a translation in root space, plus the stored turn rotation for the
     * shader-pack path. The change of the rotated +Z vector between frames is mapped through the
     * root inverse, or swapped into hand axes, and scaled by 12.8 times the step in ticks, limited
     * to 3.
     */
    private static class_243 resolveCameraTurnPixels(class_310 client, class_1306 arm, float tickScale) {
        if (client == null || client.field_1773 == null || arm == null) {
            return class_243.field_1353;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_23767() == null) {
            return class_243.field_1353;
        }

        Quaternionf current = new Quaternionf(camera.method_23767());
        Quaternionf previous = LAST_CAMERA_ROT.put(arm, new Quaternionf(current));
        if (previous == null) {
            // With no previous rotation, the stale turn rotation is removed so the shader-pack
            // path cannot reuse it.
            LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.remove(arm);
            return class_243.field_1353;
        }

        Vector3f prevForward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(previous);
        Vector3f currForward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(current);
        Vector3f deltaWorld = currForward.sub(prevForward);

        // Convert world-space turn delta into camera-local axes, then map to hand-local pass axes.
        Quaternionf invCurrent = new Quaternionf(current).invert();
        Vector3f deltaCameraLocal = new Vector3f(deltaWorld).rotate(invCurrent);
        // inverse(current) * previous is the turn from the previous orientation to the current
        // one, in current camera-local terms.
        Quaternionf cameraTurnDeltaCameraLocal = new Quaternionf(invCurrent).mul(previous).normalize();
        LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.put(arm, cameraTurnDeltaCameraLocal);

        float simX;
        float simY;
        float simZ;

        // Map the delta through the inverse render root when one is known.
        Matrix4f invRoot = RENDER_ROOT_INV.get(arm);
        if (invRoot != null) {
            boolean shaderPackInUse = isShaderPackInUse();
            // With a shader pack, the camera-local delta is used as the source.
            Vector3f source = shaderPackInUse ? deltaCameraLocal : deltaWorld;
            Vector4f local = new Vector4f(source.x, source.y, source.z, 0.0f);
            invRoot.transform(local);
            if (Float.isFinite(local.x) && Float.isFinite(local.y) && Float.isFinite(local.z)) {
                simX = local.x;
                simY = local.y;
                simZ = local.z;
            } else {
                // Swap camera-local axes into hand-local axes.
                simX = deltaCameraLocal.z;
                simY = deltaCameraLocal.y;
                simZ = -deltaCameraLocal.x;
            }
        } else {
            // Fallback: convert camera-local delta directly into hand-local mapped axes.
            simX = deltaCameraLocal.z;
            simY = deltaCameraLocal.y;
            simZ = -deltaCameraLocal.x;
        }
        // For example, a step of 0.333 ticks gives strength 12.8 * 0.333, about 4.27. A stall of
        // 10 ticks is limited to 3, giving 38.4.
        float strength = 12.8f * class_3532.method_15363(tickScale, 0.0f, 3.0f);
        return new class_243(simX * strength, simY * strength, simZ * strength);
    }

    /**
     * Point on a circle of the given radius around the axis at the given angle. A vector
     * perpendicular to the axis is rotated about the axis. For the axis (0,1,0) the reference is
     * (1,0,0), so angle 0 gives (0,0,-r).
     */
    private static class_243 orbitOffset(class_243 axis, float radius, float angleRad) {
        if (radius <= EPS) {
            return class_243.field_1353;
        }
        class_243 normalizedAxis = normalizeAxis(axis);
        class_243 perpendicular = perpendicularUnit(normalizedAxis);
        Quaternionf rotation = new Quaternionf().fromAxisAngleRad(
                (float) normalizedAxis.field_1352,
                (float) normalizedAxis.field_1351,
                (float) normalizedAxis.field_1350,
                angleRad
        );
        Vector3f rotated = new Vector3f(
                (float) perpendicular.field_1352,
                (float) perpendicular.field_1351,
                (float) perpendicular.field_1350
        ).rotate(rotation).mul(radius);
        return new class_243(rotated.x, rotated.y, rotated.z);
    }

    /**
     * Unit axis, or world up for non-finite or near-zero input, so orbit math always has a usable
     * axis.
     */
    private static class_243 normalizeAxis(class_243 axis) {
        if (!isFinite(axis) || axis.method_1027() <= 1.0e-8) {
            return new class_243(0.0, 1.0, 0.0);
        }
        return axis.method_1029();
    }

    /**
     * A unit vector perpendicular to the axis. The reference switches to +X when the axis is
     * almost vertical, then tries +Z, and finally returns +X.
     */
    private static class_243 perpendicularUnit(class_243 axis) {
        class_243 normalized = normalizeAxis(axis);
        class_243 reference = Math.abs(normalized.field_1351) > 0.98
                ? new class_243(1.0, 0.0, 0.0)
                : new class_243(0.0, 1.0, 0.0);
        class_243 perpendicular = normalized.method_1036(reference);
        if (perpendicular.method_1027() <= 1.0e-8) {
            perpendicular = normalized.method_1036(new class_243(0.0, 0.0, 1.0));
        }
        if (perpendicular.method_1027() <= 1.0e-8) {
            return new class_243(1.0, 0.0, 0.0);
        }
        return perpendicular.method_1029();
    }

    /**
     * Packed light for the lit quad. With glow enabled, a full-bright particle without
     * light_percent gets full light. An explicit light_percent blends the sampled light toward
     * full. For example, 50% moves block and sky light halfway. Full-day light during daytime
     * forces full light.
     */
    private static int resolveParticleLight(class_310 client, RenderParticle particle, int packedLight) {
        if (particle == null) {
            return packedLight;
        }
        if (PunchyConfig.enableModelPartsGlow() && particle.fullBright && particle.lightPercent < 0.0f) {
            // 15728880 equals 0xF000F0, the same full-light value the emissive quads use.
            return 15728880;
        }
        float mix = particle.lightPercent < 0.0f
                ? ((PunchyConfig.enableModelPartsGlow() && particle.fullBright) ? 1.0f : 0.0f)
                : class_3532.method_15363(particle.lightPercent / 100.0f, 0.0f, 1.0f);
        int current = packedLight;
        if (mix > 0.0f) {
            if (mix >= 1.0f) {
                current = 15728880;
            } else {
                current = lerpPackedLight(current, 15728880, mix);
            }
        }
        if (PunchyConfig.enableModelPartsGlow() && isFullDayLightActive(client, particle)) {
            current = 15728880;
        }
        return current;
    }

    /**
     * Emissive layers need the model-parts glow option plus either full-bright or active full-day
     * light.
     */
    private static boolean isParticleEmissiveActive(class_310 client, RenderParticle particle) {
        if (particle == null || !PunchyConfig.enableModelPartsGlow()) {
            return false;
        }
        return particle.fullBright || isFullDayLightActive(client, particle);
    }

    /**
     * Full-day light applies only in levels where method_8597().comp_642() holds, during day time
     * 0..11999 of each 24000.
     */
    private static boolean isFullDayLightActive(class_310 client, RenderParticle particle) {
        if (particle == null || !particle.fullDayLight || client == null || client.field_1687 == null) {
            return false;
        }
        if (!client.field_1687.method_8597().comp_642()) {
            return false;
        }
        long dayTime = client.field_1687.method_8532() % 24000L;
        return dayTime >= 0L && dayTime < 12000L;
    }

    /**
     * Brightness from a packed light value: block light sits from bit 4 and sky light from bit 20,
     * each limited to 0..15. Sky light is reduced by the level's method_8594() / 15 where comp_642
     * holds. For example, 0xF000F0 gives block 15 and sky 15, i.e. 1.0 before reduction.
     */
    private static float resolvePackedLightBrightness(class_310 client, int packedLight) {
        int block = class_3532.method_15340((packedLight >> 4) & 0xFFFF, 0, 15);
        int sky = class_3532.method_15340((packedLight >> 20) & 0xFFFF, 0, 15);
        float blockBrightness = block / 15.0f;
        float skyBrightness = sky / 15.0f;

        if (client != null && client.field_1687 != null && client.field_1687.method_8597().comp_642()) {
            float skyDarken = class_3532.method_15363(client.field_1687.method_8594() / 15.0f, 0.0f, 1.0f);
            skyBrightness *= (1.0f - skyDarken);
        }
        return class_3532.method_15363(Math.max(blockBrightness, skyBrightness), 0.0f, 1.0f);
    }

    /**
     * Eases toward the target by 18% per call when rising and 5% when falling, so particles
     * brighten faster than they fade. A NaN start snaps to the target.
     */
    private static float smoothBrightAtDark(float current, float target) {
        if (!Float.isFinite(current)) {
            return target;
        }
        float rate = target > current ? 0.18f : 0.05f;
        return class_3532.method_16439(rate, current, target);
    }

    private static float resolveParticleRenderAlpha(class_310 client, RenderParticle particle, int sampledLight, float alpha) {
        if (particle == null) {
            return alpha;
        }
        // Without bright_at_dark the alpha passes through unchanged.
        if (!particle.brightAtDark) {
            return alpha;
        }
        return resolveBrightAtDarkVisibilityAlpha(client, particle, sampledLight, alpha);
    }

    /**
     * Alpha rises with darkness: full darkness gives the (at least 0.10) maximum alpha, full
     * brightness gives 0.10. For example, brightness 0.5 with maximum 0.9 targets 0.5. The result
     * is smoothed per particle.
     */
    private static float resolveBrightAtDarkVisibilityAlpha(class_310 client, RenderParticle particle, int packedLight, float maxAlpha) {
        if (particle == null || !particle.brightAtDark) {
            return maxAlpha;
        }
        float brightness = resolvePackedLightBrightness(client, packedLight);
        float darkness = 1.0f - brightness;
        float clampedMaxAlpha = class_3532.method_15363(maxAlpha, 0.10f, 1.0f);
        float target = class_3532.method_16439(darkness, 0.10f, clampedMaxAlpha);
        particle.brightAtDarkVisibilityFactor = smoothBrightAtDark(particle.brightAtDarkVisibilityFactor, target);
        return particle.brightAtDarkVisibilityFactor;
    }

    /**
     * Glow strength between 0.20 in full light and 1.0 in full darkness, smoothed per particle. It
     * is 0 for particles without bright-at-dark.
     */
    private static float resolveBrightAtDarkGlowFactor(class_310 client, RenderParticle particle, int packedLight) {
        if (particle == null || !particle.brightAtDark) {
            return 0.0f;
        }
        float brightness = resolvePackedLightBrightness(client, packedLight);
        float darkness = 1.0f - brightness;
        float target = class_3532.method_16439(darkness, 0.20f, 1.0f);
        particle.brightAtDarkGlowFactor = smoothBrightAtDark(particle.brightAtDarkGlowFactor, target);
        return particle.brightAtDarkGlowFactor;
    }

    /**
     * Interpolates block and sky light separately. For example, from 0 to full at mix 0.5 each
     * becomes round(7.5) = 8, giving (8 << 4) | (8 << 20).
     */
    private static int lerpPackedLight(int from, int to, float mix) {
        float t = class_3532.method_15363(mix, 0.0f, 1.0f);
        int fromBlock = (from >> 4) & 0xFFFF;
        int fromSky = (from >> 20) & 0xFFFF;
        int toBlock = (to >> 4) & 0xFFFF;
        int toSky = (to >> 20) & 0xFFFF;

        int outBlock = class_3532.method_15340(Math.round(class_3532.method_16439(t, fromBlock, toBlock)), 0, 0xFFFF);
        int outSky = class_3532.method_15340(Math.round(class_3532.method_16439(t, fromSky, toSky)), 0, 0xFFFF);
        return (outBlock << 4) | (outSky << 20);
    }

    /**
     * Picks the sprite frame for a texture named with an _0.png suffix. An animated particle shows
     * frame floor(age * 0.6) % frames. For example, age 10 ticks with 4 frames shows frame 2,
     * "name_2.png". Fixed sprites pick one random frame and keep it in selectedSprite.
     */
    private static class_2960 resolveAnimatedParticleTexture(class_310 client, RenderParticle particle, class_2960 baseTexture) {
        if (client == null || particle == null || baseTexture == null) {
            return baseTexture;
        }
        if (particle.lockInModel) {
            return baseTexture;
        }
        if (particle.selectedSprite != null) {
            return particle.selectedSprite;
        }

        String path = baseTexture.method_12832();
        if (path == null || !path.endsWith(".png")) {
            return baseTexture;
        }

        int dot = path.length() - 4;
        int underscore = path.lastIndexOf('_', dot - 1);
        // The underscore must sit before the extension with at least one character between, as in
        // "spark_0.png".
        if (underscore < 0 || underscore >= dot - 1) {
            return baseTexture;
        }

        String suffix = path.substring(underscore + 1, dot);
        if (!"0".equals(suffix)) {
            return baseTexture;
        }

        int frameCount = getParticleAnimationFrameCount(client, baseTexture);
        if (frameCount <= 1) {
            return baseTexture;
        }

        float animFps = Math.max(1.0f, PARTICLE_TEXTURE_ANIMATION_FPS);
        int frame;
        if (particle.fixedSprite) {
            frame = client.field_1687.field_9229.method_43048(frameCount);
        } else {
            frame = (int) Math.floor(Math.max(0.0f, particle.ageTicks) * (animFps / 20.0f)) % frameCount;
        }
        if (particle.fixedSprite) {
            particle.selectedSprite = class_2960.method_60655(baseTexture.method_12836(), path.substring(0, underscore + 1) + frame + ".png");
            return particle.selectedSprite;
        }
        // Frame 0 reuses the base id instead of building a new one.
        if (frame <= 0) {
            return baseTexture;
        }

        String animatedPath = path.substring(0, underscore + 1) + frame + ".png";
        return class_2960.method_60655(baseTexture.method_12836(), animatedPath);
    }

    /**
     * Frame counts are probed once per texture and cached, including results of 1.
     */
    private static int getParticleAnimationFrameCount(class_310 client, class_2960 baseTexture) {
        Integer cached = PARTICLE_ANIM_FRAME_COUNT_CACHE.get(baseTexture);
        if (cached != null) {
            return cached;
        }

        int detected = detectParticleAnimationFrameCount(client, baseTexture);
        PARTICLE_ANIM_FRAME_COUNT_CACHE.put(baseTexture, detected);
        return detected;
    }

    /**
     * Counts frames by checking name_1.png, name_2.png, and so on, until one is missing, up to 64
     * frames. Any exception counts as a single frame.
     */
    private static int detectParticleAnimationFrameCount(class_310 client, class_2960 baseTexture) {
        try {
            if (client == null || client.method_1478() == null || baseTexture == null) {
                return 1;
            }
            String path = baseTexture.method_12832();
            if (path == null || !path.endsWith(".png")) {
                return 1;
            }

            int dot = path.length() - 4;
            int underscore = path.lastIndexOf('_', dot - 1);
            if (underscore < 0 || underscore >= dot - 1) {
                return 1;
            }

            String suffix = path.substring(underscore + 1, dot);
            if (!"0".equals(suffix)) {
                return 1;
            }

            // Count consecutive frame textures name_1.png, name_2.png, ... that exist.
            int count = 1;
            for (int frame = 1; frame < 64; frame++) {
                class_2960 candidate = class_2960.method_60655(
                        baseTexture.method_12836(),
                        path.substring(0, underscore + 1) + frame + ".png"
                );
                Optional<class_3298> resource = client.method_1478().method_14486(candidate);
                if (resource.isPresent()) {
                    count++;
                    continue;
                }
                return count;
            }
            return count;
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Samples level light where the particle is. Local particles use, in order, their snapshot
     * position, the render point projected through the current model-view, the stored sample
     * point, and a hand or eye point. World particles use their position. Any failure returns the
     * fallback.
     */
    private static int resolveParticleWorldLight(class_310 client, RenderParticle particle, class_1306 arm,
                                                 class_243 cameraPos, Vector3f renderPos, int fallbackPackedLight) {
        if (client == null || client.field_1687 == null || particle == null) {
            return fallbackPackedLight;
        }
        try {
            class_243 worldPos;
            if (particle.localSpace) {
                Matrix4f currentModelView = RenderSystem.getModelViewMatrix();
                Matrix4f handToWorld = ParticleSpaceTransform.handToWorld(currentModelView);
                Vector3f projected = ParticleSpaceTransform.point(handToWorld, renderPos);
                if (particle.pendingReleaseSnapshotReady) {
                    worldPos = particle.pendingReleaseWorldPos;
                } else if (projected != null && cameraPos != null) {
                    worldPos = cameraPos.method_1031(projected.x, projected.y, projected.z);
                } else if (particle.worldLightSamplePos != null && isFinite(particle.worldLightSamplePos)) {
                    worldPos = particle.worldLightSamplePos;
                } else if (client.field_1724 != null) {
                    worldPos = resolveParticleLightSampleWorld(client, client.field_1724, arm, null, true);
                    if (worldPos == null && cameraPos != null) {
                        worldPos = cameraPos;
                    }
                } else {
                    return fallbackPackedLight;
                }
            } else {
                worldPos = particle.position;
            }
            if (worldPos == null || !isFinite(worldPos)) {
                return fallbackPackedLight;
            }
            class_2338 pos = class_2338.method_49637(worldPos.field_1352, worldPos.field_1351, worldPos.field_1350);
            return class_761.method_23794(client.field_1687, pos);
        } catch (Throwable ignored) {
            return fallbackPackedLight;
        }
    }

    private static class_243 resolveParticleLightSampleWorld(class_310 client, class_746 player, class_1306 arm, MiningActionTracker.Target target) {
        return resolveParticleLightSampleWorld(client, player, arm, target, false);
    }

    /**
     * World point for light sampling: the mining hit location, then the target block's centre,
     * then the hand point, then the eye. When preferHand is false, the crosshair hit location is
     * tried last.
     */
    private static class_243 resolveParticleLightSampleWorld(
            class_310 client,
            class_746 player,
            class_1306 arm,
            MiningActionTracker.Target target,
            boolean preferHand
    ) {
        if (target != null) {
            if (target.hitLocation() != null && isFinite(target.hitLocation())) {
                return target.hitLocation();
            }
            if (target.pos() != null) {
                return class_243.method_24953(target.pos());
            }
        }
        if (player != null) {
            class_243 handFallback = resolveHandFallback(client, player, arm);
            if (handFallback != null && isFinite(handFallback)) {
                return handFallback;
            }
            class_243 eye = player.method_5836(1.0f);
            if (eye != null && isFinite(eye)) {
                return eye;
            }
        }
        if (!preferHand && client != null && client.field_1765 != null && client.field_1765.method_17784() != null &&
                isFinite(client.field_1765.method_17784())) {
            return client.field_1765.method_17784();
        }
        return null;
    }

    /**
     * Emits one quad of half-size `size` centred on `center`, in the pose's XY plane, with the
     * normal along +Z. For example, size 0.028 makes a quad 0.056 units wide. A quad whose alpha
     * rounds to 0 is not emitted.
     */
    private static void addBillboardQuad(
            class_4587.class_4665 pose,
            class_4588 consumer,
            Vector3f center,
            float size,
            float alpha,
            int packedLight,
            float red,
            float green,
            float blue
    ) {
        if (pose == null || consumer == null || center == null) {
            return;
        }
        int r = scaleToByte(red);
        int g = scaleToByte(green);
        int b = scaleToByte(blue);
        int a = scaleToByte(alpha);
        if (a <= 0) {
            return;
        }
        float x0 = center.x - size;
        float x1 = center.x + size;
        float y0 = center.y - size;
        float y1 = center.y + size;
        float z = center.z;
        consumer.method_22918(pose.method_23761(), x0, y0, z).method_1336(r, g, b, a).method_22913(0f, 1f).method_22922(class_4608.field_21444).method_60803(packedLight).method_60831(pose, 0f, 0f, 1f);
        consumer.method_22918(pose.method_23761(), x1, y0, z).method_1336(r, g, b, a).method_22913(1f, 1f).method_22922(class_4608.field_21444).method_60803(packedLight).method_60831(pose, 0f, 0f, 1f);
        consumer.method_22918(pose.method_23761(), x1, y1, z).method_1336(r, g, b, a).method_22913(1f, 0f).method_22922(class_4608.field_21444).method_60803(packedLight).method_60831(pose, 0f, 0f, 1f);
        consumer.method_22918(pose.method_23761(), x0, y1, z).method_1336(r, g, b, a).method_22913(0f, 0f).method_22922(class_4608.field_21444).method_60803(packedLight).method_60831(pose, 0f, 0f, 1f);
    }

    /**
     * Texture choice: an explicit texture, found among several path forms or taken literally with
     * .png. Then the texture from the particle definition, then a texture named after the type,
     * then name-based guesses for soul, smoke and ash types, and finally the default texture.
     */
    private static class_2960 resolveCustomParticleTexture(ParticleScriptSpec spec) {
        if (spec != null && spec.textureId != null && !spec.textureId.isBlank()) {
            class_2960 parsed = class_2960.method_12829(spec.textureId.trim());
            if (parsed != null) {
                class_2960 resolved = resolveExplicitParticleTexture(parsed);
                if (resolved != null) {
                    return resolved;
                }
                // Last resort: the explicit path itself, with a .png extension.
                String fallbackPath = parsed.method_12832().endsWith(".png")
                        ? parsed.method_12832()
                        : parsed.method_12832() + ".png";
                return class_2960.method_60655(parsed.method_12836(), fallbackPath);
            }
        }
        if (spec != null && spec.typeId != null && !spec.typeId.isBlank()) {
            class_2960 fromDefinition = resolveTextureFromParticleDefinition(spec.typeId);
            if (fromDefinition != null) {
                return fromDefinition;
            }
            class_2960 fromType = resolveTextureFromType(spec.typeId);
            if (fromType != null) {
                return fromType;
            }
            String lowered = spec.typeId.toLowerCase(Locale.ROOT);
            if (lowered.contains("soul")) {
                return class_2960.method_60655("minecraft", "textures/particle/soul_0.png");
            }
            if (lowered.contains("smoke")) {
                return class_2960.method_60655("minecraft", "textures/particle/generic_0.png");
            }
            if (lowered.contains("campfire") || lowered.contains("ash")) {
                return class_2960.method_60655("minecraft", "textures/particle/ash.png");
            }
        }
        return DEFAULT_PARTICLE_TEXTURE;
    }

    /**
     * Tries path forms in order and returns the first that exists. For example, "spark" tries
     * spark.png, textures/spark.png and textures/particle/spark.png, keeping that order with
     * duplicates removed.
     */
    private static class_2960 resolveExplicitParticleTexture(class_2960 parsed) {
        if (parsed == null) {
            return null;
        }
        String path = parsed.method_12832();
        if (path == null || path.isBlank()) {
            return null;
        }

        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String direct = path.endsWith(".png") ? path : path + ".png";
        candidates.add(direct);

        if (!path.startsWith("textures/")) {
            String texturesPath = "textures/" + path;
            candidates.add(texturesPath.endsWith(".png") ? texturesPath : texturesPath + ".png");

            String particlePath = "textures/particle/" + path;
            candidates.add(particlePath.endsWith(".png") ? particlePath : particlePath + ".png");
        }

        if (path.startsWith("particle/")) {
            String fromParticle = "textures/" + path;
            candidates.add(fromParticle.endsWith(".png") ? fromParticle : fromParticle + ".png");
        }

        for (String candidate : candidates) {
            class_2960 id = class_2960.method_60655(parsed.method_12836(), candidate);
            if (textureExists(id)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Reads particles/<path>.json for the type and turns its first texture entry into
     * textures/particle/<name>.png. A leading "particle/" is dropped. Every outcome, including
     * failures, is cached under the lower-cased id.
     */
    private static class_2960 resolveTextureFromParticleDefinition(String typeId) {
        if (typeId == null || typeId.isBlank()) {
            return null;
        }
        String key = typeId.trim().toLowerCase(Locale.ROOT);
        if (PARTICLE_TEXTURE_CACHE.containsKey(key)) {
            return PARTICLE_TEXTURE_CACHE.get(key);
        }

        class_2960 type = class_2960.method_12829(key);
        if (type == null) {
            PARTICLE_TEXTURE_CACHE.put(key, null);
            return null;
        }

        class_2960 particleDef = class_2960.method_60655(type.method_12836(), "particles/" + type.method_12832() + ".json");
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1478() == null) {
            PARTICLE_TEXTURE_CACHE.put(key, null);
            return null;
        }

        Optional<class_3298> res = mc.method_1478().method_14486(particleDef);
        if (res.isEmpty()) {
            PARTICLE_TEXTURE_CACHE.put(key, null);
            return null;
        }

        try (Reader reader = res.get().method_43039()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray textures = root.getAsJsonArray("textures");
            if (textures == null || textures.isEmpty()) {
                PARTICLE_TEXTURE_CACHE.put(key, null);
                return null;
            }
            JsonElement first = textures.get(0);
            if (first == null || !first.isJsonPrimitive()) {
                PARTICLE_TEXTURE_CACHE.put(key, null);
                return null;
            }
            class_2960 texRef = class_2960.method_12829(first.getAsString());
            if (texRef == null) {
                PARTICLE_TEXTURE_CACHE.put(key, null);
                return null;
            }
            String path = texRef.method_12832();
            if (path.startsWith("particle/")) {
                path = path.substring("particle/".length());
            }
            class_2960 texture = class_2960.method_60655(texRef.method_12836(), "textures/particle/" + path + ".png");
            if (textureExists(texture)) {
                PARTICLE_TEXTURE_CACHE.put(key, texture);
                return texture;
            }
        } catch (Exception ignored) {
        }

        PARTICLE_TEXTURE_CACHE.put(key, null);
        return null;
    }

    /**
     * Guesses textures from the type id: the path itself, the path without "_particle", and the
     * path without "particle/", each tried as name.png and then name_0.png.
     */
    private static class_2960 resolveTextureFromType(String typeId) {
        class_2960 type = class_2960.method_12829(typeId.trim());
        if (type == null) {
            return null;
        }
        String ns = type.method_12836();
        String path = type.method_12832();
        List<String> bases = new ArrayList<>();
        bases.add(path);
        if (path.endsWith("_particle")) {
            bases.add(path.substring(0, path.length() - "_particle".length()));
        }
        if (path.startsWith("particle/")) {
            bases.add(path.substring("particle/".length()));
        }
        for (String base : bases) {
            if (base == null || base.isBlank()) {
                continue;
            }
            class_2960 direct = class_2960.method_60655(ns, "textures/particle/" + base + ".png");
            if (textureExists(direct)) {
                return direct;
            }
            class_2960 frame0 = class_2960.method_60655(ns, "textures/particle/" + base + "_0.png");
            if (textureExists(frame0)) {
                return frame0;
            }
        }
        return null;
    }

    private static boolean textureExists(class_2960 texture) {
        if (texture == null) {
            return false;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1478() == null) {
            return false;
        }
        return mc.method_1478().method_14486(texture).isPresent();
    }

    /**
     * An explicit tint wins, limited to 0..1 per channel. Lava drip and fall types default to (1,
     * about 0.286, about 0.083). Everything else is white.
     */
    private static Vector3f resolveCustomParticleTint(ParticleScriptSpec spec) {
        if (spec != null && spec.tint != null) {
            return new Vector3f(
                    class_3532.method_15363(spec.tint.x, 0f, 1f),
                    class_3532.method_15363(spec.tint.y, 0f, 1f),
                    class_3532.method_15363(spec.tint.z, 0f, 1f)
            );
        }
        String typeId = spec == null ? null : spec.typeId;
        if (typeId == null || typeId.isBlank()) {
            return new Vector3f(1f, 1f, 1f);
        }
        String id = typeId.trim().toLowerCase(Locale.ROOT);
        if (id.contains("falling_lava") || id.contains("landing_lava") || id.contains("dripping_lava") || id.contains("dripstone_lava")) {
            return new Vector3f(1f, 80f / 280f, 20f / 240f);
        }
        return new Vector3f(1f, 1f, 1f);
    }

    /**
     * Limits to 0..1 and rounds to a byte. For example, 0.5 becomes 128.
     */
    private static int scaleToByte(float value) {
        float clamped = class_3532.method_15363(value, 0f, 1f);
        return Math.max(0, Math.min(255, Math.round(clamped * 255f)));
    }

    /**
     * Symmetric jitter: a random draw r gives (2r - 1) * amount, so r = 0.75 gives +0.5 * amount.
     * A non-positive amount gives 0 without drawing.
     */
    private static double randomSpread(class_310 client, double amount) {
        if (amount <= 0.0) {
            return 0.0;
        }
        return ((client.field_1687.field_9229.method_43058() * 2.0) - 1.0) * amount;
    }

    /**
     * World base for the model-part path. It starts at a hand point 0.45 ahead of the eye, 0.25
     * down and 0.22 to the arm's side, then adds the bone's combined translation converted from
     * pixels (/16) along right, up and forward.
     */
    private static class_243 resolveBoneBase(
            class_746 player,
            class_1306 arm,
            Map<String, class_630> parts,
            String requestedBone
    ) {
        class_243 eye = player.method_5836(1f);
        class_243 forward = player.method_5828(1f).method_1029();
        class_243 upWorld = new class_243(0.0, 1.0, 0.0);
        class_243 right = upWorld.method_1036(forward);
        // When looking straight up or down, up × forward vanishes, so a sideways axis chosen by
        // arm is used instead.
        if (right.method_1027() < 1.0E-6) {
            right = new class_243(arm == class_1306.field_6183 ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }
        class_243 up = forward.method_1036(right).method_1029();
        class_243 handBase = eye
                .method_1019(forward.method_1021(0.45))
                .method_1019(up.method_1021(-0.25))
                .method_1019(right.method_1021(arm == class_1306.field_6183 ? 0.22 : -0.22));
        String bone = resolveBoneName(parts, requestedBone, arm);
        if (bone == null) {
            return handBase;
        }
        Matrix4f world = computeBoneWorld(parts, bone);
        if (world == null) {
            return handBase;
        }
        Vector3f translationPixels = world.getTranslation(new Vector3f());
        class_243 local = new class_243(
                translationPixels.x / 16.0,
                translationPixels.y / 16.0,
                translationPixels.z / 16.0
        );
        return handBase
                .method_1019(right.method_1021(local.field_1352))
                .method_1019(up.method_1021(local.field_1351))
                .method_1019(forward.method_1021(local.field_1350));
    }

    /**
     * Expresses a local vector in the player's look basis: x along right, y along up, z along
     * forward. Right is up × forward, with the same vertical-look fallback.
     */
    private static class_243 applyBasis(class_746 player, class_1306 arm, Vector3f local) {
        class_243 forward = player.method_5828(1f).method_1029();
        class_243 upWorld = new class_243(0.0, 1.0, 0.0);
        class_243 right = upWorld.method_1036(forward);
        if (right.method_1027() < 1.0E-6) {
            right = new class_243(arm == class_1306.field_6183 ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }
        class_243 up = forward.method_1036(right).method_1029();
        return right.method_1021(local.x).method_1019(up.method_1021(local.y)).method_1019(forward.method_1021(local.z));
    }

    /**
     * World base from a render-space bone. The bone's translation is rotated by the camera
     * rotation and added to the camera position. If that fails in raw mode, the local translation
     * (/16) is added to the fallback in camera or look basis. Otherwise the fallback is used.
     */
    private static class_243 resolveRenderBoneBase(
            class_310 client,
            class_746 player,
            class_243 fallback,
            Matrix4f boneTransform,
            Matrix4f localBoneTransform,
            class_1306 arm,
            String projectionMode
    ) {
        if (fallback == null) {
            return class_243.field_1353;
        }
        if (boneTransform == null) {
            return fallback;
        }
        Vector3f renderPos = boneTransform.getTranslation(new Vector3f());
        class_243 exact = cameraSpaceToWorld(client, renderPos, arm, fallback);
        if (exact != null && isFinite(exact)) {
            return exact;
        }
        if ("raw".equals(projectionMode)) {
            if (localBoneTransform == null) {
                return fallback;
            }
            Vector3f localPos = localBoneTransform.getTranslation(new Vector3f()).mul(0.0625f);
            class_243 localOffset = applyCameraBasis(client, localPos);
            if (localOffset == null) {
                localOffset = applyBasis(player, arm, localPos);
            }
            return fallback.method_1019(localOffset);
        }
        return fallback;
    }

    /**
     * Turns a configured vector into world space. World vectors pass unchanged. In raw projection,
     * bone vectors are turned by the bone's orthonormal basis, unless rotation is ignored, and
     * then by the camera basis. Non-raw modes use the camera rotation instead. The look basis is
     * the last resort.
     */
    private static class_243 applyRenderBasis(
            class_310 client,
            Matrix4f boneTransform,
            Matrix4f localBoneTransform,
            Vector3f local,
            class_746 player,
            class_1306 arm,
            String space,
            boolean worldDefault,
            class_243 fallback,
            String projectionMode,
            boolean ignoreBoneRotation
    ) {
        String resolved = normalizeSpace(space, worldDefault);
        if ("world".equals(resolved)) {
            return new class_243(local.x, local.y, local.z);
        }
        if ("raw".equals(projectionMode)) {
            if ("camera".equals(resolved)) {
                class_243 viaCamera = applyCameraBasis(client, local);
                return viaCamera != null ? viaCamera : applyBasis(player, arm, local);
            } else {
                Vector3f oriented = new Vector3f(local);
                Matrix4f basis = ignoreBoneRotation ? null : (localBoneTransform != null ? localBoneTransform : boneTransform);
                if (basis != null) {
                    transformVectorByMatrixBasis(basis, oriented);
                }
                class_243 viaCamera = applyCameraBasis(client, oriented);
                return viaCamera != null ? viaCamera : applyBasis(player, arm, oriented);
            }
        }
        if ("camera".equals(resolved)) {
            class_243 transformed = cameraSpaceDirectionToWorld(client, local, arm, fallback);
            if (transformed != null) {
                return transformed;
            }
            return applyBasis(player, arm, local);
        }
        Vector3f orientedLocal = new Vector3f(local);
        Matrix4f basis = ignoreBoneRotation ? null : (localBoneTransform != null ? localBoneTransform : boneTransform);
        if (basis != null) {
            transformVectorByMatrixBasis(basis, orientedLocal);
        }
        class_243 transformed = cameraSpaceDirectionToWorld(client, orientedLocal, arm, fallback);
        if (transformed != null) {
            return transformed;
        }
        return applyBasis(player, arm, orientedLocal);
    }

    /**
     * Local-space counterpart: only bone-space vectors are turned by the bone's basis. World and
     * camera vectors and ignore-rotation requests return a plain copy.
     */
    private static Vector3f applyRenderBasisLocal(
            Matrix4f boneTransform,
            Vector3f local,
            String space,
            boolean worldDefault,
            boolean ignoreBoneRotation
    ) {
        String resolved = normalizeSpace(space, worldDefault);
        Vector3f out = new Vector3f(local);
        if (ignoreBoneRotation) {
            return out;
        }
        if ("bone".equals(resolved) && boneTransform != null) {
            transformVectorByMatrixBasis(boneTransform, out);
        }
        return out;
    }

    /**
     * Turns the vector by an orthonormalized basis built from the matrix rows. x is normalized, y
     * has its x part removed, z = x × y, and z is flipped when the original basis was mirrored.
     * Scale is dropped, so only direction changes.
     */
    private static void transformVectorByMatrixBasis(Matrix4f matrix, Vector3f vector) {
        if (matrix == null || vector == null) {
            return;
        }
        Vector3f bxRaw = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f byRaw = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f bzRaw = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());

        Vector3f bx = normalizeOrFallback(bxRaw, new Vector3f(1f, 0f, 0f));
        Vector3f by = new Vector3f(byRaw);
        by.sub(new Vector3f(bx).mul(by.dot(bx)));
        by = normalizeOrFallback(by, pickPerpendicular(bx));
        Vector3f bz = new Vector3f(bx).cross(by);
        bz = normalizeOrFallback(bz, normalizeOrFallback(bzRaw, new Vector3f(0f, 0f, 1f)));

        // A negative triple product means the source basis was left-handed. Flipping z keeps
        // mirrored bones mirrored.
        float handedness = bxRaw.cross(new Vector3f(byRaw)).dot(bzRaw);
        if (Float.isFinite(handedness) && handedness < 0f) {
            bz.negate();
        }

        float x = vector.x;
        float y = vector.y;
        float z = vector.z;
        vector.set(
                bx.x * x + by.x * y + bz.x * z,
                bx.y * x + by.y * y + bz.y * z,
                bx.z * x + by.z * y + bz.z * z
        );
    }

    /**
     * Returns a unit copy. Zero or non-finite input falls back to the normalized fallback, then to
     * +X.
     */
    private static Vector3f normalizeOrFallback(Vector3f value, Vector3f fallback) {
        Vector3f out = value == null ? new Vector3f() : new Vector3f(value);
        if (out.lengthSquared() <= 1.0E-12f || !Float.isFinite(out.x) || !Float.isFinite(out.y) || !Float.isFinite(out.z)) {
            if (fallback != null && fallback.lengthSquared() > 1.0E-12f) {
                return new Vector3f(fallback).normalize();
            }
            return new Vector3f(1f, 0f, 0f);
        }
        out.normalize();
        return out;
    }

    /**
     * A unit vector perpendicular to the axis, built from +Y or, for near-vertical axes, from +X.
     */
    private static Vector3f pickPerpendicular(Vector3f axis) {
        if (axis == null) {
            return new Vector3f(0f, 1f, 0f);
        }
        Vector3f base = Math.abs(axis.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
        Vector3f perp = new Vector3f(base).sub(new Vector3f(axis).mul(base.dot(axis)));
        if (perp.lengthSquared() <= 1.0E-12f) {
            return new Vector3f(0f, 0f, 1f);
        }
        return perp.normalize();
    }

    /**
     * Re-expresses a render-space bone transform in root space as rootInverse * bone. Without an
     * inverse, the bone transform is copied unchanged.
     */
    private static Matrix4f toLocalBoneTransform(Matrix4f boneTransform, Matrix4f invRoot) {
        if (boneTransform == null) {
            return null;
        }
        if (invRoot == null) {
            return new Matrix4f(boneTransform);
        }
        return new Matrix4f(invRoot).mul(boneTransform);
    }

    /**
     * True when the target normalizes to the held-item face target.
     */
    private static boolean isHeldBlockFaceTarget(ParticleScriptSpec spec) {
        return spec != null && "block_face".equals(normalizeTargetType(spec.targetType, spec.targetType));
    }

    /**
     * True when the target normalizes to the world block face target.
     */
    private static boolean isWorldBlockFaceTarget(ParticleScriptSpec spec) {
        return spec != null && "world_block_face".equals(normalizeTargetType(spec.targetType, spec.targetType));
    }

    private static boolean isAnyBlockFaceTarget(ParticleScriptSpec spec) {
        return isHeldBlockFaceTarget(spec) || isWorldBlockFaceTarget(spec);
    }

    /**
     * The impact point is used when requested or when the face region covers the whole face, i.e.
     * the default region of 0..1 on both axes.
     */
    private static boolean shouldUseImpactFacePoint(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        if (spec.useImpactFacePoint) {
            return true;
        }
        // A face area covering the whole face means the impact point is used.
        return spec.faceMinU <= EPS && spec.faceMinV <= EPS && spec.faceMaxU >= 0.9999f && spec.faceMaxV >= 0.9999f;
    }

    /**
     * Resolves a vector for the world block-face path. World and block space pass unchanged,
     * camera space uses the player's look basis, and block_face or bone space maps x, y and z onto
     * the face's U, V and normal.
     */
    private static class_243 resolveBlockFaceVector(
            Vector3f value,
            String space,
            FaceFrame frame,
            class_746 player,
            class_1306 arm
    ) {
        if (value == null) {
            return class_243.field_1353;
        }
        String resolved = normalizeSpace(space, false);
        if ("world".equals(resolved)) {
            return new class_243(value.x, value.y, value.z);
        }
        if ("camera".equals(resolved)) {
            class_243 viaCamera = applyBasis(player, arm, value);
            return viaCamera == null ? class_243.field_1353 : viaCamera;
        }
        if ("block".equals(resolved)) {
            return new class_243(value.x, value.y, value.z);
        }
        if (frame == null) {
            return class_243.field_1353;
        }
        return frame.axisU().method_1021(value.x)
                .method_1019(frame.axisV().method_1021(value.y))
                .method_1019(frame.normal().method_1021(value.z));
    }

    /**
     * Random jitter of up to spread * scale per axis, laid along the block face's axes.
     */
    private static class_243 randomBlockFaceJitter(
            class_310 client,
            Vector3f spread,
            FaceFrame frame,
            double scale
    ) {
        if (client == null || spread == null || frame == null || scale <= 0.0) {
            return class_243.field_1353;
        }
        Vector3f local = new Vector3f(
                (float) randomSpread(client, spread.x * scale),
                (float) randomSpread(client, spread.y * scale),
                (float) randomSpread(client, spread.z * scale)
        );
        return resolveBlockFaceVector(local, "block_face", frame, null, null);
    }

    /**
     * Converts the mining hit location into face coordinates, limited to 0..1. For example, on the
     * face whose corner is the block origin with U along +X, a hit at x + 0.25 and y + 0.5 gives u
     * 0.25 and v 0.5.
     */
    private static FaceUv resolveMiningImpactFaceUv(MiningActionTracker.Target target) {
        if (target == null || target.pos() == null || target.face() == null || target.hitLocation() == null) {
            return null;
        }
        FaceFrame hitFrame = createFaceFrame(target.pos(), target.face());
        if (hitFrame == null) {
            return null;
        }
        class_243 relative = target.hitLocation().method_1020(hitFrame.corner());
        double u = class_3532.method_15350(relative.method_1026(hitFrame.axisU()), 0.0, 1.0);
        double v = class_3532.method_15350(relative.method_1026(hitFrame.axisV()), 0.0, 1.0);
        return new FaceUv(u, v);
    }

    /**
     * Turns the selector into a face. "hit" and unknown values use the hit face, "opposite" its
     * reverse, "random" a random face, and the rest fixed faces. A null hit face stays null for
     * hit and opposite.
     */
    private static class_2350 resolveBlockFaceSelector(String rawSelector, class_2350 hitFace) {
        String selector = normalizeBlockFaceSelector(rawSelector, "hit");
        return switch (selector) {
            case "hit" -> hitFace;
            case "opposite" -> hitFace == null ? null : hitFace.method_10153();
            case "random" -> class_2350.method_10162(class_5819.method_43047());
            case "up" -> class_2350.field_11036;
            case "down" -> class_2350.field_11033;
            case "north" -> class_2350.field_11043;
            case "south" -> class_2350.field_11035;
            case "west" -> class_2350.field_11039;
            case "east" -> class_2350.field_11034;
            default -> hitFace;
        };
    }

    /**
     * Frame for each face of the block at blockPos. Each corner and axis pair is chosen so that U,
     * V and the normal point along the face in world units. For example, the "north" face
     * (field_11043) starts at the block origin with U = +X, V = +Y and normal -Z.
     */
    private static FaceFrame createFaceFrame(class_2338 blockPos, class_2350 face) {
        if (blockPos == null || face == null) {
            return null;
        }

        class_243 base = new class_243(blockPos.method_10263(), blockPos.method_10264(), blockPos.method_10260());
        return switch (face) {
            case field_11043 -> new FaceFrame(base, new class_243(1.0, 0.0, 0.0), new class_243(0.0, 1.0, 0.0), new class_243(0.0, 0.0, -1.0));
            case field_11035 -> new FaceFrame(base.method_1031(1.0, 0.0, 1.0), new class_243(-1.0, 0.0, 0.0), new class_243(0.0, 1.0, 0.0), new class_243(0.0, 0.0, 1.0));
            case field_11039 -> new FaceFrame(base.method_1031(0.0, 0.0, 1.0), new class_243(0.0, 0.0, -1.0), new class_243(0.0, 1.0, 0.0), new class_243(-1.0, 0.0, 0.0));
            case field_11034 -> new FaceFrame(base.method_1031(1.0, 0.0, 0.0), new class_243(0.0, 0.0, 1.0), new class_243(0.0, 1.0, 0.0), new class_243(1.0, 0.0, 0.0));
            case field_11033 -> new FaceFrame(base.method_1031(0.0, 0.0, 1.0), new class_243(1.0, 0.0, 0.0), new class_243(0.0, 0.0, -1.0), new class_243(0.0, -1.0, 0.0));
            case field_11036 -> new FaceFrame(base.method_1031(0.0, 1.0, 0.0), new class_243(1.0, 0.0, 0.0), new class_243(0.0, 0.0, 1.0), new class_243(0.0, 1.0, 0.0));
        };
    }

    /**
     * The same six frames on a unit cube at the origin, for faces of the held item's cube.
     */
    private static FaceFrame createUnitCubeFaceFrame(class_2350 face) {
        if (face == null) {
            return null;
        }
        return switch (face) {
            case field_11043 -> new FaceFrame(new class_243(0.0, 0.0, 0.0), new class_243(1.0, 0.0, 0.0), new class_243(0.0, 1.0, 0.0), new class_243(0.0, 0.0, -1.0));
            case field_11035 -> new FaceFrame(new class_243(1.0, 0.0, 1.0), new class_243(-1.0, 0.0, 0.0), new class_243(0.0, 1.0, 0.0), new class_243(0.0, 0.0, 1.0));
            case field_11039 -> new FaceFrame(new class_243(0.0, 0.0, 1.0), new class_243(0.0, 0.0, -1.0), new class_243(0.0, 1.0, 0.0), new class_243(-1.0, 0.0, 0.0));
            case field_11034 -> new FaceFrame(new class_243(1.0, 0.0, 0.0), new class_243(0.0, 0.0, 1.0), new class_243(0.0, 1.0, 0.0), new class_243(1.0, 0.0, 0.0));
            case field_11033 -> new FaceFrame(new class_243(0.0, 0.0, 1.0), new class_243(1.0, 0.0, 0.0), new class_243(0.0, 0.0, -1.0), new class_243(0.0, -1.0, 0.0));
            case field_11036 -> new FaceFrame(new class_243(0.0, 1.0, 0.0), new class_243(1.0, 0.0, 0.0), new class_243(0.0, 0.0, 1.0), new class_243(0.0, 1.0, 0.0));
        };
    }

    /**
     * Normalizes a space name to block_face, block, world, camera or bone. Blank and unknown names
     * give world when worldDefault is set and bone otherwise.
     */
    private static String normalizeSpace(String value, boolean worldDefault) {
        if (value == null || value.isBlank()) {
            return worldDefault ? "world" : "bone";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("face".equals(normalized) || "blockface".equals(normalized) || "block_face".equals(normalized)) {
            return "block_face";
        }
        if ("block".equals(normalized)) {
            return "block";
        }
        if ("world".equals(normalized) || "camera".equals(normalized) || "bone".equals(normalized)) {
            return normalized;
        }
        return worldDefault ? "world" : "bone";
    }

    /**
     * Camera-derived hand point first, player-derived point when there is no camera.
     */
    private static class_243 resolveHandFallback(class_310 client, class_746 player, class_1306 arm) {
        class_243 camFallback = resolveCameraHandFallback(client, arm);
        if (camFallback != null) {
            return camFallback;
        }

        return resolvePlayerHandFallback(player, arm);
    }

    /**
     * Hand point from the player's eye: 0.45 ahead, 0.25 down and 0.22 to the arm's side, with
     * side = up × look.
     */
    private static class_243 resolvePlayerHandFallback(class_746 player, class_1306 arm) {
        class_243 eye = player.method_5836(1.0f);
        class_243 look = player.method_5828(1.0f).method_1029();
        class_243 worldUp = new class_243(0.0, 1.0, 0.0);
        class_243 side = worldUp.method_1036(look);
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(arm == class_1306.field_6183 ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = look.method_1036(side).method_1029();

        return eye.method_1019(look.method_1021(0.45))
                .method_1019(up.method_1021(-0.25))
                .method_1019(side.method_1021(arm == class_1306.field_6183 ? 0.22 : -0.22));
    }

    /**
     * Hand point from the camera at the same offsets (0.45 ahead, 0.25 down, 0.22 sideways), using
     * the camera's rotated axes.
     */
    private static class_243 resolveCameraHandFallback(class_310 client, class_1306 arm) {
        if (client == null || client.field_1773 == null || arm == null) {
            return null;
        }

        class_4184 camera = client.field_1773.method_19418();
        if (camera == null) {
            return null;
        }
        class_243 eye = camera.method_71156();
        if (eye == null || camera.method_23767() == null) {
            return null;
        }
        Quaternionf camRot = camera.method_23767();
        Vector3f camRight = new Vector3f(1.0f, 0.0f, 0.0f).rotate(camRot);
        Vector3f camUp = new Vector3f(0.0f, 1.0f, 0.0f).rotate(camRot);
        // The camera looks along its rotation's -Z.
        Vector3f camForward = new Vector3f(0.0f, 0.0f, -1.0f).rotate(camRot);

        class_243 right = new class_243(camRight.x, camRight.y, camRight.z);
        class_243 up = new class_243(camUp.x, camUp.y, camUp.z);
        class_243 forward = new class_243(camForward.x, camForward.y, camForward.z);

        return eye.method_1019(forward.method_1021(0.45))
                .method_1019(up.method_1021(-0.25))
                .method_1019(right.method_1021(arm == class_1306.field_6183 ? 0.22 : -0.22));
    }

    /**
     * Lays a local vector along the camera's rotated +X, +Y and +Z axes. It returns null without a
     * camera, so callers fall back to the look basis.
     */
    private static class_243 applyCameraBasis(class_310 client, Vector3f local) {
        if (client == null || client.field_1773 == null || local == null) {
            return null;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_23767() == null) {
            return null;
        }

        Quaternionf camRot = camera.method_23767();
        Vector3f camRight = new Vector3f(1.0f, 0.0f, 0.0f).rotate(camRot);
        Vector3f camUp = new Vector3f(0.0f, 1.0f, 0.0f).rotate(camRot);
        Vector3f camForward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(camRot);

        class_243 right = new class_243(camRight.x, camRight.y, camRight.z);
        class_243 up = new class_243(camUp.x, camUp.y, camUp.z);
        class_243 forward = new class_243(camForward.x, camForward.y, camForward.z);

        return right.method_1021(local.x)
                .method_1019(up.method_1021(local.y))
                .method_1019(forward.method_1021(local.z));
    }

    /**
     * World point from a camera-relative render position: rotated by the camera rotation and added
     * to the camera position.
     */
    private static class_243 cameraSpaceToWorld(class_310 client, Vector3f cameraSpacePos, class_1306 arm, class_243 fallbackOrigin) {
        if (client == null || client.field_1773 == null || cameraSpacePos == null) {
            return null;
        }

        class_4184 camera = client.field_1773.method_19418();
        if (camera == null) {
            return null;
        }
        class_243 camPos = camera.method_71156();
        Quaternionf camRot = camera.method_23767();
        if (camPos == null || camRot == null) {
            return null;
        }

        Vector3f transformed = transformByCalibration(cameraSpacePos, camera, arm, fallbackOrigin);
        return camPos.method_1031(transformed.x, transformed.y, transformed.z);
    }

    /**
     * World position of the arm's root origin. It uses the ghost root if present, then the render
     * root, and converts the root translation through releasePointFromRenderSpace, then
     * cameraSpaceToWorld, then the fallback.
     */
    private static class_243 resolveRenderRootBase(class_310 client, class_1306 arm, class_243 fallbackOrigin) {
        if (arm == null) {
            return fallbackOrigin == null ? class_243.field_1353 : fallbackOrigin;
        }
        Matrix4f root = EXACT_INHAND_GHOST_ROOT.get(arm);
        if (root == null) {
            root = RENDER_ROOT.get(arm);
        }
        if (root == null) {
            return fallbackOrigin == null ? class_243.field_1353 : fallbackOrigin;
        }

        Vector3f cameraSpaceRootPos = root.getTranslation(new Vector3f());
        class_4184 camera = client == null || client.field_1773 == null ? null : client.field_1773.method_19418();
        class_243 camPos = camera == null ? null : camera.method_71156();
        Quaternionf camRot = camera == null ? null : camera.method_23767();
        boolean shaderPackInUse = isShaderPackInUse();

        class_243 fromRenderSpace = releasePointFromRenderSpace(
                camPos,
                cameraSpaceRootPos,
                camRot,
                shaderPackInUse
        );
        if (fromRenderSpace != null && isFinite(fromRenderSpace)) {
            return fromRenderSpace;
        }

        class_243 fromCameraSpace = cameraSpaceToWorld(client, cameraSpaceRootPos, arm, fallbackOrigin);
        if (fromCameraSpace != null && isFinite(fromCameraSpace)) {
            return fromCameraSpace;
        }
        return fallbackOrigin == null ? class_243.field_1353 : fallbackOrigin;
    }

    /**
     * Copy of the fixed anchor offset, mirrored on X for the left arm.
     */
    private static Vector3f ghostAnchorRenderOffsetForArm(class_1306 arm) {
        if (GHOST_ANCHOR_RENDER_OFFSET == null) {
            return new Vector3f();
        }
        Vector3f out = new Vector3f(GHOST_ANCHOR_RENDER_OFFSET);
        // Mirror the offset for the left arm.
        if (arm == class_1306.field_6182) {
            out.x = -out.x;
        }
        return out;
    }

    /**
     * Anchor offset for release points. It is rotated by the camera rotation only without a shader
     * pack.
     */
    private static Vector3f ghostReleaseOffsetForRenderPos(class_1306 arm, Quaternionf camRot, boolean shaderPackInUse) {
        Vector3f raw = ghostAnchorRenderOffsetForArm(arm);
        if (raw == null) {
            return new Vector3f();
        }
        Vector3f out = new Vector3f(raw);
        // Without a shader pack the offset is rotated into the camera orientation.
        if (!shaderPackInUse && camRot != null) {
            out.rotate(camRot);
        }
        return out;
    }

    /**
     * Finite translation of the ghost or render root, or null when neither exists or the
     * translation is not finite.
     */
    private static Vector3f resolveRenderRootRenderDelta(class_1306 arm) {
        if (arm == null) {
            return null;
        }
        Matrix4f root = EXACT_INHAND_GHOST_ROOT.get(arm);
        if (root == null) {
            root = RENDER_ROOT.get(arm);
        }
        if (root == null) {
            return null;
        }
        Vector3f t = root.getTranslation(new Vector3f());
        if (!Float.isFinite(t.x) || !Float.isFinite(t.y) || !Float.isFinite(t.z)) {
            return null;
        }
        return t;
    }

    /**
     * Rotates a camera-relative direction into world axes. There is no position added.
     */
    private static class_243 cameraSpaceDirectionToWorld(class_310 client, Vector3f cameraSpaceDir, class_1306 arm, class_243 fallbackOrigin) {
        if (client == null || client.field_1773 == null || cameraSpaceDir == null) {
            return null;
        }

        class_4184 camera = client.field_1773.method_19418();
        if (camera == null) {
            return null;
        }
        Quaternionf camRot = camera.method_23767();
        if (camRot == null) {
            return null;
        }

        Vector3f transformed = transformByCalibration(cameraSpaceDir, camera, arm, fallbackOrigin);
        return new class_243(transformed.x, transformed.y, transformed.z);
    }

    /**
     * Rotates a camera-space vector by the camera rotation. Without a camera or rotation it
     * returns an unrotated copy.
     */
    private static Vector3f transformByCalibration(Vector3f cameraSpaceVec, class_4184 camera, @SuppressWarnings("unused") class_1306 arm, @SuppressWarnings("unused") class_243 fallbackOrigin) {
        if (cameraSpaceVec == null) {
            return new Vector3f();
        }
        Quaternionf camRot = camera == null ? null : camera.method_23767();
        if (camera == null || camRot == null) {
            return new Vector3f(cameraSpaceVec);
        }
        return new Vector3f(cameraSpaceVec).rotate(camRot);
    }

    /**
     * False for null or any NaN or infinite component.
     */
    private static boolean isFinite(class_243 vec) {
        if (vec == null) {
            return false;
        }
        return Double.isFinite(vec.field_1352) && Double.isFinite(vec.field_1351) && Double.isFinite(vec.field_1350);
    }

    private static boolean isFinite(Vector3f vec) {
        if (vec == null) {
            return false;
        }
        return Float.isFinite(vec.x) && Float.isFinite(vec.y) && Float.isFinite(vec.z);
    }

    /**
     * Builds a signature from the held item id and up to 8 effect strings. It records the time and
     * signature once per second per arm, or at once when the signature changes.
     */
    private static void maybeLogGlowDefinition(class_310 client,
            class_1306 arm,
            Matrix4f itemRenderMatrix,
            List<String> definitionEffects) {
        if (client == null || client.field_1724 == null || arm == null) {
            return;
        }

        String heldItemId = resolveHeldItemId(client, arm);
        int count = definitionEffects == null ? 0 : definitionEffects.size();
        String preview = definitionEffects == null
                ? "<null>"
                : definitionEffects.subList(0, Math.min(count, 8)).toString()
                + (count > 8 ? "...(total=" + count + ")" : "");
        String signature = heldItemId + "|" + preview;

        long now = System.nanoTime();
        long last = LAST_GLOW_DEFINITION_LOG_NANOS.getOrDefault(arm, 0L);
        boolean changed = !signature.equals(LAST_GLOW_DEFINITION_SIGNATURES.get(arm));
        if (!changed && now - last < 1_000_000_000L) {
            return;
        }
        LAST_GLOW_DEFINITION_LOG_NANOS.put(arm, now);
        LAST_GLOW_DEFINITION_SIGNATURES.put(arm, signature);
    }

    /**
     * Records a timestamp at most once per second per arm.
     */
    private static void maybeLogGlowRender(class_310 client,
            class_1306 arm,
            RenderParticle particle,
            Matrix4f root,
            Vector3f renderPos,
            Matrix4f finalPose,
            Quaternionf cameraRot,
            boolean shaderPackInUse,
            Object texture,
            String renderPath,
            float size,
            float alpha,
            float depthBias) {
        if (client == null || arm == null || particle == null) {
            return;
        }

        long now = System.nanoTime();
        long last = LAST_GLOW_RENDER_LOG_NANOS.getOrDefault(arm, 0L);
        if (now - last < 1_000_000_000L) {
            return;
        }
        LAST_GLOW_RENDER_LOG_NANOS.put(arm, now);
    }

    private static String resolveHeldItemId(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null || arm == null) {
            return "<none>";
        }
        class_1268 hand = client.field_1724.method_6068() == arm ? class_1268.field_5808 : class_1268.field_5810;
        class_1799 stack = client.field_1724.method_5998(hand);
        return stack == null || stack.method_7960() ? "minecraft:air" : String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    /**
     * Six-decimal text form of a vector, or "null".
     */
    private static String formatVec(class_243 vec) {
        return vec == null
                ? "null"
                : String.format(Locale.ROOT, "(%.6f,%.6f,%.6f)", vec.field_1352, vec.field_1351, vec.field_1350);
    }

    private static String formatVec(Vector3f vec) {
        return vec == null
                ? "null"
                : String.format(Locale.ROOT, "(%.6f,%.6f,%.6f)", vec.x, vec.y, vec.z);
    }

    private static String formatQuat(Quaternionf q) {
        return q == null
                ? "null"
                : String.format(Locale.ROOT, "(%.6f,%.6f,%.6f,%.6f)", q.x, q.y, q.z, q.w);
    }

    /**
     * Sixteen-value text form of a matrix in m00..m33 order, or "null".
     */
    private static String formatMatrix(Matrix4f matrix) {
        if (matrix == null) {
            return "null";
        }
        return String.format(
                Locale.ROOT,
                "[%.6f,%.6f,%.6f,%.6f;%.6f,%.6f,%.6f,%.6f;%.6f,%.6f,%.6f,%.6f;%.6f,%.6f,%.6f,%.6f]",
                matrix.m00(), matrix.m01(), matrix.m02(), matrix.m03(),
                matrix.m10(), matrix.m11(), matrix.m12(), matrix.m13(),
                matrix.m20(), matrix.m21(), matrix.m22(), matrix.m23(),
                matrix.m30(), matrix.m31(), matrix.m32(), matrix.m33()
        );
    }

    /**
     * Shader-pack state as reported by GlowIris. Several paths change their axis conventions on
     * it.
     */
    private static boolean isShaderPackInUse() {
        return GlowIris.shaderPackInUse();
    }

    /**
     * The first call only records the state. A later change resets every arm because their local
     * particles were built in the other mode's axes.
     */
    private static void invalidateParticleSimulationOnShaderModeChange(boolean shaderPackInUse) {
        Boolean last = LAST_SHADER_PACK_STATE;
        if (last != null && last != shaderPackInUse) {
            for (class_1306 arm : class_1306.values()) {
                resetArm(arm);
            }
        }
        LAST_SHADER_PACK_STATE = shaderPackInUse;
    }

    /**
     * Counts an arm's particles by kind at most once every 0.5 s, and only when it has particles
     * or mining is active.
     */
    private static void maybeLogParticleDebugState(class_1306 arm, boolean shaderPackInUse) {
        if (arm == null) {
            return;
        }
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        boolean hasParticles = particles != null && !particles.isEmpty();
        boolean mining = MiningActionTracker.isMiningActive();
        if (!hasParticles && !mining) {
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEBUG_LOG_NANOS.getOrDefault(arm, 0L);
        if (now - last < 500_000_000L) {
            return;
        }
        LAST_DEBUG_LOG_NANOS.put(arm, now);

        int total = 0;
        int localCount = 0;
        int worldCount = 0;
        int pendingRelease = 0;
        int lockInModelCount = 0;
        if (particles != null) {
            for (RenderParticle particle : particles) {
                if (particle == null) {
                    continue;
                }
                total++;
                if (particle.lockInModel) {
                    lockInModelCount++;
                }
                if (particle.localSpace) {
                    localCount++;
                    if (particle.pendingWorldRelease) {
                        pendingRelease++;
                    }
                } else {
                    worldCount++;
                }
            }
        }
    }

    /**
     * Size of the arm's particle list, 0 when there is none.
     */
    private static int countActiveParticles(class_1306 arm) {
        List<RenderParticle> particles = arm == null ? null : ACTIVE_RENDER_PARTICLES.get(arm);
        return particles == null ? 0 : particles.size();
    }

    /**
     * With a shader pack active the vanilla render type is used instead of the custom overlay.
     */
    private static class_1921 emissiveOverlayRenderType(class_2960 texture, boolean shaderPackInUse, boolean blur, boolean clamp) {
        if (shaderPackInUse) {
            return class_12249.method_76002(texture);
        }
        return particleEmissiveOverlay(texture, blur, clamp);
    }

    /**
     * One lit render type per texture, using PARTICLE_LIT_PIPELINE with the texture bound to
     * Sampler0.
     */
    private static class_1921 particleLitRenderType(class_2960 texture) {
        return PARTICLE_LIT_TYPES.computeIfAbsent(texture, key -> RenderTypeAccessor.punchy$create(
                "punchy_particle_lit",
                class_12247.method_75927(PARTICLE_LIT_PIPELINE)
                        .method_75934("Sampler0", key)
                        .method_75928()
                        .method_75937()
                        .method_75938()
        ));
    }

    /**
     * Builds and caches the emissive render type for a texture. Blur selects linear filtering
     * instead of nearest, and clamp selects which sampler cache method supplies the sampler.
     */
    private static class_1921 particleEmissiveOverlay(class_2960 texture, boolean blur, boolean clamp) {
        ParticleEmissiveKey key = new ParticleEmissiveKey(texture, blur, clamp);
        class_1921 cached = PARTICLE_EMISSIVE_OVERLAY_TYPES.get(key);
        if (cached != null) {
            return cached;
        }
        FilterMode filter = blur ? FilterMode.LINEAR : FilterMode.NEAREST;
        class_12247 setup = class_12247.method_75927(PARTICLE_EMISSIVE_OVERLAY_PIPELINE)
                .method_76560("Sampler0", texture, () -> clamp
                        ? RenderSystem.getSamplerCache().method_76520(filter, blur)
                        : RenderSystem.getSamplerCache().method_76521(filter, blur))
                .method_75935()
                .method_75936()
                .method_75930(class_12245.field_63976)
                .method_75937()
                .method_75938();
        class_1921 created = RenderTypeAccessor.punchy$create("punchy_particle_emissive_overlay", setup);
        PARTICLE_EMISSIVE_OVERLAY_TYPES.put(key, created);
        return created;
    }

    /**
     * Emission strength to base intensity: 0 or less gives 0, 1..15 give strength / 15, and above
     * 15 gives 1. For example, 6 gives 0.4.
     */
    private static float emissionToBaseIntensity(int emission) {
        if (emission <= 0) {
            return 0.0f;
        }
        if (emission <= 15) {
            return emission / 15.0f;
        }
        return 1.0f;
    }

    /**
     * Glow beyond full intensity: 0 up to strength 15, then (strength - 15) / 85 up to 1. For
     * example, 100 gives 1.0 and 58 gives about 0.51.
     */
    private static float emissionToExtraGlow(int emission) {
        if (emission <= 15) {
            return 0.0f;
        }
        return Math.min(1.0f, (emission - 15) / 85.0f);
    }

    /**
     * Average length of the three basis columns, with a floor of EPS. For example, a uniformly
     * scaled-by-2 matrix gives 2.
     */
    private static float estimateUniformScale(Matrix4f matrix) {
        if (matrix == null) {
            return 1.0f;
        }
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        float sx = x.length();
        float sy = y.length();
        float sz = z.length();
        return Math.max(EPS, (sx + sy + sz) / 3.0f);
    }

    /**
     * Finds a render bone: exact name, then a case-insensitive match, then, for names containing
     * "grip" or "item", the first bone with the same word and this arm's side. For example, "Grip"
     * on the right arm can match "rightGrip".
     */
    private static String resolveRenderBoneName(
        Map<String, Matrix4f> renderBoneTransforms,
        String requested,
        class_1306 arm
    ) {
        if (renderBoneTransforms == null || renderBoneTransforms.isEmpty()) {
            return null;
        }
        if (requested == null || requested.isBlank()) {
            return null;
        }
        if (renderBoneTransforms.containsKey(requested)) {
            return requested;
        }
        String lowered = requested.toLowerCase(Locale.ROOT);
        for (String key : renderBoneTransforms.keySet()) {
            if (key == null) {
                continue;
            }
            if (key.toLowerCase(Locale.ROOT).equals(lowered)) {
                return key;
            }
        }

        if (lowered.contains("grip")) {
            String side = arm == class_1306.field_6183 ? "right" : "left";
            for (String key : renderBoneTransforms.keySet()) {
                String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
                if (n.contains("grip") && n.contains(side)) {
                    return key;
                }
            }
        }
        if (lowered.contains("item")) {
            String side = arm == class_1306.field_6183 ? "right" : "left";
            for (String key : renderBoneTransforms.keySet()) {
                String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
                if (n.contains("item") && n.contains(side)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * The same lookup for model parts: exact, case-insensitive, then side-matched grip or item
     * parts.
     */
    private static String resolveBoneName(
        Map<String, class_630> parts,
        String requested,
        class_1306 arm
    ) {
        if (requested == null || requested.isBlank()) {
            return null;
        }
        if (parts.containsKey(requested)) {
            return requested;
        }

        String lowered = requested.toLowerCase(Locale.ROOT);
        for (String key : parts.keySet()) {
            if (key == null) {
                continue;
            }
            if (key.toLowerCase(Locale.ROOT).equals(lowered)) {
                return key;
            }
        }

        if (lowered.contains("grip")) {
            String side = arm == class_1306.field_6183 ? "right" : "left";
            for (String key : parts.keySet()) {
                String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
                if (n.contains("grip") && n.contains(side)) {
                    return key;
                }
            }
        }
        if (lowered.contains("item")) {
            String side = arm == class_1306.field_6183 ? "right" : "left";
            for (String key : parts.keySet()) {
                String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
                if (n.contains("item") && n.contains(side)) {
                    return key;
                }
            }
        }

        return null;
    }

    /**
     * Builds a world matrix for one part by chaining local matrices up its parent line. The parent
     * map comes from each part's children. A child missing from the named map is matched by
     * identity, so renamed entries still link to their parent.
     */
    private static Matrix4f computeBoneWorld(Map<String, class_630> parts, String boneName) {
        if (parts == null || boneName == null) {
            return null;
        }

        Map<class_630, String> reverse = new IdentityHashMap<>();
        for (Map.Entry<String, class_630> entry : parts.entrySet()) {
            if (entry.getValue() != null) {
                reverse.put(entry.getValue(), entry.getKey());
            }
        }

        Map<String, String> parentByChild = new HashMap<>();
        for (Map.Entry<String, class_630> entry : parts.entrySet()) {
            String parentName = entry.getKey();
            class_630 parentPart = entry.getValue();
            if (parentPart == null || !(parentPart instanceof ModelPartAccessor accessor)) {
                continue;
            }
            for (Map.Entry<String, class_630> child : accessor.punchy$getChildren().entrySet()) {
                String childName = child.getKey();
                if (!parts.containsKey(childName)) {
                    String byIdentity = reverse.get(child.getValue());
                    if (byIdentity != null) {
                        childName = byIdentity;
                    }
                }
                if (parts.containsKey(childName)) {
                    parentByChild.put(childName, parentName);
                }
            }
        }

        Map<String, Matrix4f> cache = new HashMap<>();
        return computeBoneWorldRecursive(parts, parentByChild, boneName, cache);
    }

    /**
     * Parent world times local, cached by name within one computeBoneWorld call. A part listed as
     * its own parent, or one without a known parent, uses just its local matrix.
     */
    private static Matrix4f computeBoneWorldRecursive(
        Map<String, class_630> parts,
        Map<String, String> parentByChild,
        String boneName,
        Map<String, Matrix4f> cache
    ) {
        Matrix4f cached = cache.get(boneName);
        if (cached != null) {
            return new Matrix4f(cached);
        }

        class_630 part = parts.get(boneName);
        if (part == null) {
            return null;
        }

        Matrix4f local = ModelPartMath.getLocalMatrix(part);
        String parent = parentByChild.get(boneName);
        Matrix4f world;
        if (parent != null && !parent.equals(boneName)) {
            Matrix4f parentWorld = computeBoneWorldRecursive(parts, parentByChild, parent, cache);
            if (parentWorld != null) {
                world = new Matrix4f(parentWorld).mul(local);
            } else {
                world = local;
            }
        } else {
            world = local;
        }
        cache.put(boneName, new Matrix4f(world));
        return world;
    }

    /**
     * Seconds an emitter should run. It is 0 without a rate. With full-animation emission it is
     * the clip length, otherwise emit_for, otherwise the rest of the clip after the key. For
     * example, a key at 0.5 s in a 2 s clip gives 1.5 s, and a key at the end of a looping clip
     * gives the full length.
     */
    private static float resolveEmitDurationSeconds(ParticleScriptSpec spec, AnimationClip clip, float timelineTime) {
        if (spec == null || spec.ratePerSecond <= 0.0f) {
            return 0.0f;
        }
        if (spec.emitFullAnimation && clip != null && clip.getLength() > EPS) {
            return clip.getLength();
        }
        if (spec.emitForSeconds > 0.0f) {
            return spec.emitForSeconds;
        }

        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= EPS) {
            return 0.0f;
        }
        float keyTime = class_3532.method_15363(timelineTime, 0.0f, length);
        float remaining = length - keyTime;
        if (remaining <= EPS && clip.isLoop()) {
            remaining = length;
        }
        return Math.max(0.0f, remaining);
    }

    /**
     * Particle options for a type id from the particle registry. Unparsable ids or types that are
     * not simple options fall back to class_2398.field_11205.
     */
    private static class_2394 resolveParticle(String typeId) {
        if (typeId == null || typeId.isBlank()) {
            return class_2398.field_11205;
        }
        class_2960 id = class_2960.method_12829(typeId.trim());
        if (id == null) {
            return class_2398.field_11205;
        }
        class_2396<?> type = class_7923.field_41180.method_17966(id).orElse(null);
        if ((Object) type instanceof class_2394 options) {
            return options;
        }
        return class_2398.field_11205;
    }

    /**
     * Parses "particle(key=value, ...)". Tokens are split on commas, so values cannot contain
     * commas, and vectors use ':' as in offset=0:0.1:0. Later keys override earlier ones,
     * malformed or unknown tokens are skipped, and numbers are limited to each key's range.
     * Without the particle(...) wrapper or with an empty body the result is null.
     */
    private static ParticleScriptSpec parseParticleSpec(String effect) {
        if (effect == null || effect.isBlank()) {
            return null;
        }
        String normalized = effect.trim();
        if (!normalized.startsWith("particle(") || !normalized.endsWith(")")) {
            return null;
        }

        String body = normalized.substring("particle(".length(), normalized.length() - 1).trim();
        if (body.isEmpty()) {
            return null;
        }

        ParticleScriptSpec spec = new ParticleScriptSpec();
        String[] tokens = body.split(",");
        for (String token : tokens) {
            String kv = token.trim();
            if (kv.isEmpty()) {
                continue;
            }
            int eq = kv.indexOf('=');
            // A token needs a non-empty key and value, so "=3" and "count=" are ignored.
            if (eq <= 0 || eq >= kv.length() - 1) {
                continue;
            }
            String key = kv.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = kv.substring(eq + 1).trim();
            switch (key) {
                case "type" -> spec.typeId = value;
                case "bone" -> spec.boneName = value;
                case "target", "emit_target" -> applyTargetToken(spec, value);
                case "target_type", "emit_target_type" -> spec.targetType = normalizeTargetType(value, spec.targetType);
                case "count", "burst" -> spec.count = clampInt(parseInt(value, spec.count), 0, MAX_PARTICLES_PER_EVENT);
                case "chance" -> spec.chance = class_3532.method_15363(parseFloat(value, spec.chance), 0.0f, 1.0f);
                case "offset" -> spec.offset = parseVec3(value, spec.offset);
                case "spread" -> spec.spread = parseVec3(value, spec.spread);
                case "velocity" -> spec.velocity = parseVec3(value, spec.velocity);
                case "ease" -> spec.ease = value.toLowerCase(Locale.ROOT);
                case "t" -> spec.t = class_3532.method_15363(parseFloat(value, spec.t), 0.0f, 1.0f);
                case "emit_for", "duration" -> spec.emitForSeconds = class_3532.method_15363(parseFloat(value, spec.emitForSeconds), 0.0f, 30.0f);
                case "rate", "rate_per_sec", "pps" -> spec.ratePerSecond = class_3532.method_15363(parseFloat(value, spec.ratePerSecond), 0.0f, 120.0f);
                case "emit_interval", "emit_every_seconds", "interval_seconds", "spawn_every_seconds" -> spec.emitIntervalSeconds = class_3532.method_15363(parseFloat(value, spec.emitIntervalSeconds), 0.0f, 60.0f);
                case "emit_ease" -> spec.emitEase = value.toLowerCase(Locale.ROOT);
                case "emit_full_anim", "emit_full_animation", "full_anim", "full_animation" ->
                    spec.emitFullAnimation = parseBoolean(value, spec.emitFullAnimation);
                case "life", "lifetime" -> spec.lifetimeSeconds = class_3532.method_15363(parseFloat(value, spec.lifetimeSeconds), 0.05f, 60.0f);
                case "size" -> spec.sizeStart = class_3532.method_15363(parseFloat(value, spec.sizeStart), 0.001f, 2.0f);
                case "size_end" -> spec.sizeEnd = class_3532.method_15363(parseFloat(value, spec.sizeEnd), 0.0f, 2.0f);
                case "alpha" -> spec.alphaStart = parseNormalizedAlpha(value, spec.alphaStart);
                case "alpha_end" -> spec.alphaEnd = parseNormalizedAlpha(value, spec.alphaEnd);
                case "drag" -> spec.drag = class_3532.method_15363(parseFloat(value, spec.drag), 0.0f, 1.2f);
                case "gravity" -> spec.gravity = class_3532.method_15363(parseFloat(value, spec.gravity), -2.0f, 2.0f);
                case "fullbright", "full_bright" -> {
                    spec.fullBright = parseBoolean(value, spec.fullBright);
                    spec.fullBrightExplicit = true;
                }
                case "full_day_light", "fulldaylight", "day_fullbright", "daylight_fullbright" -> spec.fullDayLight = parseBoolean(value, spec.fullDayLight);
                case "blur_glow_at_dark",
                     "bright_at_dark",
                     "dark_bright",
                     "bright_in_dark",
                     "bright_at_night",
                     "night_bright",
                     "full_night_light",
                     "night_fullbright" -> {
                    spec.brightAtDark = parseBoolean(value, spec.brightAtDark);
                    // Turning on bright-at-dark switches off full-bright unless full-bright was
                    // given explicitly. Because of this flag, the order of the two keys does not
                    // matter.
                    if (spec.brightAtDark && !spec.fullBrightExplicit) {
                        spec.fullBright = false;
                    }
                }
                case "glow_target_menu" -> spec.glowTargetMenu = parseBoolean(value, spec.glowTargetMenu);
                case "light_percent", "light_pct", "light", "brightness_percent" -> {
                    spec.lightPercent = class_3532.method_15363(parseFloat(value, spec.lightPercent), 0.0f, 100.0f);
                    spec.lightPercentExplicit = true;
                }
                case "emissive_strength", "emission_strength", "emissive", "strength" -> {
                    spec.emissiveStrength = clampInt(parseInt(value, spec.emissiveStrength), 0, 100);
                    spec.emissiveStrengthExplicit = true;
                }
                case "emissive_blur", "emission_blur", "blur" -> spec.emissiveBlur = parseBoolean(value, spec.emissiveBlur);
                case "emissive_clamp", "emission_clamp", "clamp" -> spec.emissiveClamp = parseBoolean(value, spec.emissiveClamp);
                case "tint", "color", "rgb" -> spec.tint = parseColorVec3(value, spec.tint);
                case "texture" -> spec.textureId = value;
                case "offset_space", "space_offset" -> spec.offsetSpace = value;
                case "velocity_space", "space_velocity", "vel_space" -> spec.velocitySpace = value;
                case "ignore_model_rotation_for_emit", "ignore_model_rotation", "emit_ignore_model_rotation", "no_model_rot_emit" -> spec.ignoreModelRotationForEmissionPoint = parseBoolean(value, spec.ignoreModelRotationForEmissionPoint);
                case "synthetic_world_local", "fake_world_local", "pseudo_world_local" -> spec.syntheticWorldLocal = parseBoolean(value, spec.syntheticWorldLocal);
                case "world_preview_behind_local", "world_layer_behind_local", "world_behind_local", "release_preview_layer" ->
                    spec.worldPreviewBehindLocal = parseBoolean(value, spec.worldPreviewBehindLocal);
                case "world_preview_bias", "world_layer_bias", "behind_local_bias", "release_preview_bias" -> spec.worldPreviewBehindLocalBias = class_3532.method_15363(parseFloat(value, spec.worldPreviewBehindLocalBias), 0.0f, 0.05f);
                case "additive" -> spec.additive = parseBoolean(value, spec.additive);
                case "lock_in_model", "lock_model", "locked_in_model", "pin_in_model", "pinned_in_model" -> spec.lockInModel = parseBoolean(value, spec.lockInModel);
                case "motion", "movement", "motion_mode" -> spec.motionMode = parseMotionMode(value, spec.motionMode);
                case "motion_space", "orbit_space" -> spec.motionSpace = normalizeSpace(value, false);
                case "orbit_radius", "radius" -> spec.orbitRadius = class_3532.method_15363(parseFloat(value, spec.orbitRadius), 0.0f, 4.0f);
                case "orbit_speed", "angular_speed" -> spec.orbitSpeed = class_3532.method_15363(parseFloat(value, spec.orbitSpeed), -20.0f, 20.0f);
                case "orbit_axis", "axis" -> spec.orbitAxis = parseVec3(value, spec.orbitAxis);
                case "orbit_phase", "phase" -> spec.orbitPhaseDegrees = parseFloat(value, spec.orbitPhaseDegrees);
                case "orbit_center", "center_offset", "motion_center" -> spec.orbitCenterOffset = parseVec3(value, spec.orbitCenterOffset);
                case "block_face", "emit_face", "mining_face", "face" -> spec.blockFaceSelector = normalizeBlockFaceSelector(value, spec.blockFaceSelector);
                case "trigger_block", "trigger_blocks", "block", "blocks", "mining_block", "mining_blocks" -> spec.triggerBlockIds = parseNameSet(value);
                case "trigger_block_state", "block_state", "mining_block_state" -> spec.triggerBlockState = parseBlockStateRequirements(value);
                case "face_region", "face_bounds", "surface", "surface_region", "surface_bounds" -> applyFaceRegion(spec, value);
                case "trigger_jump", "jump" -> spec.triggerJump = parseBoolean(value, spec.triggerJump);
                case "trigger_landing", "landing" -> spec.triggerLanding = parseBoolean(value, spec.triggerLanding);
                case "trigger_walking", "walking", "walkgin" -> spec.triggerWalking = parseBoolean(value, spec.triggerWalking);
                case "trigger_sprinting", "sprinting" -> spec.triggerSprinting = parseBoolean(value, spec.triggerSprinting);
                case "trigger_swimming", "swimming", "swiming" -> spec.triggerSwimming = parseBoolean(value, spec.triggerSwimming);
                case "trigger_falling", "falling" -> spec.triggerFalling = parseBoolean(value, spec.triggerFalling);
                case "trigger_falling_min_blocks", "falling_min_blocks", "min_fall_blocks", "min_blocks" ->
                    spec.triggerFallingMinBlocks = class_3532.method_15363(parseFloat(value, spec.triggerFallingMinBlocks), 0.0f, 512.0f);
                case "trigger_attacking", "attacking", "attack" -> spec.triggerAttacking = parseBoolean(value, spec.triggerAttacking);
                case "trigger_use_item", "trigger_useitem", "use_item", "useitem" -> spec.triggerUseItem = parseBoolean(value, spec.triggerUseItem);
                case "trigger_mining", "mining" -> spec.triggerMining = parseBoolean(value, spec.triggerMining);
                case "on_animation_name", "trigger_animation_name", "animation_name" -> spec.triggerAnimationName = value;
                case "on_animation_timecode", "trigger_animation_timecode", "animation_timecode", "timecode" -> spec.triggerAnimationTimecode = Math.max(0.0f, parseFloat(value, spec.triggerAnimationTimecode));
                case "on_animation", "trigger_on_animation" -> applyOnAnimationToken(spec, value);
                case "trigger_biomes", "biome_names", "biomes", "trigger_biome", "biome" -> spec.triggerBiomeNames = parseNameSet(value);
                // Only "any" or "or" select any-mode. Any other value, including "all", selects
                // all-mode.
                case "trigger_mode", "trigger_logic", "triggers_mode", "triggers_logic" -> spec.triggerModeAny = "any".equalsIgnoreCase(value) || "or".equalsIgnoreCase(value);
                default -> {
                }
            }
        }

        // Projection is always raw and render mode always custom, whatever the string contained.
        spec.projectionMode = "raw";
        spec.renderMode = "custom";
        spec.debug = false;
        applyParticleVisualDefaults(spec);
        spec.lockStableKey = buildLockStableKey(spec);
        return spec;
    }

    /**
     * Key for replacing locked particles. It is built from type, bone, target, texture, count and
     * the lock flag, and its string hash in hex is used. Two effects differing only in, say,
     * offset therefore share a key.
     */
    private static String buildLockStableKey(ParticleScriptSpec spec) {
        if (spec == null) {
            return "lock";
        }
        StringBuilder sb = new StringBuilder(128);
        sb.append("type=").append(spec.typeId == null ? "" : spec.typeId.trim().toLowerCase(Locale.ROOT));
        sb.append("|bone=").append(spec.boneName == null ? "" : spec.boneName.trim().toLowerCase(Locale.ROOT));
        sb.append("|target=").append(spec.targetType == null ? "" : spec.targetType.trim().toLowerCase(Locale.ROOT));
        sb.append("|texture=").append(spec.textureId == null ? "" : spec.textureId.trim().toLowerCase(Locale.ROOT));
        sb.append("|count=").append(spec.count);
        sb.append("|lock=").append(spec.lockInModel);
        return Integer.toHexString(sb.toString().hashCode());
    }

    /**
     * Maps progress, limited to 0..1, through the named curve. For example, at p = 0.5,
     * ease_in_quad gives 0.25, ease_out_quad 0.75 and ease_in_out_cubic 0.5. Unknown names are
     * linear.
     */
    private static float applyEase(String ease, float t) {
        float p = class_3532.method_15363(t, 0.0f, 1.0f);
        if (ease == null || ease.isBlank() || "linear".equals(ease)) {
            return p;
        }
        return switch (ease) {
            case "ease_in_quad" -> p * p;
            case "ease_out_quad" -> 1.0f - (1.0f - p) * (1.0f - p);
            case "ease_in_out_cubic" -> p < 0.5f ? 4.0f * p * p * p : 1.0f - (float) Math.pow(-2.0f * p + 2.0f, 3) * 0.5f;
            default -> p;
        };
    }

    /**
     * A copy of the spec's offset, or zero. The arm and space arguments do not change it.
     */
    private static Vector3f effectiveParticleOffset(ParticleScriptSpec spec, class_1306 arm, String offsetSpace) {
        return spec != null && spec.offset != null ? new Vector3f(spec.offset) : new Vector3f();
    }

    /**
     * Returns the fallback for unparsable text, so a bad value keeps the previous or default
     * setting.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Values above 1 are read on a 0..255 scale. For example, 128 gives about 0.502. Results are
     * limited to 0..1, and non-finite input gives the limited fallback.
     */
    private static float parseNormalizedAlpha(String value, float fallback) {
        float parsed = parseFloat(value, fallback);
        if (!Float.isFinite(parsed)) {
            return class_3532.method_15363(fallback, 0.0f, 1.0f);
        }
        if (parsed > 1.0f) {
            parsed /= 255.0f;
        }
        return class_3532.method_15363(parsed, 0.0f, 1.0f);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Accepts true/1/yes and false/0/no, ignoring case. Anything else keeps the fallback.
     */
    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
            return false;
        }
        return fallback;
    }

    /**
     * Accepts raw or rotated, with rotation and rotate as aliases. Anything else gives the
     * fallback.
     */
    private static String parseProjectionMode(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("rotation".equals(normalized) || "rotate".equals(normalized)) {
            normalized = "rotated";
        }
        if ("raw".equals(normalized) || "rotated".equals(normalized)) {
            return normalized;
        }
        return fallback;
    }

    /**
     * Accepts world, custom or hand, with vanilla read as world. Anything else gives the fallback.
     */
    private static String parseRenderMode(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("vanilla".equals(normalized)) {
            normalized = "world";
        }
        if ("world".equals(normalized) || "custom".equals(normalized) || "hand".equals(normalized)) {
            return normalized;
        }
        return fallback;
    }

    /**
     * Normalizes linear aliases (default, drag) and orbit aliases (orbital, circle). Unknown text
     * gives the fallback.
     */
    private static String parseMotionMode(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("linear".equals(normalized) || "default".equals(normalized) || "drag".equals(normalized)) {
            return "linear";
        }
        if ("orbit".equals(normalized) || "orbital".equals(normalized) || "circle".equals(normalized)) {
            return "orbit";
        }
        return fallback;
    }

    /**
     * Parses "x:y:z". A wrong part count returns a copy of the fallback, and a bad part keeps that
     * axis's fallback value.
     */
    private static Vector3f parseVec3(String text, Vector3f fallback) {
        if (text == null || text.isBlank()) {
            return new Vector3f(fallback);
        }
        String[] parts = text.trim().split(":");
        if (parts.length != 3) {
            return new Vector3f(fallback);
        }
        return new Vector3f(
                parseFloat(parts[0], fallback.x),
                parseFloat(parts[1], fallback.y),
                parseFloat(parts[2], fallback.z)
        );
    }

    /**
     * Colour as "r:g:b". If any channel is above 1, all are read on a 0..255 scale. For example,
     * 255:128:0 gives (1, 0.502, 0).
     */
    private static Vector3f parseColorVec3(String text, Vector3f fallback) {
        Vector3f base = fallback == null ? new Vector3f(1.0f, 1.0f, 1.0f) : new Vector3f(fallback);
        Vector3f parsed = parseVec3(text, base);
        if (parsed.x > 1.0f || parsed.y > 1.0f || parsed.z > 1.0f) {
            parsed.x /= 255.0f;
            parsed.y /= 255.0f;
            parsed.z /= 255.0f;
        }
        parsed.x = class_3532.method_15363(parsed.x, 0.0f, 1.0f);
        parsed.y = class_3532.method_15363(parsed.y, 0.0f, 1.0f);
        parsed.z = class_3532.method_15363(parsed.z, 0.0f, 1.0f);
        return parsed;
    }

    /**
     * Applied after parsing. Bright-at-dark and leaf-like types drop the default full-bright
     * unless it was given explicitly, and leaf-like types also get no emission unless a strength
     * was given.
     */
    private static void applyParticleVisualDefaults(ParticleScriptSpec spec) {
        if (spec == null) {
            return;
        }
        if (spec.brightAtDark && !spec.fullBrightExplicit) {
            spec.fullBright = false;
        }
        if (isLeafLikeParticleType(spec.typeId)) {
            if (!spec.fullBrightExplicit) {
                spec.fullBright = false;
            }
            if (!spec.emissiveStrengthExplicit) {
                spec.emissiveStrength = 0;
            }
        }
    }

    /**
     * A type whose id contains "leaf" or "leaves" counts as leaf-like.
     */
    private static boolean isLeafLikeParticleType(String typeId) {
        if (typeId == null || typeId.isBlank()) {
            return false;
        }
        String normalized = typeId.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("leaves") || normalized.contains("leaf");
    }

    /**
     * Splits on '|' or ';' and lower-cases each entry. For example,
     * "minecraft:plains|#minecraft:is_forest" gives two names. An empty result is the shared empty
     * set.
     */
    private static Set<String> parseNameSet(String text) {
        if (text == null || text.isBlank()) {
            return Set.of();
        }
        String[] parts = text.split("[|;]");
        Set<String> out = new HashSet<>();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            String normalized = part.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isBlank()) {
                out.add(normalized);
            }
        }
        return out.isEmpty() ? Set.of() : out;
    }

    /**
     * Parses "name:value" or "name=value" pairs separated by '|' or ';', as in
     * "facing:north;lit=true". A colon is preferred when one splits the entry into two non-empty
     * parts.
     */
    private static Map<String, String> parseBlockStateRequirements(String text) {
        if (text == null || text.isBlank()) {
            return Map.of();
        }
        String[] parts = text.split("[|;]");
        Map<String, String> out = new HashMap<>();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            int sep = part.indexOf(':');
            if (sep <= 0 || sep >= part.length() - 1) {
                sep = part.indexOf('=');
            }
            if (sep <= 0 || sep >= part.length() - 1) {
                continue;
            }
            String key = part.substring(0, sep).trim();
            String value = part.substring(sep + 1).trim();
            if (!key.isBlank() && !value.isBlank()) {
                out.put(key, value);
            }
        }
        return out.isEmpty() ? Map.of() : out;
    }

    /**
     * "hit", "impact" or "exact" select the impact point over the whole face. Otherwise four ':'
     * values give minU:minV:maxU:maxV, each limited to 0..1 and reordered so min is not above max.
     */
    private static void applyFaceRegion(ParticleScriptSpec spec, String value) {
        if (spec == null || value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("hit".equals(normalized) || "impact".equals(normalized) || "exact".equals(normalized)) {
            spec.useImpactFacePoint = true;
            spec.faceMinU = 0.0f;
            spec.faceMinV = 0.0f;
            spec.faceMaxU = 1.0f;
            spec.faceMaxV = 1.0f;
            return;
        }

        String[] parts = value.trim().split(":");
        if (parts.length != 4) {
            return;
        }
        spec.useImpactFacePoint = false;
        float minU = class_3532.method_15363(parseFloat(parts[0], spec.faceMinU), 0.0f, 1.0f);
        float minV = class_3532.method_15363(parseFloat(parts[1], spec.faceMinV), 0.0f, 1.0f);
        float maxU = class_3532.method_15363(parseFloat(parts[2], spec.faceMaxU), 0.0f, 1.0f);
        float maxV = class_3532.method_15363(parseFloat(parts[3], spec.faceMaxV), 0.0f, 1.0f);
        spec.faceMinU = Math.min(minU, maxU);
        spec.faceMinV = Math.min(minV, maxV);
        spec.faceMaxU = Math.max(minU, maxU);
        spec.faceMaxV = Math.max(minV, maxV);
    }

    /**
     * Normalizes selector aliases. For example, "back" becomes "opposite" and "rand" becomes
     * "random". Unknown text gives the fallback.
     */
    private static String normalizeBlockFaceSelector(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "hit", "impact", "clicked" -> "hit";
            case "random", "rand" -> "random";
            case "opposite", "back", "reverse" -> "opposite";
            case "up", "down", "north", "south", "west", "east" -> normalized;
            default -> fallback;
        };
    }

    /**
     * Sets the target type from a lower-cased value, keeping the current type when the value is
     * not recognised.
     */
    private static void applyTargetToken(ParticleScriptSpec spec, String value) {
        if (spec == null || value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        spec.targetType = normalizeTargetType(normalized, spec.targetType);
    }

    private static void applyOnAnimationToken(ParticleScriptSpec spec, String value) {
        if (spec == null || value == null || value.isBlank()) {
            return;
        }
        String token = value.trim();
        int at = token.lastIndexOf('@');
        if (at <= 0 || at >= token.length() - 1) {
            spec.triggerAnimationName = token;
            return;
        }
        spec.triggerAnimationName = token.substring(0, at).trim();
        spec.triggerAnimationTimecode = Math.max(0.0f, parseFloat(token.substring(at + 1).trim(), spec.triggerAnimationTimecode));
    }

    /**
     * Maps target aliases to bone, item_center, block_face or world_block_face. Unknown text gives
     * the fallback.
     */
    private static String normalizeTargetType(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "bone", "model_part", "modelpart" -> "bone";
            case "item_center", "center_item", "center", "item" -> "item_center";
            case "block_face", "blockface", "face", "mining_face", "hit_face" -> "block_face";
            case "world_block_face", "worldblockface", "world_face", "world_hit_face", "target_block_face" -> "world_block_face";
            default -> fallback;
        };
    }

    /**
     * Parsed effect settings. The defaults give one crit-type particle at the bone with a 1.1 s
     * life that shrinks from 0.028 to 0.006 and fades out. It is full-bright at emission strength
     * 100, with velocity in world space and offset in bone space.
     */
    private static final class ParticleScriptSpec {
        private boolean additive;
        private String typeId = "minecraft:crit";
        private String boneName = "";
        private String targetType = "bone";
        private int count = 1;
        private float chance = 1.0f;
        private Vector3f offset = new Vector3f();
        private Vector3f spread = new Vector3f();
        private Vector3f velocity = new Vector3f();
        private String ease = "linear";
        /**
         * Position on the ease curve used to scale count and velocity. The default 1 gives full
         * strength under every curve.
         */
        private float t = 1.0f;
        private float emitForSeconds = 0.0f;
        private float ratePerSecond = 0.0f;
        private String emitEase = "linear";
        private boolean emitFullAnimation = false;
        private float emitIntervalSeconds = 0.0f;
        private float lifetimeSeconds = 1.10f;
        private float sizeStart = 0.028f;
        private float sizeEnd = 0.006f;
        private float alphaStart = 0.95f;
        private float alphaEnd = 0.00f;
        private float drag = 0.93f;
        private float gravity = 0.0f;
        private boolean fullBright = true;
        private boolean fullDayLight = false;
        private boolean brightAtDark = false;
        private boolean glowTargetMenu = false;
        /**
         * A negative value means "not set", which lets full-bright and the emissive overlay decide
         * lighting.
         */
        private float lightPercent = -1.0f;
        /**
         * 0..100. Up to 15 sets base emissive intensity, and above 15 adds blur glow.
         */
        private int emissiveStrength = 100;
        private boolean emissiveBlur = false;
        private boolean emissiveClamp = true;
        private boolean fullBrightExplicit = false;
        private boolean lightPercentExplicit = false;
        private boolean emissiveStrengthExplicit = false;
        private Vector3f tint = null;
        private String textureId = "";
        private String offsetSpace = "bone";
        private String velocitySpace = "world";
        /**
         * On by default, so emission offsets follow only the bone's position and not its rotation.
         */
        private boolean ignoreModelRotationForEmissionPoint = true;
        /**
         * On by default, so local particles are released into the world right away while still
         * being simulated in hand space until then.
         */
        private boolean syntheticWorldLocal = true;
        private boolean worldPreviewBehindLocal = true;
        private float worldPreviewBehindLocalBias = DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS;
        private boolean lockInModel = false;
        private String motionMode = "linear";
        private String motionSpace = "bone";
        private float orbitRadius = 0.0f;
        private float orbitSpeed = 0.0f;
        private Vector3f orbitAxis = new Vector3f(0.0f, 1.0f, 0.0f);
        private float orbitPhaseDegrees = 0.0f;
        private Vector3f orbitCenterOffset = new Vector3f();
        private String blockFaceSelector = "hit";
        private float faceMinU = 0.0f;
        private float faceMinV = 0.0f;
        private float faceMaxU = 1.0f;
        private float faceMaxV = 1.0f;
        private boolean useImpactFacePoint = false;
        private boolean triggerJump = false;
        private boolean triggerLanding = false;
        private boolean triggerWalking = false;
        private boolean triggerSprinting = false;
        private boolean triggerSwimming = false;
        private boolean triggerFalling = false;
        private float triggerFallingMinBlocks = 0.0f;
        private boolean triggerAttacking = false;
        private boolean triggerUseItem = false;
        private boolean triggerMining = false;
        private Set<String> triggerBlockIds = Set.of();
        private Map<String, String> triggerBlockState = Map.of();
        private String triggerAnimationName = "";
        /**
         * A negative timecode disables the animation trigger even when a name is set.
         */
        private float triggerAnimationTimecode = -1.0f;
        private Set<String> triggerBiomeNames = Set.of();
        private boolean triggerModeAny = false;
        private String projectionMode = "raw";
        private boolean debug = false;
        private String renderMode = "custom";
        private String lockStableKey = "lock";

        /**
         * Needs both a non-blank name and a non-negative timecode.
         */
        private boolean hasAnimationTrigger() {
            return triggerAnimationName != null
                    && !triggerAnimationName.isBlank()
                    && triggerAnimationTimecode >= 0.0f;
        }
    }

    /**
     * One live particle. When localSpace is set, position, velocity and orbit frame are in the
     * arm's root space; otherwise they are in world coordinates. Velocity is per tick. The
     * pending-release fields carry a captured world snapshot until
     * applyPendingWorldReleaseSnapshot turns the particle into a world particle.
     */
    private static final class RenderParticle {
        private boolean additive;
        private String glowItem;
        /**
         * Root-space while localSpace is set, world coordinates afterwards.
         */
        private class_243 position;
        private class_243 velocity;
        /**
         * Item-local share of the configured velocity, subtracted during capture so the world
         * velocity is not counted twice.
         */
        private class_243 configuredLocalVelocity;
        /**
         * World-space velocity from a world or camera velocity setting. When set, it is added to
         * the released velocity.
         */
        private class_243 configuredWorldVelocity;
        private final int totalTicks;
        /**
         * Fractional ticks, since both simulations advance by real or interpolated time.
         */
        private float ageTicks;
        private final String ease;
        private final float sizeStart;
        private final float sizeEnd;
        private final float alphaStart;
        private final float alphaEnd;
        private final float drag;
        private final float gravity;
        private final boolean fullBright;
        private final boolean fullDayLight;
        private final boolean brightAtDark;
        private final boolean glowTargetMenu;
        private final float lightPercent;
        private final int emissiveStrength;
        private final boolean emissiveBlur;
        private final boolean emissiveClamp;
        private final class_2960 texture;
        private boolean fixedSprite;
        /**
         * Frame chosen once for fixed sprites and reused on every draw.
         */
        private class_2960 selectedSprite;
        private final float red;
        private final float green;
        private final float blue;
        private final boolean debug;
        private final boolean lockInModel;
        private final String lockKey;
        private boolean localSpace;
        /**
         * Set while the particle waits for its world snapshot. tickRenderParticles does not
         * simulate it during that time.
         */
        private boolean pendingWorldRelease;
        private long spawnNanos;
        private long worldReleaseDelayNanos;
        /**
         * Set for particles drawn by renderReleasedParticlesInWorld rather than by renderForArm.
         */
        private boolean renderInWorldPass;
        private boolean worldPreviewBehindLocal;
        private float worldPreviewBehindLocalBias;
        private boolean ignoreItemRotationForLayer;
        private boolean syntheticWorldLocal;
        /**
         * A snapshot has been captured but not yet applied. captureParticleRelease refuses a
         * second capture while this is set.
         */
        private boolean pendingReleaseSnapshotReady;
        private class_243 pendingReleaseWorldPos;
        private class_243 pendingReleaseWorldVel;
        private class_243 pendingReleaseWorldCenter;
        private class_243 pendingReleaseWorldAxis;
        /**
         * World point for light sampling, used only when no snapshot or projection is available.
         */
        private class_243 worldLightSamplePos;
        /**
         * NaN so the first smoothing step snaps straight to the target.
         */
        private float brightAtDarkVisibilityFactor;
        private float brightAtDarkGlowFactor;
        private final String motionMode;
        private class_243 orbitCenter;
        private class_243 orbitAxis;
        private final float orbitRadius;
        private float orbitAngle;
        private final float orbitAngularVelocity;
        /**
         * Orbit vectors frozen in world space at release. They replace axis-based orbit
         * reconstruction for world particles.
         */
        private class_243 worldOrbitU;
        private class_243 worldOrbitV;

        private RenderParticle(class_243 position,
                               class_243 velocity,
                               int totalTicks,
                               String ease,
                               float sizeStart,
                               float sizeEnd,
                               float alphaStart,
                               float alphaEnd,
                               float drag,
                               float gravity,
                               boolean fullBright,
                               boolean fullDayLight,
                               boolean brightAtDark,
                               boolean glowTargetMenu,
                               float lightPercent,
                               int emissiveStrength,
                               boolean emissiveBlur,
                               boolean emissiveClamp,
                               class_2960 texture,
                               float red,
                               float green,
                               float blue,
                               boolean debug,
                               boolean lockInModel,
                               String lockKey,
                               boolean localSpace,
                               String motionMode,
                               class_243 orbitCenter,
                               class_243 orbitAxis,
                               float orbitRadius,
                               float orbitAngle,
                               float orbitAngularVelocity) {
            this.position = position;
            this.velocity = velocity;
            // A lifetime below one tick is raised to one, so progress never divides by zero.
            this.totalTicks = Math.max(1, totalTicks);
            this.ageTicks = 0.0f;
            this.ease = (ease == null || ease.isBlank()) ? "linear" : ease;
            this.sizeStart = sizeStart;
            this.sizeEnd = sizeEnd;
            this.alphaStart = alphaStart;
            this.alphaEnd = alphaEnd;
            this.drag = drag;
            this.gravity = gravity;
            this.fullBright = fullBright;
            this.fullDayLight = fullDayLight;
            this.brightAtDark = brightAtDark;
            this.glowTargetMenu = glowTargetMenu;
            // A non-finite light percent becomes -1, the "not set" marker.
            this.lightPercent = Float.isFinite(lightPercent) ? lightPercent : -1.0f;
            this.emissiveStrength = class_3532.method_15340(emissiveStrength, 0, 100);
            this.emissiveBlur = emissiveBlur;
            this.emissiveClamp = emissiveClamp;
            this.texture = texture;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.debug = debug;
            this.lockInModel = lockInModel;
            this.lockKey = lockKey;
            this.localSpace = localSpace;
            this.pendingWorldRelease = false;
            this.spawnNanos = System.nanoTime();
            this.worldReleaseDelayNanos = 0L;
            this.renderInWorldPass = false;
            this.worldPreviewBehindLocal = false;
            this.worldPreviewBehindLocalBias = DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS;
            this.ignoreItemRotationForLayer = false;
            this.syntheticWorldLocal = false;
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
            this.worldLightSamplePos = null;
            this.brightAtDarkVisibilityFactor = Float.NaN;
            this.brightAtDarkGlowFactor = Float.NaN;
            this.motionMode = parseMotionMode(motionMode, "linear");
            // Without an explicit centre, the orbit is centred on the spawn position.
            this.orbitCenter = orbitCenter == null ? position : orbitCenter;
            this.orbitAxis = normalizeAxis(orbitAxis);
            this.orbitRadius = Math.max(0.0f, orbitRadius);
            this.orbitAngle = orbitAngle;
            this.orbitAngularVelocity = orbitAngularVelocity;
        }

        /**
         * An orbit also needs a radius above EPS. Zero-radius orbit specs move linearly.
         */
        private boolean orbit() {
            return "orbit".equals(this.motionMode) && this.orbitRadius > EPS;
        }

        /**
         * Marks a local particle as waiting for world release and clears any earlier snapshot, so
         * the next capture starts fresh. World particles ignore the call.
         */
        private void enableDelayedWorldRelease(long delayNanos) {
            if (!this.localSpace) {
                return;
            }
            this.pendingWorldRelease = true;
            this.spawnNanos = System.nanoTime();
            this.worldReleaseDelayNanos = Math.max(0L, delayNanos);
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
        }

        /**
         * Turns on the world-pass preview with its bias limited to 0..0.05.
         */
        private void enableWorldPreviewBehindLocal(float bias) {
            this.worldPreviewBehindLocal = true;
            this.worldPreviewBehindLocalBias = class_3532.method_15363(bias, 0.0f, 0.05f);
        }

        /**
         * Makes the particle follow only root translation, both in simulation and when drawn.
         */
        private void enableIgnoreItemRotationForLayer() {
            this.ignoreItemRotationForLayer = true;
        }

        /**
         * Marks the particle for the shader-pack camera-turn correction in tickRenderParticles.
         */
        private void enableSyntheticWorldLocal() {
            this.syntheticWorldLocal = true;
        }
    }
}
