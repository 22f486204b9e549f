package punchy.client.modelparts;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_1306;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4184;
import net.minecraft.class_746;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import punchy.client.state.MiningActionTracker;
import punchy.config.PunchyConfig;

public final class ModelPartsParticleSystem {
    private static final EnumMap<class_1306, class_243> LAST_CAMERA_POS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_ROT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(class_1306.class);
    /**
     * Entries stay cached, including a 1 from a failed lookup, so frames added later are not
     * rechecked.
     */
    private static final Map<class_2960, Integer> PARTICLE_ANIM_FRAME_COUNT_CACHE = new HashMap<>();
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);

    /**
     * Places a local point using only the pose's translation and per-axis scale; the pose's
     * rotation is discarded. Example: translation (1,2,3), scale 2 and local (1,0,0) give (3,2,3)
     * before any camera rotation.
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
        // The length of each basis column is that axis's scale whatever the rotation. Example: a
        // 90 degree turn with uniform scale 0.5 still gives sx = 0.5.
        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m10() * pose.m10() + pose.m20() * pose.m20());
        float sy = (float) Math.sqrt(pose.m01() * pose.m01() + pose.m11() * pose.m11() + pose.m21() * pose.m21());
        float sz = (float) Math.sqrt(pose.m02() * pose.m02() + pose.m12() * pose.m12() + pose.m22() * pose.m22());
        // A zero, negative or NaN scale becomes 1, so the point keeps its local offset instead of
        // collapsing onto the translation or turning NaN.
        if (!Float.isFinite(sx) || sx <= 0.0f) sx = 1.0f;
        if (!Float.isFinite(sy) || sy <= 0.0f) sy = 1.0f;
        if (!Float.isFinite(sz) || sz <= 0.0f) sz = 1.0f;

        Vector3f localScaled = new Vector3f(
                (float) localPos.field_1352 * sx,
                (float) localPos.field_1351 * sy,
                (float) localPos.field_1350 * sz
        );
        // Camera rotation is applied here only without a shader pack, while
        // releaseVectorFromRenderSpace rotates only with one. The two conditions are opposite on
        // purpose and must change together, or released vectors end up rotated twice or not at
        // all.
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
     * Same scale extraction as renderPointIgnoringPoseRotation, but for a direction, so no
     * translation is added. Keep both in step.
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

    private static class_243 pushBehindLocalLayer(class_243 cameraPos, class_243 worldPos, float bias, Quaternionf cameraRot) {
        if (worldPos == null || !isFinite(worldPos)) {
            return worldPos;
        }
        double distSq = cameraPos == null ? 0.0 : worldPos.method_1025(cameraPos);
        // A bias below 1e-4, including zero or negative, is raised to 1e-4 so the point always
        // moves.
        double amount = Math.max(1.0e-4, bias);
        // distSq above 1e-10 means the point is more than 1e-5 from the camera. Closer points fall
        // back to the camera forward vector, then to plain +Z.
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
     * Missing or non-finite inputs count as not occluded, so the particle is still drawn. Only a
     * hit of type field_1332 can hide it.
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

        // Example: with a hit at 3.0 from the camera, a particle at 3.2 stays visible (3.22 < 3.19
        // is false). A particle at 3.3 is hidden (3.22 < 3.29).
        double hitDist = Math.sqrt(hit.method_17784().method_1025(cameraPos));
        double particleDist = Math.sqrt(worldPos.method_1025(cameraPos));
        if (!Double.isFinite(hitDist) || !Double.isFinite(particleDist)) {
            return false;
        }
        // Allow a margin (0.22) so a particle just past the hit surface is not treated as hidden.
        return hitDist + 0.22 < particleDist - 0.01;
    }

    private static class_243 resolveCameraMotionPixels(class_310 client, class_1306 arm) {
        if (client == null || client.field_1773 == null || arm == null) {
            return class_243.field_1353;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_71156() == null || camera.method_23767() == null) {
            return class_243.field_1353;
        }

        class_243 pos = camera.method_71156();
        // put stores the new position before any check, so a rejected jump still becomes the
        // baseline. The next frame then measures from there instead of reporting the jump again.
        class_243 last = LAST_CAMERA_POS.put(arm, pos);
        if (last == null) {
            return class_243.field_1353;
        }

        class_243 delta = pos.method_1020(last);
        // A squared length above 4.0 means a move of more than 2 units in one call. It is treated
        // as a teleport and yields no motion.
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
            // w is 0, so the translation part of the inverse root is ignored and only its rotation
            // and scale act on the delta.
            Vector4f local = new Vector4f(source.x, source.y, source.z, 0.0f);
            invRoot.transform(local);
            if (Float.isFinite(local.x) && Float.isFinite(local.y) && Float.isFinite(local.z)) {
                return new class_243(local.x, local.y, local.z);
            }
        }

        // Fallback: approximate camera-local delta directly in local pixel space.
        Vector3f localDelta = cameraLocalDelta;
        // cameraLocalDelta is scaled in place; it is not read again after this. Example: a
        // camera-local delta of (0.1, 0, 0) becomes (1.6, 0, 0) here and (0, 0, -1.6) after the
        // swap.
        localDelta.mul(16.0f);
        // Swap camera-local axes into the hand-local axes of this pass.
        float lx = localDelta.x;
        float lz = localDelta.z;
        localDelta.x = lz;
        localDelta.z = -lx;
        return new class_243(localDelta.x, localDelta.y, localDelta.z);
    }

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
            // Without a previous rotation, the stored turn delta is dropped so a stale value from
            // an earlier frame does not survive a reset.
            LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.remove(arm);
            return class_243.field_1353;
        }

        Vector3f prevForward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(previous);
        Vector3f currForward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(current);
        Vector3f deltaWorld = currForward.sub(prevForward);

        // Convert world-space turn delta into camera-local axes, then map to hand-local pass axes.
        Quaternionf invCurrent = new Quaternionf(current).invert();
        Vector3f deltaCameraLocal = deltaWorld.rotate(invCurrent);
        // inv(current) * previous, normalized and kept per arm alongside the forward-vector delta.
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
        // tickScale is clamped to [0, 3], so strength ranges from 0 to 38.4. Example: a yaw of
        // about 0.1 rad moves the unit forward vector by about 0.1, giving about 1.28 at tickScale
        // 1.
        float strength = 12.8f * class_3532.method_15363(tickScale, 0.0f, 3.0f);
        return new class_243(simX * strength, simY * strength, simZ * strength);
    }

    private static class_243 orbitOffset(class_243 axis, float radius, float angleRad) {
        // A radius of 1e-4 or less returns field_1353 without building a rotation.
        if (radius <= 1.0e-4f) {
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

    private static class_243 normalizeAxis(class_243 axis) {
        // Non-finite axes or axes of length 1e-4 or less default to +Y.
        if (!isFinite(axis) || axis.method_1027() <= 1.0e-8) {
            return new class_243(0.0, 1.0, 0.0);
        }
        return axis.method_1029();
    }

    private static class_243 perpendicularUnit(class_243 axis) {
        class_243 normalized = normalizeAxis(axis);
        // Switching the reference when |y| > 0.98 avoids a near-parallel reference, whose product
        // would be tiny.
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

    private static int resolveParticleLight(class_310 client, RenderParticle particle, int packedLight) {
        if (particle == null) {
            return packedLight;
        }
        // A negative lightPercent means no percentage is set. Then only glow plus fullBright
        // lights the particle fully.
        if (PunchyConfig.enableModelPartsGlow() && particle.fullBright && particle.lightPercent < 0.0f) {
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
        // Checked after the mix, so full day light overrides any lightPercent.
        if (PunchyConfig.enableModelPartsGlow() && isFullDayLightActive(client, particle)) {
            current = 15728880;
        }
        return current;
    }

    private static boolean isParticleEmissiveActive(class_310 client, RenderParticle particle) {
        if (particle == null || !PunchyConfig.enableModelPartsGlow()) {
            return false;
        }
        return particle.fullBright || isFullDayLightActive(client, particle);
    }

    private static boolean isFullDayLightActive(class_310 client, RenderParticle particle) {
        if (particle == null || !particle.fullDayLight || client == null || client.field_1687 == null) {
            return false;
        }
        if (!client.field_1687.method_8597().comp_642()) {
            return false;
        }
        // Java's % keeps the sign, so a negative time gives a negative remainder, and the dayTime
        // >= 0 check counts it as not day.
        long dayTime = client.field_1687.method_8532() % 24000L;
        return dayTime >= 0L && dayTime < 12000L;
    }

    /**
     * Block light is taken from bits 4 and up, sky light from bits 20 and up, each clamped to
     * 0..15. Example: block 6, sky 15 and sky darkening 10 give max(0.4, 0.333) = 0.4.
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

    private static float smoothBrightAtDark(float current, float target) {
        if (!Float.isFinite(current)) {
            return target;
        }
        // Rises at 0.18 and falls at 0.05 of the gap per call, so brightening is faster than
        // fading. Example: 0.2 toward 1.0 gives 0.344.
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
     * The target runs from 0.10 in full light to maxAlpha (clamped to [0.10, 1]) in full dark.
     * Example: brightness 0.25 and maxAlpha 1 give 0.775. Each call advances the stored factor one
     * smoothing step.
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
     * Target runs from 0.20 in full light to 1.0 in full dark and is smoothed like the alpha.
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
     * Only the block and sky fields are carried over; other bits of from are dropped. Example:
     * block 0 to 15 at mix 0.5 gives round(7.5) = 8.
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
     * Only paths ending in _0.png animate. A fixedSprite particle picks a random frame once and
     * keeps it in selectedSprite; otherwise the frame follows age at 12 frames per 20 ticks.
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
        // Example: for "spark_0.png", dot is 7 and underscore is 5, giving suffix "0". underscore
        // >= dot - 1 means no characters lie between them.
        int underscore = path.lastIndexOf('_', dot - 1);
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

        float animFps = Math.max(1.0f, 12.0f);
        int frame;
        if (particle.fixedSprite) {
            frame = client.field_1687.field_9229.method_43048(frameCount);
        } else {
            // Example: age 10 ticks gives floor(6) = 6; with 4 frames that is frame 2, i.e.
            // spark_2.png.
            frame = (int) Math.floor(Math.max(0.0f, particle.ageTicks) * (animFps / 20.0f)) % frameCount;
        }
        if (particle.fixedSprite) {
            particle.selectedSprite = class_2960.method_60655(baseTexture.method_12836(), path.substring(0, underscore + 1) + frame + ".png");
            return particle.selectedSprite;
        }
        if (frame <= 0) {
            return baseTexture;
        }

        String animatedPath = path.substring(0, underscore + 1) + frame + ".png";
        return class_2960.method_60655(baseTexture.method_12836(), animatedPath);
    }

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
     * Counts consecutive name_1.png, name_2.png, ... and stops at the first gap, so the result is
     * at most 64. Example: _0 to _3 present and _4 missing gives 4. Any exception counts as 1.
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
     * For local-space particles the sample point is chosen in this order: release snapshot,
     * projected hand position, stored sample position, player-based sample, camera. A snapshot
     * with a null position falls through to fallbackPackedLight.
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

    /**
     * This overload always passes false as the last argument.
     */
    private static class_243 resolveParticleLightSampleWorld(class_310 client, class_746 player, class_1306 arm, MiningActionTracker.Target target) {
        return resolveParticleLightSampleWorld(client, player, arm, target, false);
    }
}
