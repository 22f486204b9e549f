package punchy.client.modelparts;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1306;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.glow.GlowRender;

/**
 * Holds the particles spawned by the render and item pipelines, kept per arm (class_1306 key) so
 * each arm keeps its own list.
 */
public final class ModelPartsParticleSystem {

    // ===== Active render particles =====

    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    /**
     * Per-arm matrix that toLocalBoneTransform combines with a bone transform; when it gives no
     * local transform, render spawns fall back to world-space simulation.
     */
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);

    /**
     * scale multiplies the eased strength after being passed through method_15363 with bounds 0
     * and 1, so it can only damp an event, never amplify it.
     */
    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {
    }

    /**
     * Spawns directly into the world at a bone position, with offsets always taken in "bone"
     * space; nothing here is tracked in ACTIVE_RENDER_PARTICLES.
     */
    private static void spawnEvent(class_310 client, class_746 player, class_1306 arm,
                                   Map<String, class_630> parts, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) return;
        float eased = applyEase(spec.ease, spec.t) * class_3532.method_15363(pending.scale, 0f, 1f);
        // Example: spec.count 10 with eased 0.35 gives Math.round(3.5) = 4 particles; the result
        // is then bounded by 0 and 120.
        int count = class_3532.method_15340(Math.round(spec.count * eased), 0, 120);
        if (count <= 0) return;
        // The chance roll comes after the count check, so an event that would spawn nothing never
        // uses the random source.
        if (spec.chance < 1f && client.field_1687.field_9229.method_43057() > spec.chance) return;

        class_2394 options = resolveParticle(spec.typeId);
        class_243 base = resolveBoneBase(player, arm, parts, spec.boneName);
        class_243 orientedOffset = applyBasis(player, arm, effectiveParticleOffset(spec, arm, "bone"));
        class_243 velocityBase = applyBasis(player, arm, new Vector3f(spec.velocity).mul(eased));
        class_243 spread = new class_243(spec.spread.x, spec.spread.y, spec.spread.z);

        for (int i = 0; i < count; i++) {
            double px = base.field_1352 + orientedOffset.field_1352 + randomSpread(client, spread.field_1352);
            double py = base.field_1351 + orientedOffset.field_1351 + randomSpread(client, spread.field_1351);
            double pz = base.field_1350 + orientedOffset.field_1350 + randomSpread(client, spread.field_1350);

            // Velocity jitter uses a quarter of the position spread; a spread of 0.4 jitters
            // velocity by the 0.1 scale.
            double vx = velocityBase.field_1352 + randomSpread(client, spread.field_1352 * 0.25D);
            double vy = velocityBase.field_1351 + randomSpread(client, spread.field_1351 * 0.25D);
            double vz = velocityBase.field_1350 + randomSpread(client, spread.field_1350 * 0.25D);

            client.field_1687.method_8406(options, px, py, pz, vx, vy, vz);
        }
    }

    /**
     * Spawns tracked render particles from per-frame bone matrices, simulated in bone-local pixels
     * when a local transform exists and in world space otherwise.
     */
    private static void spawnEventFromRender(class_310 client, class_746 player, class_1306 arm,
                                             Map<String, Matrix4f> renderBoneTransforms, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) return;
        float eased = applyEase(spec.ease, spec.t) * class_3532.method_15363(pending.scale, 0f, 1f);
        int count = class_3532.method_15340(Math.round(spec.count * eased), 0, 120);
        if (count <= 0) return;
        if (spec.chance < 1f) {
            float roll = client.field_1687.field_9229.method_43057();
            if (roll > spec.chance) return;
        }

        // Block-face targets are handled before any bone lookup, so they need neither a bone
        // transform nor the hand fallback.
        if (isWorldBlockFaceTarget(spec)) {
            spawnEventFromBlockFace(client, player, arm, pending, eased, count);
            return;
        }

        String bone = resolveRenderBoneName(renderBoneTransforms, spec.boneName, arm);
        Matrix4f boneTransform = bone == null ? null : renderBoneTransforms.get(bone);
        Matrix4f rootInv = RENDER_ROOT_INV.get(arm);
        Matrix4f localBoneTransform = toLocalBoneTransform(boneTransform, rootInv);

        class_243 handFallback = resolveHandFallback(client, player, arm);
        class_243 base = resolveRenderBoneBase(client, player, handFallback, boneTransform, localBoneTransform, arm, spec.projectionMode);
        if (base == null) {
            return;
        }
        // If the bone-derived world base is not finite or lies far from the hand, anchor to the hand
        // so particles remain visible.
        if (!isFinite(base)) {
            base = handFallback;
        } else if (handFallback != null && base.method_1022(handFallback) > 8.0D) {
            base = handFallback;
        }
        Vector3f renderBoneOffset = effectiveParticleOffset(spec, arm, spec.offsetSpace);
        class_243 orientedOffset = applyRenderBasis(client, boneTransform, localBoneTransform, renderBoneOffset, player, arm, spec.offsetSpace, false, handFallback, spec.projectionMode, spec.ignoreModelRotationForEmissionPoint);
        class_243 velocityBase = applyRenderBasis(client, boneTransform, localBoneTransform, new Vector3f(spec.velocity).mul(eased), player, arm, spec.velocitySpace, true, handFallback, spec.projectionMode, false);
        // Bad or missing offset and velocity results become zero vectors rather than discarding
        // the event.
        if (orientedOffset == null || !isFinite(orientedOffset)) orientedOffset = class_243.field_1353;
        if (velocityBase == null || !isFinite(velocityBase)) velocityBase = class_243.field_1353;
        class_243 spread = new class_243(spec.spread.x, spec.spread.y, spec.spread.z);

        resolveParticle(spec.typeId);
        class_2960 texture = resolveCustomParticleTexture(spec);
        Vector3f tint = resolveCustomParticleTint(spec);

        // Lifetime in ticks at 20 per second: 0.75 s gives 15 ticks, and 0.01 s rounds to 0 and is
        // raised to 1. Locked particles never expire by age.
        int totalTicks = spec.lockInModel ? Integer.MAX_VALUE : Math.max(1, Math.round(spec.lifetimeSeconds * 20f));
        // Locked particles keep their start size and alpha, no gravity, drag 1 and linear motion,
        // so they stay fixed in the model.
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1f : spec.drag;
        float gravity = spec.lockInModel ? 0f : spec.gravity;
        String motionMode = spec.lockInModel ? "linear" : parseMotionMode(spec.motionMode, "linear");
        boolean orbit = !spec.lockInModel && "orbit".equals(motionMode);
        float orbitRadiusWorld = Math.max(0f, spec.orbitRadius);
        // Example: an orbit radius of 0.25 gives 4 pixels for the local-space path.
        float orbitRadiusPixels = orbitRadiusWorld * 16f;
        // Turns per second into radians per tick: orbitSpeed 1 gives 2π/20, about 0.314, so one
        // full turn takes 20 ticks.
        float orbitAngularVelocity = (spec.orbitSpeed * (float) (Math.PI * 2.0D)) / 20f;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, ignored -> new ArrayList<>());

        boolean localSimulation = localBoneTransform != null;
        // Locked particles are only placed in local bone space; without a local transform the
        // event spawns nothing.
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
            localBasePixels = localBoneTransform.getTranslation(new Vector3f());
            // Offset, velocity, spread and orbit center are scaled by 16 so they share the pixel
            // units of localBasePixels. The orbit axis is left unscaled because it is normalized
            // afterwards.
            localOffsetPixels = applyRenderBasisLocal(
                    localBoneTransform, new Vector3f(renderBoneOffset).mul(16f), spec.offsetSpace, false, spec.ignoreModelRotationForEmissionPoint);
            localVelocityPixels = applyRenderBasisLocal(
                    localBoneTransform, new Vector3f(spec.velocity).mul(eased * 16f), spec.velocitySpace, true, false);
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
        // In the local path these world values are never computed, so they always fall back to a
        // zero offset and a +Y axis here.
        if (worldCenterOffset == null || !isFinite(worldCenterOffset)) worldCenterOffset = class_243.field_1353;
        if (worldOrbitAxis == null || !isFinite(worldOrbitAxis)) worldOrbitAxis = new class_243(0.0D, 1.0D, 0.0D);
        class_243 normalizedWorldOrbitAxis = normalizeAxis(worldOrbitAxis);
        // The local axis defaults to +Y when the world path is in use, so both normalized axes are
        // always non-null.
        class_243 normalizedLocalOrbitAxis = localOrbitAxis != null
                ? normalizeAxis(new class_243(localOrbitAxis.x, localOrbitAxis.y, localOrbitAxis.z))
                : new class_243(0.0D, 1.0D, 0.0D);
        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;

        for (int i = 0; i < count; i++) {
            // Each particle gets its own key; lockStableKey "k" with three particles yields "k:0",
            // "k:1" and "k:2".
            String lockKey = lockKeyBase == null ? null : (lockKeyBase + ":" + i);
            // Spaces particles evenly around the orbit: count 4 adds 0, π/2, π and 3π/2 to the
            // base phase, and a single particle uses the base phase alone.
            float particleOrbitPhase = orbitPhaseBase + (count > 1 ? ((float) (Math.PI * 2.0D) * ((float) i / (float) count)) : 0f);
            if (localSimulation) {
                double cx = localBasePixels.x + localOffsetPixels.x + localCenterOffsetPixels.x + randomSpread(client, localSpreadPixels.x);
                double cy = localBasePixels.y + localOffsetPixels.y + localCenterOffsetPixels.y + randomSpread(client, localSpreadPixels.y);
                double cz = localBasePixels.z + localOffsetPixels.z + localCenterOffsetPixels.z + randomSpread(client, localSpreadPixels.z);
                class_243 center = new class_243(cx, cy, cz);
                class_243 orbitOffset = orbit ? orbitOffset(normalizedLocalOrbitAxis, orbitRadiusPixels, particleOrbitPhase) : class_243.field_1353;
                class_243 spawn = center.method_1019(orbitOffset);

                // Locked particles start at rest; others get the transformed velocity plus a
                // quarter of the spread as jitter.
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
                // Only a leaf-like type with no custom texture id gets a fixed sprite.
                particle.fixedSprite = isLeafLikeParticleType(spec.typeId) && spec.textureId.isBlank();
                configureReleasedVelocity(client, particle, spec, localVelocityPixels, eased);
                particle.additive = spec.additive;
                particle.glowItem = GlowRender.heldItem(arm);
                addInHandPipelineParticle(active, particle, false, 0L,
                        spec.worldPreviewBehindLocal, spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint, spec.syntheticWorldLocal);
                // Skips the world-space construction below; the two paths differ in units, orbit
                // axis, the debug flag and the boolean after lockKey.
                continue;
            }

            // World path: the spread is in world units, and the orbit center offset comes from
            // applyRenderBasis rather than bone-local pixels.
            double cx = base.field_1352 + orientedOffset.field_1352 + worldCenterOffset.field_1352 + randomSpread(client, spread.field_1352);
            double cy = base.field_1351 + orientedOffset.field_1351 + worldCenterOffset.field_1351 + randomSpread(client, spread.field_1351);
            double cz = base.field_1350 + orientedOffset.field_1350 + worldCenterOffset.field_1350 + randomSpread(client, spread.field_1350);
            class_243 center = new class_243(cx, cy, cz);
            class_243 orbitOffset = orbit ? orbitOffset(normalizedWorldOrbitAxis, orbitRadiusWorld, particleOrbitPhase) : class_243.field_1353;
            class_243 spawn = center.method_1019(orbitOffset);

            double vx = spec.lockInModel ? 0D : velocityBase.field_1352 + randomSpread(client, spread.field_1352 * 0.25D);
            double vy = spec.lockInModel ? 0D : velocityBase.field_1351 + randomSpread(client, spread.field_1351 * 0.25D);
            double vz = spec.lockInModel ? 0D : velocityBase.field_1350 + randomSpread(client, spread.field_1350 * 0.25D);
            // World-path particles always pass false for debug and for the argument after lockKey.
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
     * Spawns particles in the item render matrix's local space, using spec units directly with no
     * ×16 scaling, unlike the bone-local path.
     */
    private static void spawnEventForItemRender(class_310 client, class_746 player, class_1306 arm,
                                                Matrix4f itemRenderMatrix, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        // Unlike the other spawners, every required input is checked, so a missing matrix or arm
        // drops the event.
        if (spec == null || client == null || arm == null || itemRenderMatrix == null) return;
        float eased = applyEase(spec.ease, spec.t) * class_3532.method_15363(pending.scale, 0f, 1f);
        int count = class_3532.method_15340(Math.round(spec.count * eased), 0, 120);
        if (count <= 0) return;
        // When there is no world to roll against, the chance check is skipped and the event always
        // spawns.
        if (spec.chance < 1f && client.field_1687 != null && client.field_1687.field_9229.method_43057() > spec.chance) return;

        // World block faces are checked before held-item block faces; a spec matching both goes to
        // the world path.
        if (isWorldBlockFaceTarget(spec)) {
            spawnEventFromBlockFace(client, player, arm, pending, eased, count);
            return;
        }

        if (isHeldBlockFaceTarget(spec)) {
            spawnEventForHeldItemBlockFace(client, player, arm, itemRenderMatrix, pending, eased, count);
            return;
        }

        // A spec with no item target base spawns at the item's local origin.
        class_243 localBase = resolveItemTargetLocalBase(spec);
        if (localBase == null) localBase = class_243.field_1353;
        // The light sample position is resolved in world space once per event and shared by every
        // particle, since their positions are item-local.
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
        float orbitRadius = Math.max(0f, spec.orbitRadius);
        float orbitAngularVelocity = (spec.orbitSpeed * (float) (Math.PI * 2.0D)) / 20f;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        Vector3f localCenterOffset = resolveItemLocalVector(
                spec.orbitCenterOffset, spec.motionSpace, itemRenderMatrix, player, arm, false, spec.ignoreModelRotationForEmissionPoint);
        Vector3f localOrbitAxisVec = resolveItemLocalVector(
                spec.orbitAxis, spec.motionSpace, itemRenderMatrix, player, arm, false, false);
        // The orbit axis passes through normalizeAxis, so only its direction matters.
        class_243 localOrbitAxis = normalizeAxis(new class_243(localOrbitAxisVec.x, localOrbitAxisVec.y, localOrbitAxisVec.z));
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, ignored -> new ArrayList<>());
        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;

        for (int i = 0; i < count; i++) {
            String lockKey = lockKeyBase == null ? null : (lockKeyBase + ":" + i);
            float particleOrbitPhase = orbitPhaseBase + (count > 1 ? ((float) (Math.PI * 2.0D) * ((float) i / (float) count)) : 0f);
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
            // Set only on this path, so lighting is sampled at the resolved world point rather
            // than at the item-local spawn position.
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

}
