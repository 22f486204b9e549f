package punchy.client.modelparts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;

public final class ModelPartsParticleSystem {

    private static float applyEase(String ease, float t) {
        // t is clamped first, so every ease maps into 0..1 even for t outside that range.
        float p = class_3532.method_15363(t, 0.0f, 1.0f);
        if (ease == null || ease.isBlank() || "linear".equals(ease)) {
            return p;
        }
        return switch (ease) {
            case "ease_in_quad" -> p * p;
            case "ease_out_quad" -> 1.0f - (1.0f - p) * (1.0f - p);
            // Both branches give 0.5 at p = 0.5: 4 * 0.125 and 1 - 1^3 * 0.5. The curve is
            // therefore continuous at the midpoint.
            case "ease_in_out_cubic" -> p < 0.5f ? 4.0f * p * p * p : 1.0f - (float) Math.pow(-2.0f * p + 2.0f, 3) * 0.5f;
            // Unknown ease names behave as linear.
            default -> p;
        };
    }

    private static Vector3f effectiveParticleOffset(ParticleScriptSpec spec, class_1306 arm, String offsetSpace) {
        Vector3f base = spec != null && spec.offset != null ? new Vector3f(spec.offset) : new Vector3f();
        return base;
    }

    /**
     * parseInt rejects surrounding whitespace and null, so " 5" returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static float parseNormalizedAlpha(String value, float fallback) {
        float parsed = parseFloat(value, fallback);
        // Float.parseFloat accepts "NaN" and "Infinity", so a parsed value can be non-finite;
        // those fall back to the fallback, clamped to 0..1.
        if (!Float.isFinite(parsed)) {
            return class_3532.method_15363(fallback, 0.0f, 1.0f);
        }
        // Values above 1 are read on a 0–255 scale, so "128" gives about 0.502. Exactly "1" stays
        // fully opaque, but "1.5" becomes about 0.0059.
        if (parsed > 1.0f) {
            parsed /= 255.0f;
        }
        return class_3532.method_15363(parsed, 0.0f, 1.0f);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Catching Exception covers both NumberFormatException and the NullPointerException a null
     * string raises.
     */
    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Only true/1/yes and false/0/no are recognised, case-insensitively. Any other text keeps the
     * fallback.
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

    private static String parseProjectionMode(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // "rotation" and "rotate" are aliases for "rotated". Only "raw" and "rotated" are
        // accepted.
        if ("rotation".equals(normalized) || "rotate".equals(normalized)) {
            normalized = "rotated";
        }
        if ("raw".equals(normalized) || "rotated".equals(normalized)) {
            return normalized;
        }
        return fallback;
    }

    private static String parseRenderMode(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // "vanilla" is an alias for "world". The accepted modes are world, custom and hand.
        if ("vanilla".equals(normalized)) {
            normalized = "world";
        }
        if ("world".equals(normalized) || "custom".equals(normalized) || "hand".equals(normalized)) {
            return normalized;
        }
        return fallback;
    }

    private static String parseMotionMode(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // "drag" and "default" map to "linear", and "orbital" and "circle" map to "orbit".
        // Anything else keeps the fallback.
        if ("linear".equals(normalized) || "default".equals(normalized) || "drag".equals(normalized)) {
            return "linear";
        }
        if ("orbit".equals(normalized) || "orbital".equals(normalized) || "circle".equals(normalized)) {
            return "orbit";
        }
        return fallback;
    }

    private static Vector3f parseVec3(String text, Vector3f fallback) {
        if (text == null || text.isBlank()) {
            // A copy is returned so callers can mutate the result without touching the fallback.
            return new Vector3f(fallback);
        }
        // Exactly three colon-separated parts are required. Each failing component falls back on
        // its own, so "1:abc:3" gives (1, fallback.y, 3).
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

    private static Vector3f parseColorVec3(String text, Vector3f fallback) {
        // A null fallback means white.
        Vector3f base = fallback == null ? new Vector3f(1.0f, 1.0f, 1.0f) : new Vector3f(fallback);
        Vector3f parsed = parseVec3(text, base);
        // If any channel exceeds 1, all three are divided by 255, so "255:128:0" gives (1, 0.502,
        // 0). A mixed input such as "1:0.5:2" is scaled as a whole to about (0.0039, 0.0020,
        // 0.0078).
        if (parsed.x > 1.0f || parsed.y > 1.0f || parsed.z > 1.0f) {
            parsed.x /= 255.0f;
            parsed.y /= 255.0f;
            parsed.z /= 255.0f;
        }
        // The clamp runs after scaling, so negative channels end at 0 and nothing can exceed 1.
        parsed.x = class_3532.method_15363(parsed.x, 0.0f, 1.0f);
        parsed.y = class_3532.method_15363(parsed.y, 0.0f, 1.0f);
        parsed.z = class_3532.method_15363(parsed.z, 0.0f, 1.0f);
        return parsed;
    }

    private static void applyParticleVisualDefaults(ParticleScriptSpec spec) {
        if (spec == null) {
            return;
        }
        // The explicit flags must already reflect what the script set. Otherwise these defaults
        // would overwrite a value the script chose.
        if (spec.brightAtDark && !spec.fullBrightExplicit) {
            spec.fullBright = false;
        }
        if (isLeafLikeParticleType(spec.typeId)) {
            if (!spec.fullBrightExplicit) {
                spec.fullBright = false;
            }
            // Leaf-like types lose emission unless the strength was set explicitly.
            if (!spec.emissiveStrengthExplicit) {
                spec.emissiveStrength = 0;
            }
        }
    }

    private static boolean isLeafLikeParticleType(String typeId) {
        if (typeId == null || typeId.isBlank()) {
            return false;
        }
        String normalized = typeId.trim().toLowerCase(Locale.ROOT);
        // The "leaf" test already covers "leaves". Any id containing "leaf", such as
        // "minecraft:cherry_leaves", counts as leaf-like.
        return normalized.contains("leaves") || normalized.contains("leaf");
    }

    private static Set<String> parseNameSet(String text) {
        if (text == null || text.isBlank()) {
            return Set.of();
        }
        // Entries split on '|' or ';', then are trimmed and lowercased. Blanks are dropped and
        // duplicates collapse, so "Stone| stone;" yields {"stone"}.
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
        // An empty result is the shared immutable Set.of(); otherwise the returned set is a
        // mutable HashSet.
        return out.isEmpty() ? Set.of() : out;
    }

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
            // ':' is tried first. In "minecraft:facing=north" it splits to key "minecraft" and
            // value "facing=north". '=' is used only when ':' is absent or sits at the first or
            // last position.
            int sep = part.indexOf(':');
            if (sep <= 0 || sep >= part.length() - 1) {
                sep = part.indexOf('=');
            }
            // sep <= 0 rejects a missing separator or an empty key. sep >= length-1 rejects an
            // empty value.
            if (sep <= 0 || sep >= part.length() - 1) {
                continue;
            }
            String key = part.substring(0, sep).trim();
            String value = part.substring(sep + 1).trim();
            if (!key.isBlank() && !value.isBlank()) {
                // Keys and values keep their case, unlike parseNameSet. A later duplicate key
                // overwrites the earlier one.
                out.put(key, value);
            }
        }
        // Same rule as parseNameSet: an empty result is the immutable Map.of(), otherwise a
        // mutable HashMap.
        return out.isEmpty() ? Map.of() : out;
    }

    private static void applyFaceRegion(ParticleScriptSpec spec, String value) {
        if (spec == null || value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // These aliases use the exact impact point and reset the region to the whole face, 0..1 on
        // both axes.
        if ("hit".equals(normalized) || "impact".equals(normalized) || "exact".equals(normalized)) {
            spec.useImpactFacePoint = true;
            spec.faceMinU = 0.0f;
            spec.faceMinV = 0.0f;
            spec.faceMaxU = 1.0f;
            spec.faceMaxV = 1.0f;
            return;
        }

        String[] parts = value.trim().split(":");
        // Anything but four "minU:minV:maxU:maxV" values leaves the spec untouched, including
        // useImpactFacePoint.
        if (parts.length != 4) {
            return;
        }
        spec.useImpactFacePoint = false;
        // Each bound is clamped to 0..1. A bound that fails to parse keeps the spec's current
        // value.
        float minU = class_3532.method_15363(parseFloat(parts[0], spec.faceMinU), 0.0f, 1.0f);
        float minV = class_3532.method_15363(parseFloat(parts[1], spec.faceMinV), 0.0f, 1.0f);
        float maxU = class_3532.method_15363(parseFloat(parts[2], spec.faceMaxU), 0.0f, 1.0f);
        float maxV = class_3532.method_15363(parseFloat(parts[3], spec.faceMaxV), 0.0f, 1.0f);
        // Swapped bounds are reordered, so "0.8:0:0.2:1" becomes U 0.2..0.8 and V 0..1.
        spec.faceMinU = Math.min(minU, maxU);
        spec.faceMinV = Math.min(minV, maxV);
        spec.faceMaxU = Math.max(minU, maxU);
        spec.faceMaxV = Math.max(minV, maxV);
    }

    private static String normalizeBlockFaceSelector(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            // Aliases collapse onto "hit", "random" and "opposite". The six direction names pass
            // through unchanged, and unknown text keeps the fallback.
            case "hit", "impact", "clicked" -> "hit";
            case "random", "rand" -> "random";
            case "opposite", "back", "reverse" -> "opposite";
            case "up", "down", "north", "south", "west", "east" -> normalized;
            default -> fallback;
        };
    }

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
        // With the default timecode of -1, an unparseable time such as "swing@abc" falls back to
        // -1 and is raised to 0. hasAnimationTrigger then treats it as valid.
        spec.triggerAnimationTimecode = Math.max(0.0f, parseFloat(token.substring(at + 1).trim(), spec.triggerAnimationTimecode));
    }

    private static String normalizeTargetType(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Aliases collapse onto four target types. Unknown text keeps the fallback, which
        // applyTargetToken passes as the current target.
        return switch (normalized) {
            case "bone", "model_part", "modelpart" -> "bone";
            case "item_center", "center_item", "center", "item" -> "item_center";
            case "block_face", "blockface", "face", "mining_face", "hit_face" -> "block_face";
            case "world_block_face", "worldblockface", "world_face", "world_hit_face", "target_block_face" -> "world_block_face";
            default -> fallback;
        };
    }

    /**
     * Defaults for one scripted particle effect. The *Explicit flags record whether the script set
     * fullBright, lightPercent or emissiveStrength itself, so later defaults leave those values
     * alone.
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
         * -1 is the same value RenderParticle substitutes for a non-finite lightPercent.
         */
        private float lightPercent = -1.0f;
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
        private boolean ignoreModelRotationForEmissionPoint = true;
        private boolean syntheticWorldLocal = true;
        private boolean worldPreviewBehindLocal = true;
        private float worldPreviewBehindLocalBias = 0.0015f;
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
         * -1 means no timecode was given; see hasAnimationTrigger.
         */
        private float triggerAnimationTimecode = -1.0f;
        private Set<String> triggerBiomeNames = Set.of();
        private boolean triggerModeAny = false;
        private String projectionMode = "raw";
        private boolean debug = false;
        private String renderMode = "custom";
        private String lockStableKey = "lock";

        /**
         * A name alone is not enough. The timecode must also have been set to 0 or more, because
         * -1 is the unset default.
         */
        private boolean hasAnimationTrigger() {
            return triggerAnimationName != null
                    && !triggerAnimationName.isBlank()
                    && triggerAnimationTimecode >= 0.0f;
        }
    }

    private record PendingParticleEvent(
            ParticleScriptSpec spec,
            float timelineTime,
            float scale
    ) {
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
         * No movement or action triggers are active, and every event id is 0.
         */
        private static final TriggerContext EMPTY = new TriggerContext(
                false, false, false, false, false, false, 0.0f, false, false, false, 0L, 0L, 0L, 0L, 0L
        );
    }

    private record FaceFrame(class_243 corner, class_243 axisU, class_243 axisV, class_243 normal) {
    }

    private record FaceUv(double u, double v) {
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

    private static final class PlaybackState {
        private AnimationClip lastClip;
        private float lastTime;
        /**
         * Long.MIN_VALUE marks that no tick has been processed yet.
         */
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
            // Zero or negative durations still last one tick.
            this.totalTicks = Math.max(1, totalTicks);
            this.ageSeconds = 0.0f;
            this.accumulator = 0.0;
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
            this.accumulator = 0.0;
            // Long.MIN_VALUE marks that no tick has been seen yet.
            this.lastTick = Long.MIN_VALUE;
            // Event ids start at 0, the same as TriggerRuntimeState before any event has been
            // counted.
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            // Long.MIN_VALUE differs from the default serial of 0 held by a fresh
            // AnimationTriggerWindow.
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

    private static final class RenderParticle {
        private boolean additive;
        private String glowItem;
        private class_243 position;
        private class_243 velocity;
        private class_243 configuredLocalVelocity;
        private class_243 configuredWorldVelocity;
        private final int totalTicks;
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
        private class_2960 selectedSprite;
        private final float red;
        private final float green;
        private final float blue;
        private final boolean debug;
        private final boolean lockInModel;
        private final String lockKey;
        private boolean localSpace;
        private boolean pendingWorldRelease;
        private long spawnNanos;
        private long worldReleaseDelayNanos;
        private boolean renderInWorldPass;
        private boolean worldPreviewBehindLocal;
        private float worldPreviewBehindLocalBias;
        private boolean ignoreItemRotationForLayer;
        private boolean syntheticWorldLocal;
        private boolean pendingReleaseSnapshotReady;
        private class_243 pendingReleaseWorldPos;
        private class_243 pendingReleaseWorldVel;
        private class_243 pendingReleaseWorldCenter;
        private class_243 pendingReleaseWorldAxis;
        private class_243 worldLightSamplePos;
        private float brightAtDarkVisibilityFactor;
        private float brightAtDarkGlowFactor;
        private final String motionMode;
        private class_243 orbitCenter;
        private class_243 orbitAxis;
        private final float orbitRadius;
        private float orbitAngle;
        private final float orbitAngularVelocity;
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
            // Lifetimes below one tick are raised to one.
            this.totalTicks = Math.max(1, totalTicks);
            this.ageTicks = 0.0f;
            // A blank ease is stored as "linear", matching how applyEase treats it.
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
            // A non-finite lightPercent is stored as -1, the spec default.
            this.lightPercent = Float.isFinite(lightPercent) ? lightPercent : -1.0f;
            // emissiveStrength is kept within 0..100.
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
            this.worldPreviewBehindLocalBias = 0.0015f;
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
            // The motion mode goes through the same aliases as scripts, and unknown text becomes
            // "linear".
            this.motionMode = parseMotionMode(motionMode, "linear");
            // With no center given, the orbit centers on the spawn position object itself.
            this.orbitCenter = orbitCenter == null ? position : orbitCenter;
            this.orbitAxis = normalizeAxis(orbitAxis);
            // A negative radius becomes 0, which orbit() treats as non-orbiting.
            this.orbitRadius = Math.max(0.0f, orbitRadius);
            this.orbitAngle = orbitAngle;
            this.orbitAngularVelocity = orbitAngularVelocity;
        }

        private boolean orbit() {
            // Radii of 0.0001 or less count as linear motion, even in orbit mode.
            return "orbit".equals(this.motionMode) && this.orbitRadius > 0.0001f;
        }

        private void enableDelayedWorldRelease(long delayNanos) {
            // Only local-space particles can be released into the world. For others this call does
            // nothing.
            if (!this.localSpace) {
                return;
            }
            this.pendingWorldRelease = true;
            // The delay is measured from this call rather than from spawn. Any earlier release
            // snapshot is discarded so a fresh one is taken.
            this.spawnNanos = System.nanoTime();
            this.worldReleaseDelayNanos = Math.max(0L, delayNanos);
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
        }

        private void enableWorldPreviewBehindLocal(float bias) {
            this.worldPreviewBehindLocal = true;
            // The bias is limited to 0..0.05.
            this.worldPreviewBehindLocalBias = class_3532.method_15363(bias, 0.0f, 0.05f);
        }

        private void enableIgnoreItemRotationForLayer() {
            this.ignoreItemRotationForLayer = true;
        }

        private void enableSyntheticWorldLocal() {
            this.syntheticWorldLocal = true;
        }
    }

    /**
     * Particles with the same texture, blur and clamp values produce equal keys.
     */
    private record ParticleEmissiveKey(class_2960 texture, boolean blur, boolean clamp) {
    }

}
