package punchy.client.modelparts;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import net.minecraft.class_1306;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import punchy.client.glow.GlowRender;
import punchy.client.state.MiningActionTracker;

/**
 * Live particles are kept per hand. Each list is created on first use by either spawn method.
 */
public final class ModelPartsParticleSystem {
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES =
            new EnumMap<>(class_1306.class);

    /**
     * A queued particle event: the script spec plus the timeline time and scale it fired at.
     */
    private record PendingParticleEvent(
            ParticleScriptSpec spec,
            float timelineTime,
            float scale) {
    }

    /**
     * A face as a corner plus three axes. A point on the face is corner + axisU*u + axisV*v.
     */
    private record FaceFrame(class_243 corner, class_243 axisU, class_243 axisV, class_243 normal) {
    }

    private record FaceUv(double u, double v) {
    }

    /**
     * Spawns count particles on a face of the mined block in world coordinates. eventScale scales
     * only the velocity, not the offset or spread. It needs a target with a position, so nothing
     * spawns without one.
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

        // Vectors that are null or not finite fall back to zero, so one bad spec value cannot put
        // NaN into spawn positions.
        if (offset == null || !isFinite(offset)) {
            offset = class_243.field_1353;
        }
        if (velocity == null || !isFinite(velocity)) {
            velocity = class_243.field_1353;
        }
        if (centerOffset == null || !isFinite(centerOffset)) {
            centerOffset = class_243.field_1353;
        }
        // The orbit axis falls back to +Y rather than zero, because a zero axis gives no orbit
        // plane.
        if (orbitAxis == null || !isFinite(orbitAxis)) {
            orbitAxis = new class_243(0d, 1d, 0d);
        }

        class_2960 customTexture = resolveCustomParticleTexture(spec);
        Vector3f customTint = resolveCustomParticleTint(spec);
        // Lifetime is converted at 20 ticks per second and is never below 1. For example, 0.5 s
        // gives 10 ticks, and 0 s still gives 1 tick.
        int totalTicks = Math.max(1, Math.round(spec.lifetimeSeconds * 20.0F));
        float sizeEnd = spec.sizeEnd;
        float alphaEnd = spec.alphaEnd;
        float drag = spec.drag;
        float gravity = spec.gravity;
        String motionMode = parseMotionMode(spec.motionMode, "linear");
        boolean orbitMotion = "orbit".equals(motionMode);
        float orbitRadius = Math.max(0F, spec.orbitRadius);
        // orbitSpeed is in turns per second and becomes radians per tick (2π / 20). For example,
        // 1.0 gives about 0.314 rad per tick.
        float orbitSpeedRadTick = spec.orbitSpeed * 6.2831855F / 20.0F;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        class_243 normalizedOrbitAxis = normalizeAxis(orbitAxis);

        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(hand, key -> new ArrayList<>());
        FaceUv miningImpactUv = resolveMiningImpactFaceUv(target);
        for (int i = 0; i < count; i++) {
            // When the spec allows it, the impact point's UV is used. Otherwise u and v are drawn
            // independently and uniformly between faceMin and faceMax.
            double u = (miningImpactUv != null && shouldUseImpactFacePoint(spec))
                    ? miningImpactUv.u()
                    : class_3532.method_16436(client.field_1687.field_9229.method_43058(), spec.faceMinU, spec.faceMaxU);
            double v = (miningImpactUv != null && shouldUseImpactFacePoint(spec))
                    ? miningImpactUv.v()
                    : class_3532.method_16436(client.field_1687.field_9229.method_43058(), spec.faceMinV, spec.faceMaxV);
            // The 0.0015 push along the normal puts the spawn just outside the face instead of
            // exactly on it.
            class_243 facePoint = frame.corner()
                    .method_1019(frame.axisU().method_1021(u))
                    .method_1019(frame.axisV().method_1021(v))
                    .method_1019(frame.normal().method_1021(0.0015d));
            // Spread jitters the position at full scale and the velocity at 0.25 scale.
            class_243 spreadOffset = randomBlockFaceJitter(client, spec.spread, frame, 1.0d);
            class_243 spawnOrbitCenter = facePoint
                    .method_1019(offset)
                    .method_1019(centerOffset)
                    .method_1019(spreadOffset);
            // With several particles, phases are spaced evenly around the orbit. For example,
            // count 4 adds 0, 90, 180 and 270 degrees to the base phase.
            float orbitPhase = orbitPhaseBase + (count > 1 ? (6.2831855F * ((float) i / (float) count)) : 0F);
            class_243 orbitOffset = orbitMotion
                    ? orbitOffset(normalizedOrbitAxis, orbitRadius, orbitPhase)
                    : class_243.field_1353;
            class_243 spawn = spawnOrbitCenter.method_1019(orbitOffset);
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
            // The sprite is fixed only for leaf-like types without their own texture id. textureId
            // must not be null here.
            particle.fixedSprite = isLeafLikeParticleType(spec.typeId) && spec.textureId.isBlank();
            particle.additive = spec.additive;
            particle.glowItem = GlowRender.heldItem(hand);
            addInHandPipelineParticle(active, particle, false, 0L, spec.worldPreviewBehindLocal,
                    spec.worldPreviewBehindLocalBias, false, false);
        }
    }

    /**
     * Same as the world version, but the face belongs to a unit cube in the held item's render
     * space. Because of that, a missing mining target is allowed and the face selector gets null.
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
        // A locked particle never expires and keeps its start size and alpha. It has no gravity
        // and no orbit, and its velocity is zeroed below, so it stays where it spawned in the
        // model.
        int totalTicks = spec.lockInModel ? Integer.MAX_VALUE : Math.max(1, Math.round(spec.lifetimeSeconds * 20.0F));
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1.0F : spec.drag;
        float gravity = spec.lockInModel ? 0.0F : spec.gravity;
        String motionMode = spec.lockInModel ? "linear" : parseMotionMode(spec.motionMode, "linear");
        boolean orbitMotion = !spec.lockInModel && "orbit".equals(motionMode);
        float orbitRadius = Math.max(0F, spec.orbitRadius);
        float orbitSpeedRadTick = spec.orbitSpeed * 6.2831855F / 20.0F;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        class_243 localOrbitAxis = normalizeAxis(new class_243(orbitAxisVec.x, orbitAxisVec.y, orbitAxisVec.z));

        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(hand, key -> new ArrayList<>());
        // Each index gets its own lock key, such as "key:0" and "key:1". A repeat event then
        // replaces each slot's particle instead of stacking on it.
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
                    .method_1019(frame.normal().method_1021(0.0015d));
            Vector3f spreadOffsetLocal = randomHeldItemBlockFaceJitter(client, spec.spread, frame, 1.0F);
            // All terms here are in item-local coordinates. Only the face point came from the
            // unit-cube frame.
            double spawnX = facePoint.field_1352 + offsetLocal.x + centerLocalOffset.x + spreadOffsetLocal.x;
            double spawnY = facePoint.field_1351 + offsetLocal.y + centerLocalOffset.y + spreadOffsetLocal.y;
            double spawnZ = facePoint.field_1350 + offsetLocal.z + centerLocalOffset.z + spreadOffsetLocal.z;
            class_243 spawnOrbitCenter = new class_243(spawnX, spawnY, spawnZ);

            float orbitPhase = orbitPhaseBase + (count > 1 ? (6.2831855F * ((float) i / (float) count)) : 0F);
            class_243 orbitOffset = orbitMotion
                    ? orbitOffset(localOrbitAxis, orbitRadius, orbitPhase)
                    : class_243.field_1353;
            class_243 spawnUi = spawnOrbitCenter.method_1019(orbitOffset);
            Vector3f velocityJitterLocal = randomHeldItemBlockFaceJitter(client, spec.spread, frame, 0.25F);
            RenderParticle particle = new RenderParticle(
                    spawnUi,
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
            // This runs after construction because it sets fields that the constructor does not
            // take.
            configureReleasedVelocity(client, particle, spec, velocityLocal, eventScale);
            particle.additive = spec.additive;
            particle.glowItem = GlowRender.heldItem(hand);
            addInHandPipelineParticle(active, particle, false, 0L, spec.worldPreviewBehindLocal,
                    spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint,
                    spec.syntheticWorldLocal);
        }
    }

    /**
     * Only world and camera velocity spaces store a configured world velocity. The already
     * resolved item-local velocity is stored next to it.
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
        // Camera-space velocity is rotated by the camera basis. World-space velocity is used as
        // given.
        particle.configuredWorldVelocity = "camera".equals(spaceId)
                ? applyCameraBasis(client, velocityInBasis)
                : new class_243(velocityInBasis.x, velocityInBasis.y, velocityInBasis.z);
        particle.configuredLocalVelocity = new class_243(itemLocalVelocity.x, itemLocalVelocity.y, itemLocalVelocity.z);
    }

    /**
     * The order matters here. Routing flags are set first, the lock then overrides them, and
     * duplicates by lock key are removed before the add.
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
        // When method_1493 is true, only model-locked particles are added.
        if (class_310.method_1551().method_1493() && !particle.lockInModel) {
            return;
        }
        // Particles not in local space are drawn in the world pass.
        particle.renderInWorldPass = !particle.localSpace;
        // A local particle with syntheticWorldLocal is released to the world at once (delay 0) and
        // drawn in the world pass. Locked particles never take this path.
        if (particle.localSpace && syntheticWorldLocal && !particle.lockInModel) {
            particle.enableDelayedWorldRelease(0L);
            particle.renderInWorldPass = true;
        }
        // Locking forces local rendering and clears any pending release state or world preview,
        // whatever was set above.
        if (particle.lockInModel) {
            particle.localSpace = true;
            particle.renderInWorldPass = false;
            particle.pendingWorldRelease = false;
            particle.pendingReleaseSnapshotReady = false;
            particle.worldPreviewBehindLocal = false;
        }
        // An older locked particle with the same non-blank key is dropped, so only one exists per
        // key.
        if (particle.lockInModel && particle.lockKey != null && !particle.lockKey.isBlank()) {
            active.removeIf(existing -> existing != null
                    && existing.lockInModel
                    && particle.lockKey.equals(existing.lockKey));
        }
        active.add(particle);
    }

    /**
     * Every target type gives the unit-cube center (0.5, 0.5, 0.5). Only a null spec gives the
     * origin.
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
     * In block_face space, x, y and z map onto the U, V and normal axes. block and bone vectors
     * pass through unchanged. Other spaces go through the item render matrix.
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
     * The result is zero when spread is missing or scale is zero or negative. The result is
     * expressed in face axes.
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
        // The matrix, player and hand may be null here, because the block_face branch returns
        // before any of them are used.
        return resolveHeldItemBlockFaceVector(sampled, "block_face", frame, null, null, null, false);
    }

    /**
     * Returns a vector in item render space. bone space and fixedLocalMotion skip the matrix
     * entirely.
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
        // This copies the matrix before inverting, so the caller's itemRenderMatrix is left
        // unchanged.
        Matrix4f inv = new Matrix4f(itemRenderMatrix).invert();
        Vector4f transformed = new Vector4f((float) worldOrCamera.field_1352, (float) worldOrCamera.field_1351,
                (float) worldOrCamera.field_1350, 0F);
        inv.transform(transformed);
        return new Vector3f(transformed.x, transformed.y, transformed.z);
    }

}
