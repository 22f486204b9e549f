package punchy.client.modelparts;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_630;
import net.minecraft.class_746;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.data.AnimationClip;
import punchy.client.glow.ArmClipPulses;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.UseActionTracker;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.RenderPipelinesAccessor;

public final class ModelPartsParticleSystem {

    private static final float EPS = 0.0001F;
    private static final float TWO_PI = (float) (Math.PI * 2.0D);
    // Blur ghost build: slightly inflated composite with low alpha
    private static final float EMISSIVE_BLUR_SCALE = 1.08f;
    private static final float EMISSIVE_BLUR_ALPHA = 0.40f;
    private static final float EMISSIVE_BLUR_COLOR = 0.60f;

    // Delay before item particles are released to the world renderer.
    private static final long ITEM_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 25_000_000L;
    // Bedrock bone particles are released to the world path without delay.
    private static final long BEDROCK_BONE_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 0L;
    private static final float DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS = 0.0015f;
    private static final double BLOCK_FACE_SURFACE_EPSILON = 0.0015d;
    private static final double PARTICLE_COLLISION_SURFACE_EPSILON = 0.0025d;
    private static final double PARTICLE_COLLISION_REST_EPSILON = 0.0035d;
    /**
     * This single instance is shared. Read or copy it, never modify it in place, or every ghost
     * anchor shifts.
     */
    private static final Vector3f GHOST_ANCHOR_RENDER_OFFSET = new Vector3f(0.0f, 0.0f, 0.0f);
    private static final double PARTICLE_OCCLUSION_ENTRY_MARGIN = 0.22d;
    private static final double PARTICLE_OCCLUSION_EPSILON = 0.01d;
    /**
     * At 12 fps, each texture frame lasts 1/12 s, about 83 ms.
     */
    private static final float PARTICLE_TEXTURE_ANIMATION_FPS = 12.0f;
    private static final int MAX_PARTICLES_PER_EVENT = 120;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Maps keyed by class_1306 hold separate state per value. A new map here needs matching
     * removals in the clear, purge and reset methods.
     */
    private static final EnumMap<class_1306, PlaybackState> PLAYBACK = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, List<PendingParticleEvent>> PENDING = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> PENDING_TICK = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> EMITTED_TICK = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, List<ActiveEmitter>> EMITTERS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_EMITTER_RENDER_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Map<String, PassiveEmitter>> DEFINITION_EMITTERS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_DEFINITION_EMITTER_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, TriggerRuntimeState> LAST_TRIGGER_STATE = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_USE_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_MINING_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, TriggerContext> TRIGGER_CONTEXTS = new EnumMap<>(class_1306.class);
    /**
     * Level and player seen by the last tickTriggers call, compared by identity.
     */
    private static class_1937 triggerLevel;
    private static class_746 triggerPlayer;
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, AnimationTriggerWindow> ANIMATION_TRIGGER_WINDOWS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> LAST_SIM_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_SIM_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, class_243> LAST_CAMERA_POS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_ROT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(class_1306.class);
    /**
     * These caches are cleared only by resetAll.
     */
    private static final Map<String, class_2960> PARTICLE_TEXTURE_CACHE = new HashMap<>();
    private static final Map<class_2960, Integer> PARTICLE_ANIM_FRAME_COUNT_CACHE = new HashMap<>();
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> EXACT_INHAND_GHOST_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, String> ACTIVE_DEFINITION_SOURCE = new EnumMap<>(class_1306.class);
    /**
     * null means no shader pack state has been seen yet.
     */
    private static Boolean LAST_SHADER_PACK_STATE = null;
    private static final EnumMap<class_1306, Long> LAST_DEBUG_LOG_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_GLOW_DEFINITION_LOG_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, String> LAST_GLOW_DEFINITION_SIGNATURES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_GLOW_RENDER_LOG_NANOS = new EnumMap<>(class_1306.class);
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
     * One render type is cached per texture, blur and clamp combination, for the life of the
     * class.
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
     * One lit render type is cached per texture.
     */
    private static final Map<class_2960, class_1921> PARTICLE_LIT_TYPES = new HashMap<>();
    /**
     * NaN never compares equal, so the first world tick after a reset is never mistaken for one
     * already simulated.
     */
    private static double lastWorldSimulationTick = Double.NaN;
    private static class_1937 simulationLevel;

    /**
     * Static-only holder.
     */
    private ModelPartsParticleSystem() {
    }

    public static void resetArm(class_1306 arm) {
        if (arm == null) {
            return;
        }
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        // Read the frame before any clearing, falling back to a detached root kept by an earlier
        // reset, so surviving local-space particles still have a space to be drawn in.
        ParticleFrame root = LAST_PARTICLE_FRAME.getOrDefault(arm, DETACHED_ROOTS.get(arm));
        boolean preserve = PunchyConfig.enableParticles()
                && !isParticleSuppressedByActiveItemAnimation(arm);
        clearArmControllerState(arm);
        if (particles != null) {
            // Model-locked particles always go. Local-space particles without a release snapshot
            // go when preserving is off or no frame exists, since nothing could place them
            // afterwards.
            particles.removeIf(particle -> particle.lockInModel
                    || (particle.localSpace
                    && !particle.pendingReleaseSnapshotReady
                    && (!preserve || root == null)));
        }
        // Purge drops the map entry and all simulation and camera history. The filtered list is
        // put back below, so survivors keep rendering while their history restarts.
        purgeArmParticles(arm);
        if (particles != null && !particles.isEmpty()) {
            ACTIVE_RENDER_PARTICLES.put(arm, particles);
            if (preserve && root != null) {
                DETACHED_ROOTS.put(arm, root);
            }
        }
        // Held definitions survive the reset only while particles stay enabled and not suppressed.
        if (!preserve) {
            HELD_DEFINITIONS.remove(arm);
        }
    }

    /**
     * Clears keyframe playback and emitters only. Definition emitters and live particles stay.
     */
    public static void clearArmAnimationState(class_1306 arm) {
        if (arm == null) {
            return;
        }
        PLAYBACK.remove(arm);
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTED_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);
        ANIMATION_TRIGGER_WINDOWS.remove(arm);
    }

    /**
     * Also drops definition emitters and the active definition source, but leaves live particles.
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
     * Same as clearArmAnimationState, so definition emitters keep running.
     */
    public static void resetArmPlayback(class_1306 arm) {
        clearArmAnimationState(arm);
    }

    /**
     * Leaves LAST_PARTICLE_FRAME, DETACHED_ROOTS and HELD_DEFINITIONS untouched.
     */
    public static void purgeArmParticles(class_1306 arm) {
        if (arm == null) {
            return;
        }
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
        // These are cleared before the loop, so resetArm finds no frame and drops unreleased
        // local-space particles. Its list is then purged again, so no particle survives resetAll.
        HELD_DEFINITIONS.clear();
        DETACHED_ROOTS.clear();
        LAST_PARTICLE_FRAME.clear();
        ArmClipPulses.reset();
        for (class_1306 arm : class_1306.values()) {
            resetArm(arm);
            purgeArmParticles(arm);
        }
        DETACHED_ROOTS.clear();
        lastWorldSimulationTick = Double.NaN;
        simulationLevel = null;
        ParticleSpaceTransform.reset();
        PARTICLE_TEXTURE_CACHE.clear();
        PARTICLE_ANIM_FRAME_COUNT_CACHE.clear();
        resetTriggerTracking();
        triggerLevel = null;
        triggerPlayer = null;
    }

    private static void resetTriggerTracking() {
        LAST_TRIGGER_STATE.clear();
        TRIGGER_CONTEXTS.clear();
        for (class_1306 arm : class_1306.values()) {
            // Each arm's last-seen epoch is set to the trackers' current value, so only epochs
            // that advance after this point count as new actions.
            LAST_ATTACK_TRIGGER_EPOCH.put(arm, AttackActionTracker.peekEpoch());
            LAST_USE_TRIGGER_EPOCH.put(arm, UseActionTracker.peekEpoch());
            LAST_MINING_TRIGGER_EPOCH.put(arm, MiningActionTracker.peekEpoch());
        }
    }

    public static void tickTriggers(class_310 client) {
        class_1937 level = client == null ? null : client.field_1687;
        class_746 player = client == null ? null : client.field_1724;
        // Level and player are compared by identity, so a new world or a new player object
        // restarts trigger tracking.
        if (level != triggerLevel || player != triggerPlayer) {
            resetTriggerTracking();
            triggerLevel = level;
            triggerPlayer = player;
        }

        for (class_1306 arm : class_1306.values()) {
            TRIGGER_CONTEXTS.put(arm, updateTriggerContext(client, arm));
        }
    }

    public static void setRenderRoot(class_1306 arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        // The caller's matrix is copied, so later changes to it do not move the stored root.
        Matrix4f root = new Matrix4f(rootRenderMatrix);
        RENDER_ROOT.put(arm, root);
        class_310 client = class_310.method_1551();
        Matrix4f handToWorld = ParticleSpaceTransform.handToWorld(RenderSystem.getModelViewMatrix());
        if (client != null && client.field_1773 != null && handToWorld != null) {
            class_4184 camera = client.field_1773.method_19418();
            if (camera != null && camera.method_71156() != null) {
                // The frame gets its own copy of the root. It is recorded only when the renderer,
                // camera and camera position all exist; otherwise the previous frame stays.
                LAST_PARTICLE_FRAME.put(arm, new ParticleFrame(new Matrix4f(root), handToWorld, camera.method_71156()));
            }
        }
        // invert() works in place, so it gets its own copy to keep RENDER_ROOT uninverted.
        RENDER_ROOT_INV.put(arm, new Matrix4f(root).invert());
    }

    public static void setExactInHandGhostRoot(class_1306 arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        // Copied for the same reason as in setRenderRoot.
        EXACT_INHAND_GHOST_ROOT.put(arm, new Matrix4f(rootRenderMatrix));
    }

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
        // Processes at most once per game tick per arm. lastProcessedTick starts at
        // Long.MIN_VALUE, so the first call always runs.
        if (state.lastProcessedTick == gameTick) {
            return;
        }
        state.lastProcessedTick = gameTick;

        AnimationClip clip = handler.getCurrentClip();
        boolean active = handler.isPlaying() && clip != null;
        // With no clip playing, every keyframe-driven state for the arm is dropped. The next clip
        // then starts a fresh window.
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
        // This must run before lastClip and lastTime are overwritten below, because the window is
        // built from the previous clip and time.
        updateAnimationTriggerWindow(arm, state.lastClip, state.lastTime, clip, currentTime);
        // Keep the per-arm trigger window above, but do not schedule pending keyframe events.
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);

        state.lastClip = clip;
        state.lastTime = currentTime;
    }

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
        // Events fire only on the exact tick they were scheduled for; pendingTick is unboxed for
        // this value comparison.
        if (pendingTick == null || pendingTick != client.field_1687.method_75260()) {
            return;
        }
        if (EMITTED_TICK.getOrDefault(arm, Long.MIN_VALUE) == pendingTick) {
            return;
        }
        List<PendingParticleEvent> events = PENDING.get(arm);
        if (events == null || events.isEmpty()) {
            // An empty schedule still marks the tick, so later calls in the same tick return
            // early.
            EMITTED_TICK.put(arm, pendingTick);
            return;
        }

        class_746 player = client.field_1724;
        for (PendingParticleEvent pending : events) {
            spawnEvent(client, player, arm, parts, pending);
        }
        // The list is emptied in place and stays in PENDING.
        events.clear();
        EMITTED_TICK.put(arm, pendingTick);
    }

    public static void emitPendingForRenderBones(class_310 client, class_1306 arm, Map<String, Matrix4f> renderBoneTransforms) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        // A suppressing item animation wipes the arm's particles every call until it ends.
        if (isParticleSuppressedByActiveItemAnimation(arm)) {
            resetArm(arm);
            return;
        }
        if (client == null || client.field_1687 == null || client.field_1724 == null || arm == null || renderBoneTransforms == null
                || renderBoneTransforms.isEmpty()) {
            return;
        }

        class_746 player = client.field_1724;
        // Active emitters run on every call, before the once-per-tick gate for pending events.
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

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {
    }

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
         * All flags false and all ids 0, for arms with no computed context.
         */
        private static final TriggerContext EMPTY = new TriggerContext(
                false, false, false, false, false, false, 0.0f, false, false, false, 0L, 0L, 0L, 0L, 0L
        );
    }

    private static final class TriggerRuntimeState {
        private boolean initialized;
        private boolean lastOnGround = true;
        private boolean lastAttackKeyDown;
        private boolean lastSwinging;
        private int jumpGraceTicks;
        private int landingGraceTicks;
        private long jumpEventId;
        private long landingEventId;
        private long attackEventId;
        private long miningEventId;
    }

    private static final class PlaybackState {
        private AnimationClip lastClip;
        private float lastTime;
        private long lastProcessedTick = Long.MIN_VALUE;
    }

    private static final class ActiveEmitter {
        private final ParticleScriptSpec spec;
        private final int totalTicks;
        private float ageSeconds;
        private double accumulator;
        private long lastEmitNanos;

        private ActiveEmitter(ParticleScriptSpec spec, int totalTicks) {
            this.spec = spec;
            // Clamped to at least one tick so the lifetime is never zero.
            this.totalTicks = Math.max(1, totalTicks);
            this.ageSeconds = 0.0f;
            this.accumulator = 0.0d;
            this.lastEmitNanos = 0L;
        }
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
            this.ageSeconds = 0.0f;
            this.accumulator = 0.0d;
            // MIN_VALUE as the last tick means the first tick seen always differs.
            this.lastTick = Long.MIN_VALUE;
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            // MIN_VALUE never equals a window serial that starts at 0, so the first window seen
            // counts as new.
            this.lastAnimationWindowSerial = Long.MIN_VALUE;
            this.lastEmitNanos = 0L;
        }
    }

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

    private record ParticleEmissiveKey(class_2960 texture, boolean blur, boolean clamp) {
    }

    /**
     * Emitters are kept with the frame they were captured in, so preserved particles keep their
     * placement after a reset.
     */
    private record HeldDefinition(Map<String, PassiveEmitter> emitters, ParticleFrame frame, long playback) {
    }

    private record ParticleFrame(Matrix4f root, Matrix4f handToWorld, class_243 cameraPosition) {
    }

    /**
     * These are declared after other static fields. That works only because no static initializer
     * above reads them.
     */
    private static final EnumMap<class_1306, HeldDefinition> HELD_DEFINITIONS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, ParticleFrame> LAST_PARTICLE_FRAME = new EnumMap<>(class_1306.class);
    /**
     * Frames saved by resetArm for local-space particles that outlived their arm state.
     */
    private static final EnumMap<class_1306, ParticleFrame> DETACHED_ROOTS = new EnumMap<>(class_1306.class);
}
