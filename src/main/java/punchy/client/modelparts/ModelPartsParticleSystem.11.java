package punchy.client.modelparts;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_12245;
import net.minecraft.class_12247;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_630;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.mixin.client.accessor.ModelPartAccessor;
import punchy.mixin.client.accessor.RenderTypeAccessor;

public final class ModelPartsParticleSystem {
    /**
     * One render type per texture, blur and clamp combination, created on first use and reused
     * afterwards.
     */
    private static final Map<ParticleEmissiveKey, class_1921> PARTICLE_EMISSIVE_OVERLAY_TYPES = new HashMap<>();

    private record ParticleEmissiveKey(class_2960 texture, boolean blur, boolean clamp) {
    }

    private static class_1921 particleEmissiveOverlay(class_2960 texture, boolean blur, boolean clamp) {
        ParticleEmissiveKey key = new ParticleEmissiveKey(texture, blur, clamp);
        class_1921 cached = PARTICLE_EMISSIVE_OVERLAY_TYPES.get(key);
        if (cached != null) {
            return cached;
        }
        // blur picks linear over nearest filtering. clamp decides which sampler-cache lookup is
        // used.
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
     * Maps emission 0..15 linearly to 0..1, so 3 gives 0.2 and 15 gives 1. Zero, negatives and
     * anything above 15 are flat.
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
     * Only emission above 15 adds glow, spread over the next 85 steps. 16 gives about 0.012 and
     * 100 gives 1. Anything higher is capped at 1.
     */
    private static float emissionToExtraGlow(int emission) {
        if (emission <= 15) {
            return 0.0f;
        }
        return Math.min(1.0f, (emission - 15) / 85.0f);
    }

    /**
     * Averages the lengths of the three basis columns. A scale of (1, 2, 3) gives 2. The floor of
     * 1e-4 keeps the result positive for degenerate matrices, and null counts as no scale.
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
        return Math.max(1.0e-4f, (sx + sy + sz) / 3.0f);
    }

    /**
     * Lookup order is exact name, then case-insensitive name, then a side-specific grip match,
     * then a side-specific item match. Within each step, the first key in the map's iteration
     * order wins. A request containing both words tries grip first.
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
            // Only class_1306.field_6183 selects "right"; any other value, including null, selects
            // "left". Side matching is a plain substring test on the lowered key.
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
     * Same lookup order as resolveRenderBoneName, but parts must not be null.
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

    private static Matrix4f computeBoneWorld(Map<String, class_630> parts, String boneName) {
        if (parts == null || boneName == null) {
            return null;
        }

        // Maps each part instance back to its registered name by identity. This lets a child
        // stored under a different key in its parent still be linked. If one part is registered
        // under two names, the later entry in iteration order wins.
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
            // If a part is a child of several registered parts, the last parent visited wins.
            // Parts that are not ModelPartAccessor contribute no children.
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

        // The cache lives for one call only, so the parent map and the matrices are rebuilt on
        // every call.
        Map<String, Matrix4f> cache = new HashMap<>();
        return computeBoneWorldRecursive(parts, parentByChild, boneName, cache);
    }

    /**
     * Walks up the parent chain from parentByChild, so the chain must end at a root. A bone listed
     * as its own parent, or whose parent is not in parts, is treated as a root and its world
     * matrix is just its local matrix.
     */
    private static Matrix4f computeBoneWorldRecursive(
        Map<String, class_630> parts,
        Map<String, String> parentByChild,
        String boneName,
        Map<String, Matrix4f> cache
    ) {
        Matrix4f cached = cache.get(boneName);
        if (cached != null) {
            // The cache holds private copies and callers get a fresh copy, so a caller may mutate
            // the returned matrix without corrupting ancestors still needed by other bones.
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
                // Parent world times local, so the local transform is expressed in the parent's
                // space.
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
     * Priority: no positive rate gives 0, then the full clip length when requested, then an
     * explicit emit_for. Otherwise the time left in the clip is used.
     */
    private static float resolveEmitDurationSeconds(ParticleScriptSpec spec, AnimationClip clip, float timelineTime) {
        if (spec == null || spec.ratePerSecond <= 0.0f) {
            return 0.0f;
        }
        if (spec.emitFullAnimation && clip != null && clip.getLength() > 1.0e-4f) {
            return clip.getLength();
        }
        if (spec.emitForSeconds > 0.0f) {
            return spec.emitForSeconds;
        }

        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 1.0e-4f) {
            return 0.0f;
        }
        // Example: length 2.0, time 1.5 gives 0.5 seconds left. A looping clip at time 2.0
        // restarts with a full 2.0. A non-looping clip at its end gives 0.
        float keyTime = class_3532.method_15363(timelineTime, 0.0f, length);
        float remaining = length - keyTime;
        if (remaining <= 1.0e-4f && clip.isLoop()) {
            remaining = length;
        }
        return Math.max(0.0f, remaining);
    }

    /**
     * Falls back to class_2398.field_11205 for a blank id, an id that fails to parse, an
     * unregistered id, or a registered type that is not itself a class_2394.
     */
    private static class_2394 resolveParticle(String typeId) {
        if (typeId == null || typeId.isBlank()) {
            return class_2398.field_11205;
        }
        class_2960 id = class_2960.method_12829(typeId.trim());
        if (id == null) {
            return class_2398.field_11205;
        }
        class_2396<?> type = (class_2396) class_7923.field_41180.method_17966(id).orElse(null);
        if ((Object) type instanceof class_2394 options) {
            return options;
        }
        return class_2398.field_11205;
    }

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
        // The body is split on every comma, so no single value can contain one. Multi-component
        // values must use another separator.
        String[] tokens = body.split(",");
        for (String token : tokens) {
            String kv = token.trim();
            if (kv.isEmpty()) {
                continue;
            }
            // Skips tokens with no '=', an empty key or an empty value. Unknown keys are ignored,
            // and a repeated key overwrites the earlier one.
            int eq = kv.indexOf('=');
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
                // count is held to 0..120. A value that fails to parse keeps the current count.
                case "count", "burst" -> spec.count = clampInt(parseInt(value, spec.count), 0, 120);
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
                // An explicit fullbright always wins over bright_at_dark in either key order.
                // Given first, it blocks the reset below. Given later, it overwrites it.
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
                // motion_space has no fallback to the previous value, unlike most other keys.
                case "motion_space", "orbit_space" -> spec.motionSpace = normalizeSpace(value, false);
                case "orbit_radius", "radius" -> spec.orbitRadius = class_3532.method_15363(parseFloat(value, spec.orbitRadius), 0.0f, 4.0f);
                case "orbit_speed", "angular_speed" -> spec.orbitSpeed = class_3532.method_15363(parseFloat(value, spec.orbitSpeed), -20.0f, 20.0f);
                case "orbit_axis", "axis" -> spec.orbitAxis = parseVec3(value, spec.orbitAxis);
                case "orbit_phase", "phase" -> spec.orbitPhaseDegrees = parseFloat(value, spec.orbitPhaseDegrees);
                case "orbit_center", "center_offset", "motion_center" -> spec.orbitCenterOffset = parseVec3(value, spec.orbitCenterOffset);
                case "block_face", "emit_face", "mining_face", "face" -> spec.blockFaceSelector = normalizeBlockFaceSelector(value, spec.blockFaceSelector);
                // Each of these keys replaces the whole set, so repeated block keys do not merge.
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
                // Negative timecodes are raised to 0. There is no upper bound, and orbit_phase
                // below is unbounded too.
                case "on_animation_timecode", "trigger_animation_timecode", "animation_timecode", "timecode" -> spec.triggerAnimationTimecode = Math.max(0.0f, parseFloat(value, spec.triggerAnimationTimecode));
                case "on_animation", "trigger_on_animation" -> applyOnAnimationToken(spec, value);
                case "trigger_biomes", "biome_names", "biomes", "trigger_biome", "biome" -> spec.triggerBiomeNames = parseNameSet(value);
                // Only "any" or "or", in any case, select any-mode. Every other value, including
                // "all", selects the other mode.
                case "trigger_mode", "trigger_logic", "triggers_mode", "triggers_logic" -> spec.triggerModeAny = "any".equalsIgnoreCase(value) || "or".equalsIgnoreCase(value);
                default -> {
                }
            }
        }

        // These three fields are always overwritten here, so no script key can set them. Visual
        // defaults run after all tokens, and the lock key is built last so it sees those defaults.
        spec.projectionMode = "raw";
        spec.renderMode = "custom";
        spec.debug = false;
        applyParticleVisualDefaults(spec);
        spec.lockStableKey = buildLockStableKey(spec);
        return spec;
    }

    /**
     * Only type, bone, target, texture, count and lockInModel feed the key, so changing tint or
     * timing keeps the same key. String.hashCode is fixed by the language, so the key is stable
     * across runs, but different specs can collide.
     */
    private static String buildLockStableKey(ParticleScriptSpec spec) {
        if (spec == null) {
            return "lock";
        }
        StringBuilder sb = new StringBuilder(128);
        // Null and blank fields both become empty text after trimming, so they produce the same
        // key.
        sb.append("type=").append(spec.typeId == null ? "" : spec.typeId.trim().toLowerCase(Locale.ROOT));
        sb.append("|bone=").append(spec.boneName == null ? "" : spec.boneName.trim().toLowerCase(Locale.ROOT));
        sb.append("|target=").append(spec.targetType == null ? "" : spec.targetType.trim().toLowerCase(Locale.ROOT));
        sb.append("|texture=").append(spec.textureId == null ? "" : spec.textureId.trim().toLowerCase(Locale.ROOT));
        sb.append("|count=").append(spec.count);
        sb.append("|lock=").append(spec.lockInModel);
        return Integer.toHexString(sb.toString().hashCode());
    }

}
