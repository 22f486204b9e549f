package punchy.client.modelparts;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_12247;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5819;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.state.MiningActionTracker;
import punchy.compat.IrisShaderPackCompat;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.RenderTypeAccessor;

/**
 * Renders particle emitters attached to model parts.
 */
public final class ModelPartsParticleSystem {

    /**
     * The offset is mirrored on X for one arm, so a nonzero X component points in opposite
     * directions for the two arms.
     */
    private static final Vector3f GHOST_ANCHOR_RENDER_OFFSET = new Vector3f(0.0f, 0.0f, 0.0f);

    /**
     * These maps hold at most one entry per arm and are keyed by the arm enum.
     */
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> EXACT_INHAND_GHOST_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_DEBUG_LOG_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_GLOW_DEFINITION_LOG_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, String> LAST_GLOW_DEFINITION_SIGNATURES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_GLOW_RENDER_LOG_NANOS = new EnumMap<>(class_1306.class);
    /**
     * There is one render type per texture. computeIfAbsent builds it on first use and reuses it
     * afterwards.
     */
    private static final Map<class_2960, class_1921> PARTICLE_LIT_TYPES = new HashMap<>();

    /**
     * This stays null until the first mode check, so the first check never triggers a reset.
     */
    private static Boolean LAST_SHADER_PACK_STATE = null;

    private record FaceFrame(class_243 corner, class_243 axisU, class_243 axisV, class_243 normal) {}

    /**
     * Blank or unknown selectors fall back to the hit face. "opposite" with no hit face gives
     * null, and "random" draws a new face on every call.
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
     * Each frame gives a corner and two unit axes. The corner plus u along axisU and v along axisV
     * covers the face for u and v in 0..1. For example, block (2,5,7) south gives corner (3,5,8)
     * with axisU (-1,0,0), so u = v = 0.5 lands at (2.5,5.5,8). Null input gives null.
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
     * This uses the same corners and axes as createFaceFrame with the block origin at zero, so the
     * two switches must be changed together.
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
     * Matching ignores case and surrounding whitespace. "face", "blockface" and "block_face" all
     * map to "block_face". Anything unrecognised, including blank input, becomes "world" or "bone"
     * depending on worldDefault.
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
     * The camera basis is preferred. The player's eye and look vector are used only when the
     * camera path returns null.
     */
    private static class_243 resolveHandFallback(class_310 client, class_746 player, class_1306 arm) {
        class_243 camFallback = resolveCameraHandFallback(client, arm);
        if (camFallback != null) {
            return camFallback;
        }

        return resolvePlayerHandFallback(player, arm);
    }

    private static class_243 resolvePlayerHandFallback(class_746 player, class_1306 arm) {
        class_243 eye = player.method_5836(1.0f);
        class_243 look = player.method_5828(1.0f).method_1029();
        class_243 worldUp = new class_243(0.0, 1.0, 0.0);
        class_243 side = worldUp.method_1036(look);
        // The side axis collapses to near zero length when the look direction is parallel to world
        // up, i.e. looking straight up or down. A fixed X axis is used instead, with the sign
        // chosen by arm as in the offsets below.
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(arm == class_1306.field_6183 ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = look.method_1036(side).method_1029();

        // The hand point is 0.45 ahead of the eye, 0.25 below it and 0.22 to the side, with the
        // side sign flipped per arm. For an eye at (0, 1.6, 0) looking along +Z with a level head,
        // the point is 0.45 along Z, at height 1.35, and 0.22 along X.
        return eye.method_1019(look.method_1021(0.45))
                .method_1019(up.method_1021(-0.25))
                .method_1019(side.method_1021(arm == class_1306.field_6183 ? 0.22 : -0.22));
    }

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
        Vector3f camForward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(camRot);

        class_243 right = new class_243(camRight.x, camRight.y, camRight.z);
        class_243 up = new class_243(camUp.x, camUp.y, camUp.z);
        class_243 forward = new class_243(camForward.x, camForward.y, camForward.z);

        // These offsets match the player-based fallback, so both paths place the hand at the same
        // spot relative to the view.
        return eye.method_1019(forward.method_1021(0.45))
                .method_1019(up.method_1021(-0.25))
                .method_1019(right.method_1021(arm == class_1306.field_6183 ? 0.22 : -0.22));
    }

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
        // The rotated vector is relative to the camera, so the camera position is added to get a
        // world point.
        return camPos.method_1031(transformed.x, transformed.y, transformed.z);
    }

    /**
     * The root prefers the exact in-hand ghost matrix over the plain render root for the same arm.
     * The position is then tried from render space, then from camera space, and finally from the
     * fallback origin. A null origin yields the shared default vector, so this method never
     * returns null.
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

        // Only the translation of the root matrix is used; its rotation and scale do not affect
        // the base point.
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
        // A degenerate root matrix can produce NaN or infinite coordinates. Those results are
        // rejected here so they do not spread into particle positions.
        if (fromRenderSpace != null && isFinite(fromRenderSpace)) {
            return fromRenderSpace;
        }

        class_243 fromCameraSpace = cameraSpaceToWorld(client, cameraSpaceRootPos, arm, fallbackOrigin);
        if (fromCameraSpace != null && isFinite(fromCameraSpace)) {
            return fromCameraSpace;
        }
        return fallbackOrigin == null ? class_243.field_1353 : fallbackOrigin;
    }

    private static Vector3f ghostAnchorRenderOffsetForArm(class_1306 arm) {
        if (GHOST_ANCHOR_RENDER_OFFSET == null) {
            return new Vector3f();
        }
        // The copy keeps the shared static offset from being changed by the mirroring below.
        Vector3f out = new Vector3f(GHOST_ANCHOR_RENDER_OFFSET);
        // Mirror the offset for the left arm.
        if (arm == class_1306.field_6182) {
            out.x = -out.x;
        }
        return out;
    }

    private static Vector3f ghostReleaseOffsetForRenderPos(class_1306 arm, Quaternionf camRot, boolean shaderPackInUse) {
        Vector3f raw = ghostAnchorRenderOffsetForArm(arm);
        if (raw == null) {
            return new Vector3f();
        }
        // A fresh vector is returned so callers may change it freely.
        Vector3f out = new Vector3f(raw);
        // Without a shader pack the offset is rotated into the camera orientation.
        if (!shaderPackInUse && camRot != null) {
            out.rotate(camRot);
        }
        return out;
    }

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
        // A non-finite translation is treated the same as a missing root.
        if (!Float.isFinite(t.x) || !Float.isFinite(t.y) || !Float.isFinite(t.z)) {
            return null;
        }
        return t;
    }

    /**
     * This is a direction, so no camera position is added, unlike cameraSpaceToWorld.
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
     * A null input gives a zero vector. A missing camera or rotation gives an unrotated copy, so
     * the caller's vector is never changed.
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

    private static void maybeLogGlowDefinition(class_310 client,
            class_1306 arm,
            Matrix4f itemRenderMatrix,
            List<String> definitionEffects) {
        if (client == null || client.field_1724 == null || arm == null) {
            return;
        }

        String heldItemId = resolveHeldItemId(client, arm);
        // A null effect list counts as zero and previews as "<null>".
        int count = definitionEffects == null ? 0 : definitionEffects.size();
        // The preview shows at most 8 effects. With 10 effects it lists the first 8 and adds
        // "...(total=10)".
        String preview = definitionEffects == null
                ? "<null>"
                : definitionEffects.subList(0, Math.min(count, 8)).toString()
                + (count > 8 ? "...(total=" + count + ")" : "");
        String signature = heldItemId + "|" + preview;

        long now = System.nanoTime();
        long last = LAST_GLOW_DEFINITION_LOG_NANOS.getOrDefault(arm, 0L);
        boolean changed = !signature.equals(LAST_GLOW_DEFINITION_SIGNATURES.get(arm));
        // Logging is throttled to once per second per arm. A change in the held item or the effect
        // preview bypasses the throttle.
        if (!changed && now - last < 1_000_000_000L) {
            return;
        }
        LAST_GLOW_DEFINITION_LOG_NANOS.put(arm, now);
        LAST_GLOW_DEFINITION_SIGNATURES.put(arm, signature);

        int effectsHash = definitionEffects == null ? 0 : definitionEffects.hashCode();
        String firstEffect = definitionEffects == null
                ? "<none>"
                : definitionEffects.stream()
                .filter(v -> v != null && !v.isBlank())
                .findFirst()
                .orElse("<none>");
    }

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
        // The hand is chosen by comparing the arm with the player's method_6068 value, so changing
        // that value swaps which stack is read.
        class_1268 hand = client.field_1724.method_6068() == arm ? class_1268.field_5808 : class_1268.field_5810;
        class_1799 stack = client.field_1724.method_5998(hand);
        // A null or empty stack is reported as "minecraft:air" instead of a registry lookup.
        return stack == null || stack.method_7960() ? "minecraft:air" : String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the system locale is.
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
     * JOML's mXY means column X, row Y, so each ';'-separated group is one column.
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

    private static boolean isShaderPackInUse() {
        return IrisShaderPackCompat.isShaderPackInUse();
    }

    /**
     * The first call only records the mode. After that, each flip between shader and non-shader
     * mode resets every arm, so particles placed under the old mode are dropped.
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

    private static void maybeLogParticleDebugState(class_1306 arm, boolean shaderPackInUse) {
        if (arm == null) {
            return;
        }
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        boolean hasParticles = particles != null && !particles.isEmpty();
        boolean mining = MiningActionTracker.isMiningActive();
        // Nothing is logged for an arm with no particles while no mining is active.
        if (!hasParticles && !mining) {
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEBUG_LOG_NANOS.getOrDefault(arm, 0L);
        // This is throttled to once every 0.5 seconds per arm.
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
                // The lock-in-model count is kept apart from the local/world split. Pending
                // releases are counted only among local-space particles, and null entries are
                // skipped entirely.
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

        PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
        String animType = entry == null ? "null" : String.valueOf(entry.type);
        String keepLooping = entry == null ? "null" : String.valueOf(entry.keep_looping);

    }

    /**
     * A null arm or an arm without a list counts as zero.
     */
    private static int countActiveParticles(class_1306 arm) {
        List<RenderParticle> particles = arm == null ? null : ACTIVE_RENDER_PARTICLES.get(arm);
        return particles == null ? 0 : particles.size();
    }

    /**
     * With a shader pack active the vanilla render type is used instead of the custom overlay.
     */
    private static class_1921 emissiveOverlayRenderType(class_2960 texture, boolean shaderPackInUse, boolean blur, boolean clamp) {
        // blur and clamp only affect the custom overlay path.
        if (shaderPackInUse) {
            return class_12249.method_76002(texture);
        }
        return particleEmissiveOverlay(texture, blur, clamp);
    }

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

}
