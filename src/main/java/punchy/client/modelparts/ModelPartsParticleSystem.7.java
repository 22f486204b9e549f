package punchy.client.modelparts;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import punchy.client.glow.ArmClipPulses;
import punchy.config.PunchyConfig;

public final class ModelPartsParticleSystem {
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> LAST_SIM_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_SIM_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);
    private static double lastWorldSimulationTick = Double.NaN;
    private static class_1937 simulationLevel;
    /** Passive emitters resolved for one arm, with the frame and playback generation they were captured under. */
    private record HeldDefinition(Map<String, PassiveEmitter> emitters, ParticleFrame frame, long playback) {}
    /** Held-item passive emitters per arm. */
    private static final EnumMap<class_1306, HeldDefinition> HELD_DEFINITIONS = new EnumMap<>(class_1306.class);
    /** Root pose, hand-to-world transform and camera position for one arm. */
    private record ParticleFrame(Matrix4f root, Matrix4f handToWorld, class_243 cameraPosition) {}
    /** Newest particle frame for each arm. */
    private static final EnumMap<class_1306, ParticleFrame> LAST_PARTICLE_FRAME = new EnumMap<>(class_1306.class);
    /** One-shot frames whose local particles are released into the world on the next hidden-emitter pass. */
    private static final EnumMap<class_1306, ParticleFrame> DETACHED_ROOTS = new EnumMap<>(class_1306.class);

    /** A particle event queued for spawning at a timeline time and scale. */
    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {}

    private static final class PassiveEmitter {
        private final ParticleScriptSpec spec;
        /** Emitter age in seconds. */
        private float ageSeconds;
        /** Fractional emission accumulator. */
        private double accumulator;
        private long lastTick;
        // Last seen event ids per trigger source.
        private long lastJumpEventId;
        private long lastLandingEventId;
        private long lastAttackEventId;
        private long lastMiningEventId;
        private long lastUseItemEventId;
        /** Last seen animation window serial. */
        private long lastAnimationWindowSerial;
        /** Time of the last emission. */
        private long lastEmitNanos;

        private PassiveEmitter(ParticleScriptSpec spec) {
            this.spec = spec;
            this.ageSeconds = 0.0F;
            this.accumulator = 0.0D;
            // MIN_VALUE ensures the first comparison never matches a real tick or window serial.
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

    private static void tickRenderParticles(class_310 client, class_1306 arm) {
        if (client == null || client.field_1687 == null || arm == null) {
            return;
        }

        long nowNanos = System.nanoTime();
        long lastNanos = LAST_SIM_NANOS.getOrDefault(arm, 0L);
        LAST_SIM_NANOS.put(arm, nowNanos);
        // The first call assumes one 60 Hz frame. The clamp to [0, 0.1] s caps a stall at 2 ticks.
        // tickScale converts seconds to 20 Hz ticks: 16.7 ms gives 0.333, and 0.1 s gives 2.0.
        float dtSeconds = lastNanos <= 0L ? (1.0F / 60.0F) : (float)((double)(nowNanos - lastNanos) / 1.0E9D);
        dtSeconds = class_3532.method_15363(dtSeconds, 0.0F, 0.1F);
        float tickScale = dtSeconds * 20.0F;

        // Frame-to-frame delta of the arm's render root, applied to local-space particles so they follow the arm.
        Matrix4f currentRoot = RENDER_ROOT.get(arm);
        Matrix4f lastRoot = LAST_SIM_ROOT.get(arm);
        Matrix4f localDelta = null;
        if (currentRoot != null && lastRoot != null) {
            // The delta is inverse(current) times last, so last·p equals current·(delta·p). A
            // point re-expressed with it keeps the same rendered position after the root moves.
            Matrix4f invCurrent = new Matrix4f(currentRoot).invert();
            localDelta = invCurrent.mul(lastRoot);
        }
        // The root is stored as a copy, and it is stored before the empty-list return below. The
        // next delta therefore always spans exactly one frame, even after frames with no
        // particles.
        if (currentRoot != null) {
            LAST_SIM_ROOT.put(arm, new Matrix4f(currentRoot));
        }

        class_243 cameraMotionPixels = resolveCameraMotionPixels(client, arm);
        class_243 cameraTurnPixels = resolveCameraTurnPixels(client, arm, tickScale);

        boolean shaderPackInUse = isShaderPackInUse();
        // With a shader pack active, the camera turn is expressed in root space and applied to world-local particles.
        Matrix4f syntheticCameraTurnLocalDelta = null;
        if (shaderPackInUse && currentRoot != null) {
            Matrix4f currentRootInv = RENDER_ROOT_INV.get(arm);
            Quaternionf cameraTurnDeltaCameraLocal = LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.get(arm);
            if (currentRootInv != null && cameraTurnDeltaCameraLocal != null) {
                Matrix4f cameraDelta = new Matrix4f().rotation(new Quaternionf(cameraTurnDeltaCameraLocal));
                // Conjugating by the root expresses the camera-local turn in root space. This only
                // happens with a shader pack, so without one, synthetic world-local particles get
                // no camera turn at all.
                syntheticCameraTurnLocalDelta = new Matrix4f(currentRootInv).mul(cameraDelta).mul(currentRoot);
            }
        }

        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || particles.isEmpty()) {
            return;
        }

        // The loop runs backwards so that remove(i) never skips the next element.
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

            // Locked particles still age and expire, but they never move. Removal here is at
            // strictly greater than totalTicks, while the world pass removes at equality.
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

            if (particle.localSpace && localDelta != null) {
                // Layers that ignore item rotation take only the translation of the delta. Their
                // velocity and orbit axis are left unchanged.
                if (particle.ignoreItemRotationForLayer) {
                    Vector3f deltaT = localDelta.getTranslation(new Vector3f());
                    particle.position = particle.position.method_1031(deltaT.x, deltaT.y, deltaT.z);
                } else {
                    // Points use w = 1 so the delta's translation moves them. Velocity and orbit
                    // axis use w = 0 so they are only rotated and scaled.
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
                        // The axis is renormalized because the delta may carry scale.
                        particle.orbitAxis = normalizeAxis(new class_243(a4.x, a4.y, a4.z));
                    }
                }
            }

            if (particle.localSpace && cameraMotionPixels != null && !particle.ignoreItemRotationForLayer) {
                particle.position = particle.position.method_1020(cameraMotionPixels);
                if (particle.orbit()) {
                    particle.orbitCenter = particle.orbitCenter.method_1020(cameraMotionPixels);
                }
            }

            // Synthetic world-local particles take the matrix turn. All other local particles take
            // the pixel turn below, and the syntheticWorldLocal flag keeps the two exclusive.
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

            if (particle.localSpace && cameraTurnPixels != null && !particle.syntheticWorldLocal && !particle.ignoreItemRotationForLayer) {
                particle.position = particle.position.method_1019(cameraTurnPixels);
                if (particle.orbit()) {
                    particle.orbitCenter = particle.orbitCenter.method_1019(cameraTurnPixels);
                }
            }

            if (particle.orbit()) {
                particle.orbitAngle += particle.orbitAngularVelocity * tickScale;

                class_243 target = particle.orbitCenter.method_1019(orbitOffset(particle.orbitAxis, particle.orbitRadius, particle.orbitAngle));
                // The orbit position is set directly, and velocity is derived from the step. For
                // example, a 0.02 move over 0.333 ticks gives 0.06 per tick. The 0.001 floor
                // avoids division by zero when dt clamps to 0.
                double inv = 1.0D / Math.max(0.001F, tickScale);
                particle.velocity = target.method_1020(particle.position).method_1021(inv);
                particle.position = target;
            } else {
                // Drag is a per-tick factor raised to the tick fraction, so 0.9 over half a tick
                // gives 0.9^0.5 ≈ 0.949. Values above 1, up to 1.2, speed the particle up.
                float dragTick = class_3532.method_15363(particle.drag, 0.0F, 1.2F);
                double dragScale = Math.pow(dragTick, tickScale);
                particle.velocity = particle.velocity.method_1021(dragScale);
                particle.velocity = particle.velocity.method_1031(0.0D, particle.gravity / 20.0F * tickScale, 0.0D);
                // Velocity is updated before position, so the position step uses this frame's drag
                // and gravity.
                class_243 motion = particle.velocity.method_1021(tickScale);
                particle.position = particle.position.method_1019(motion);
            }
        }

        maybeLogParticleDebugState(arm, shaderPackInUse);
    }

    public static void advanceWorldParticles(class_310 client, float partialTick) {
        if (client == null || client.field_1687 == null) {
            return;
        }
        // A new level is detected by reference. All arm state is cleared, and the tick base resets
        // so the first advance in the new level moves nothing.
        if (simulationLevel != client.field_1687) {
            HELD_DEFINITIONS.clear();
            DETACHED_ROOTS.clear();
            LAST_PARTICLE_FRAME.clear();
            ArmClipPulses.reset();
            for (class_1306 arm : class_1306.values()) purgeArmParticles(arm);
            simulationLevel = client.field_1687;
            lastWorldSimulationTick = Double.NaN;
        }
        // Ticks elapsed since the last advance, capped at two; nothing advances while the client is paused.
        double now = client.field_1687.method_75260() + partialTick;
        float elapsed = 0.0F;
        // Elapsed is zero on the first call and while paused, and it is clamped to [0, 2] ticks.
        // Going from 100.5 to 101.25 gives 0.75, and a backwards jump gives 0.
        if (!Double.isNaN(lastWorldSimulationTick) && !client.method_1493()) {
            elapsed = (float)Math.max(0.0D, Math.min(2.0D, now - lastWorldSimulationTick));
        }
        // The base is updated even while paused, so unpausing does not replay the paused time.
        lastWorldSimulationTick = now;
        if (!PunchyConfig.isModEnabled() || !PunchyConfig.enableParticles()) {
            HELD_DEFINITIONS.clear();
            DETACHED_ROOTS.clear();
            LAST_PARTICLE_FRAME.clear();
            for (class_1306 arm : class_1306.values()) purgeArmParticles(arm);
            return;
        }

        for (List<RenderParticle> particles : ACTIVE_RENDER_PARTICLES.values()) {
            for (int i = particles.size() - 1; i >= 0; i--) {
                RenderParticle particle = particles.get(i);
                // A local particle with a ready snapshot is converted first. It then becomes
                // world-space and is advanced in this same call.
                if (particle.localSpace) applyPendingWorldReleaseSnapshot(particle);
                // Only free world-space particles are advanced here.
                if (particle.localSpace || particle.lockInModel) continue;
                particle.ageTicks += elapsed;
                if (particle.ageTicks >= particle.totalTicks) {
                    particles.remove(i);
                } else if (particle.orbit()) {
                    particle.orbitAngle += particle.orbitAngularVelocity * elapsed;
                    // Released orbits use the U/V basis frozen at capture, so they keep the
                    // captured plane and radius. Particles without that basis fall back to the
                    // axis-based offset.
                    class_243 offset = particle.worldOrbitU == null
                            ? orbitOffset(particle.orbitAxis, particle.orbitRadius, particle.orbitAngle)
                            : particle.worldOrbitU.method_1021(Math.cos(particle.orbitAngle))
                                    .method_1019(particle.worldOrbitV.method_1021(Math.sin(particle.orbitAngle)));
                    particle.position = particle.orbitCenter.method_1019(offset);
                } else {
                    // Integrate in sub-steps of at most a quarter tick, colliding each step against the world.
                    float remaining = elapsed;
                    // An elapsed of 0.6 runs as steps of 0.25, 0.25 and 0.1. The small threshold
                    // stops float residue from adding an extra tiny step.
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

    private static void advanceHiddenEmitters(class_310 client) {
        ArmClipPulses.frame();
        for (class_1306 arm : class_1306.values()) {
            // A detached frame is consumed once and released before the held emitters are
            // considered.
            ParticleFrame detached = DETACHED_ROOTS.remove(arm);
            if (detached != null) releaseHiddenParticles(arm, detached);
            HeldDefinition held = HELD_DEFINITIONS.get(arm);
            if (held == null || held.frame() == null || client.field_1724 == null) continue;
            // A definition from an older playback generation, or one suppressed by an active item
            // animation, is dropped for good rather than skipped.
            if (held.playback() != ArmClipPulses.playback() || isParticleSuppressedByActiveItemAnimation(arm)) {
                HELD_DEFINITIONS.remove(arm);
                continue;
            }
            // Held emitters only fire while the arm's clip pulses are orphaned and the client is
            // not paused.
            if (!ArmClipPulses.orphaned(arm.ordinal()) || client.method_1493()) continue;
            for (PassiveEmitter emitter : held.emitters().values()) {
                ParticleScriptSpec spec = emitter.spec;
                if (ArmClipPulses.pulse(emitter, spec.triggerAnimationName, spec.triggerAnimationTimecode)) {
                    // The render root is set to the held root first, so the spawn is placed on the
                    // captured pose.
                    setRenderRoot(arm, held.frame().root());
                    spawnEventForItemRender(client, client.field_1724, arm, held.frame().root(),
                            new PendingParticleEvent(spec, -1.0F, 1.0F));
                }
            }
            // Every pass moves the arm's remaining local particles into the world using the held
            // frame.
            releaseHiddenParticles(arm, held.frame());
        }
    }

    private static void releaseHiddenParticles(class_1306 arm, ParticleFrame frame) {
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || frame == null) return;
        for (RenderParticle particle : particles) {
            if (!particle.localSpace || particle.lockInModel || particle.position == null) continue;
            particle.pendingWorldRelease = true;
            // A zero delay makes the release apply at once.
            particle.worldReleaseDelayNanos = 0L;
            captureParticleRelease(particle, frame.root(), frame.cameraPosition(), frame.handToWorld(),
                    transformRenderPoint(frame.root(), particle.position));
            // If the capture fails, the particle stays pending without a snapshot and is retried
            // on a later capture.
            if (particle.pendingReleaseSnapshotReady) {
                applyPendingWorldReleaseSnapshot(particle);
                particle.renderInWorldPass = true;
            }
        }
    }

    private static void applyWorldCollisionStep(class_310 client, RenderParticle particle,
                                                class_243 motion, float ticks) {
        if (particle == null || motion == null || !isFinite(motion)) return;
        // Zero or non-finite motion leaves the particle exactly where it is and skips the
        // collision query.
        if (client == null || client.field_1687 == null || motion.method_1027() == 0.0D) return;
        class_243 start = particle.position;
        // The box uses the larger of the start and end sizes, so a growing particle collides at
        // its largest extent.
        class_238 box = ParticleMotion.bounds(start, Math.max(particle.sizeStart, particle.sizeEnd));
        class_243 allowed = class_1297.method_20736(null, motion, box,
                client.field_1687, List.of());
        particle.position = start.method_1019(allowed);
        // Velocity is reconciled from the gap between the intended and the allowed displacement.
        particle.velocity = ParticleMotion.collideVelocity(particle.velocity, motion, allowed, ticks);
    }

    /**
     * Captures the particle's world-space release snapshot, using the current model-view matrix
     * as the hand-to-world transform.
     */
    private static boolean tryReleaseParticleFromRenderedPose(class_310 client, class_1306 arm, RenderParticle particle, Matrix4f pose, class_243 cameraPos, Quaternionf cameraRot, Vector3f renderedPoint, boolean shaderPackInUse) {
        return captureParticleRelease(
                particle,
                pose,
                cameraPos,
                ParticleSpaceTransform.handToWorld(RenderSystem.getModelViewMatrix()),
                renderedPoint
        );
    }

    private static boolean captureParticleRelease(RenderParticle particle, Matrix4f pose, class_243 cameraPos, Matrix4f handToWorld, Vector3f renderedPoint) {
        // A snapshot is taken once per pending release. Returning false here means nothing was
        // captured, including when a snapshot already exists.
        if (particle == null || !particle.localSpace || !particle.pendingWorldRelease || particle.pendingReleaseSnapshotReady || pose == null || cameraPos == null) {
            return false;
        }

        Vector3f rendered = ParticleSpaceTransform.point(handToWorld, renderedPoint);
        if (rendered == null) return false;
        Matrix4f modelToWorld = new Matrix4f(handToWorld).mul(pose);
        // The configured local velocity is removed before transforming, and the configured world
        // velocity is added back after, so it is never rotated by the pose.
        class_243 localVelocity = particle.configuredWorldVelocity == null
                ? particle.velocity
                : particle.velocity.method_1020(particle.configuredLocalVelocity);
        // Velocity is the difference of two transformed points, p + v and p, which cancels the
        // translation. This only matches when renderedPoint is pose·position.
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
        // The transformed points are camera-relative, so the camera position turns them into world
        // coordinates.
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
            // A failure here leaves the snapshot not ready, although the pending world fields
            // above are already overwritten.
            if (u == null || v == null) return false;
            particle.worldOrbitU = new class_243(u.x - center.x, u.y - center.y, u.z - center.z);
            particle.worldOrbitV = new class_243(v.x - center.x, v.y - center.y, v.z - center.z);
        }
        particle.pendingReleaseSnapshotReady = true;
        return true;
    }

    private static boolean applyPendingWorldReleaseSnapshot(RenderParticle particle) {
        if (particle == null || !particle.localSpace || !particle.pendingWorldRelease || !particle.pendingReleaseSnapshotReady) {
            return false;
        }

        // A non-finite snapshot is discarded. The particle stays local and pending, so a fresh
        // capture can happen.
        if (!isFinite(particle.pendingReleaseWorldPos) || !isFinite(particle.pendingReleaseWorldVel) || !isFinite(particle.pendingReleaseWorldCenter) || !isFinite(particle.pendingReleaseWorldAxis)) {
            particle.pendingReleaseSnapshotReady = false;
            return false;
        }

        particle.position = particle.pendingReleaseWorldPos;
        particle.velocity = particle.pendingReleaseWorldVel;
        particle.orbitCenter = particle.pendingReleaseWorldCenter;
        particle.orbitAxis = particle.pendingReleaseWorldAxis;
        // After this the particle belongs to the world pass only.
        particle.localSpace = false;
        particle.pendingWorldRelease = false;
        particle.pendingReleaseSnapshotReady = false;
        return true;
    }

    private static class_243 releasePointFromRenderSpace(class_243 cameraPos, Vector3f renderPos, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (cameraPos == null || renderPos == null) {
            // With no render position, the camera position is returned unchanged. With no camera
            // position, a default vector is returned.
            return cameraPos == null ? class_243.field_1353 : cameraPos;
        }

        // With a shader pack, the render offset is rotated by the camera rotation before being
        // added.
        if (shaderPackInUse && cameraRot != null) {
            Vector3f rotated = new Vector3f(renderPos).rotate(cameraRot);
            return cameraPos.method_1031(rotated.x, rotated.y, rotated.z);
        }

        return cameraPos.method_1031(renderPos.x, renderPos.y, renderPos.z);
    }

    private static Vector3f transformRenderPoint(Matrix4f pose, class_243 localPos) {
        // A null position maps to the zero vector, and a null pose leaves the point untransformed.
        if (localPos == null) {
            return new Vector3f();
        }

        Vector4f view4 = new Vector4f((float)localPos.field_1352, (float)localPos.field_1351, (float)localPos.field_1350, 1.0F);
        if (pose != null) {
            pose.transform(view4);
        }
        return new Vector3f(view4.x, view4.y, view4.z);
    }
}
