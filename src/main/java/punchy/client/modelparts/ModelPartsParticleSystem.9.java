package punchy.client.modelparts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.state.MiningActionTracker;

public final class ModelPartsParticleSystem {
    // Particle type id -> resolved texture (null when none could be found).
    private static final Map<String, class_2960> PARTICLE_TEXTURE_CACHE = new HashMap<>();
    private static final class_2960 DEFAULT_PARTICLE_TEXTURE = class_2960.method_60655("minecraft",
            "textures/particle/flame.png");

    private record FaceFrame(class_243 corner, class_243 axisU, class_243 axisV, class_243 normal) {
    }

    private record FaceUv(double u, double v) {
    }

    /**
     * Fallback order: a finite hit location, then target.pos, then the hand point, then the eye.
     * The crosshair hit is tried only when preferHand is false, and only if every earlier step
     * gave nothing. Returns null when all fail.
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
     * Emits a quad of half-width size in the pose's XY plane at center.z. V is 1 on the lower edge
     * and 0 on the upper. The normal is fixed at (0, 0, 1).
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
        // Alpha below about 0.002 rounds to 0, and then no vertices are written.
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
     * Never returns null. The order is explicit textureId, then particle definition, then
     * type-derived name, then keywords, then the default. A textureId that parses always returns
     * here, even when no candidate exists, so typeId is consulted only when textureId is blank or
     * unparseable.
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
            // Keywords are checked in order, so an id containing both "soul" and "smoke" gets
            // soul_0.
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
     * The set keeps insertion order and drops repeats; the first candidate that exists wins.
     * "flame" tries flame.png, then textures/flame.png, then textures/particle/flame.png.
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
     * Results are cached per trimmed, lower-cased id, including null for every failure, so each id
     * costs at most one resource lookup and JSON parse. containsKey separates a cached null from
     * an id never seen.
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
            // Only the first listed texture is used.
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
            // Strips a leading "particle/" so that both "flame" and "particle/flame" map to
            // textures/particle/flame.png.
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
     * "foo_particle" tries foo_particle.png, foo_particle_0.png, foo.png and foo_0.png in that
     * order. typeId must be non-null because it is trimmed unguarded.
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

    /**
     * Returns false when the client or its resource manager is unavailable, so lookups then fall
     * through to later candidates.
     */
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
        // Lava drip ids get the tint (1, 0.286, 0.083); every other untinted id gets white.
        if (id.contains("falling_lava") || id.contains("landing_lava") || id.contains("dripping_lava") || id.contains("dripstone_lava")) {
            return new Vector3f(1f, 80f / 280f, 20f / 240f);
        }
        return new Vector3f(1f, 1f, 1f);
    }

    /**
     * 0.5 becomes round(127.5) = 128; inputs outside 0..1 are clamped first.
     */
    private static int scaleToByte(float value) {
        float clamped = class_3532.method_15363(value, 0f, 1f);
        return Math.max(0, Math.min(255, Math.round(clamped * 255f)));
    }

    /**
     * A draw r becomes (2r - 1) * amount, so r = 0.75 with amount 0.4 gives 0.2. A non-positive
     * amount returns before drawing, so client.field_1687 is read only when amount is positive.
     */
    private static double randomSpread(class_310 client, double amount) {
        if (amount <= 0.0) {
            return 0.0;
        }
        return ((client.field_1687.field_9229.method_43058() * 2.0) - 1.0) * amount;
    }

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
        // When this product is near zero (squared length below 1e-6), right falls back to ±X
        // chosen by arm so the basis stays defined.
        if (right.method_1027() < 1.0E-6) {
            right = new class_243(arm == class_1306.field_6183 ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }
        class_243 up = forward.method_1036(right).method_1029();
        // The hand point sits 0.45 forward and 0.25 down from the eye, and 0.22 to the side whose
        // sign follows arm.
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
        // The translation is in pixels, and 16 pixels make one unit: (8, -4, 2) becomes 0.5 right,
        // 0.25 down and 0.125 forward.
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
     * Uses the same basis as resolveBoneBase: local x along right, y along up and z along forward.
     * player must be non-null.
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
     * Order: exact conversion of the bone's translation, then in "raw" mode fallback plus the
     * local translation scaled by 0.0625, then fallback. A null fallback yields field_1353.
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
     * "world" returns the vector unchanged. Otherwise the bone basis prefers localBoneTransform
     * over boneTransform, and none is applied when ignoreBoneRotation is set. Camera-derived
     * results fall back to the player basis when they return null.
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
     * Always returns a new vector. Only the "bone" space with a non-null transform rotates it.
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
     * Builds three unit axes from the upper 3x3 of the matrix and applies only those, so
     * translation is dropped and scale or shear is stripped: a uniform scale of 2 leaves the
     * vector unchanged. The second axis is made perpendicular to the first, and the third is the
     * cross of those two.
     */
    private static void transformVectorByMatrixBasis(Matrix4f matrix, Vector3f vector) {
        if (matrix == null || vector == null) {
            return;
        }
        Vector3f bxRaw = new Vector3f(matrix.m00(), matrix.m10(), matrix.m20());
        Vector3f byRaw = new Vector3f(matrix.m01(), matrix.m11(), matrix.m21());
        Vector3f bzRaw = new Vector3f(matrix.m02(), matrix.m12(), matrix.m22());

        Vector3f bx = normalizeOrFallback(bxRaw, new Vector3f(1f, 0f, 0f));
        Vector3f by = new Vector3f(byRaw);
        by.sub(new Vector3f(bx).mul(by.dot(bx)));
        by = normalizeOrFallback(by, pickPerpendicular(bx));
        Vector3f bz = new Vector3f(bx).cross(by);
        bz = normalizeOrFallback(bz, normalizeOrFallback(bzRaw, new Vector3f(0f, 0f, 1f)));

        // A negative triple product means the raw axes are mirrored. Flipping bz keeps that
        // mirror, which the orthonormal rebuild would otherwise lose. Example: diagonal (-1, 1, 1)
        // gives bz (0, 0, -1) and handedness -1, so bz becomes (0, 0, 1) and only x flips. The
        // cross call overwrites bxRaw in place, which is harmless because bxRaw is not read
        // afterwards.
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
     * Always returns a new unit vector and never the input itself. Zero-length or non-finite input
     * yields the normalized fallback, or +X when that too is unusable.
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

    private static Vector3f pickPerpendicular(Vector3f axis) {
        if (axis == null) {
            return new Vector3f(0f, 1f, 0f);
        }
        // Starts from Y unless the axis is within |y| >= 0.9 of it, then from X, so the projection
        // never nearly cancels. The axis is expected to be unit length.
        Vector3f base = Math.abs(axis.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
        Vector3f perp = new Vector3f(base).sub(new Vector3f(axis).mul(base.dot(axis)));
        if (perp.lengthSquared() <= 1.0E-12f) {
            return new Vector3f(0f, 0f, 1f);
        }
        return perp.normalize();
    }

    /**
     * Always returns a new matrix, so callers may mutate it; the product is invRoot *
     * boneTransform.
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

    private static boolean isHeldBlockFaceTarget(ParticleScriptSpec spec) {
        return spec != null && "block_face".equals(normalizeTargetType(spec.targetType, spec.targetType));
    }

    private static boolean isWorldBlockFaceTarget(ParticleScriptSpec spec) {
        return spec != null && "world_block_face".equals(normalizeTargetType(spec.targetType, spec.targetType));
    }

    private static boolean isAnyBlockFaceTarget(ParticleScriptSpec spec) {
        return isHeldBlockFaceTarget(spec) || isWorldBlockFaceTarget(spec);
    }

    private static boolean shouldUseImpactFacePoint(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        if (spec.useImpactFacePoint) {
            return true;
        }
        // A face area covering the whole face means the impact point is used.
        return spec.faceMinU <= 0.0001f && spec.faceMinV <= 0.0001f && spec.faceMaxU >= 0.9999f && spec.faceMaxV >= 0.9999f;
    }

    /**
     * "world" and "block" pass the value through unchanged, and "camera" uses the player basis.
     * Any other space maps x, y and z onto axisU, axisV and the face normal. A null value or frame
     * gives field_1353.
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
        // Passes null player and arm, which only the camera branch would read.
        return resolveBlockFaceVector(local, "block_face", frame, null, null);
    }

    /**
     * Projects the hit onto the face axes and clamps each coordinate to 0..1: 0.3 along axisU and
     * 1.02 along axisV give (0.3, 1.0). Returns null if any target part is missing.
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

}
