package punchy.client.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Holds no state of its own: every member is static and the private constructor blocks instances,
 * so any playback change made here goes through PunchyAnimationManager.POSE_HANDLER.
 */
public final class CustomAnimationResolver {
    /**
     * Clip effect names checked by shouldBlendFromCurrentOrigin; a clip carrying either one is
     * played through the rebased path in playConfiguredClip, even when its entry does not set
     * blend_from_current_origin.
     */
    private static final String EFFECT_BLEND_FROM_CURRENT_ORIGIN = "blend_from_current_origin";
    private static final String EFFECT_REBASE_BLEND_IN = "rebase_blend_in";

    /** Rebase return speed used when an action blends out while walk-on-water is active. */
    static final float WALK_ON_WATER_ACTION_REBASE_SPEED = 0.95f;

    /**
     * Result of a clip lookup. clip is null when nothing resolved; resolvedName then holds the
     * explicit name that was tried, if any. usedTypeFallback is true only when the clip came from
     * resolveTypeFallbackClipWithSource rather than from a configured name.
     */
    record ClipLookup(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry, String resolvedName, boolean usedTypeFallback) {}

    private CustomAnimationResolver() {
    }

    /**
     * Returns null before any lookup when the client, field_1724 or hand is null, when the held
     * stack is empty, or when the hand is blacklisted. Otherwise it returns whatever
     * resolveNamedOrTypeFallback finds, which can be a type fallback clip even when no idle entry
     * exists.
     */
    public static AnimationClip resolveIdleClip(class_310 client, class_1268 hand) {
        if (client == null || client.field_1724 == null || hand == null) return null;
        class_1799 stack = client.field_1724.method_5998(hand);
        if (stack == null || stack.method_7960() || PunchyConfig.isHandBlacklisted(client.field_1724, hand)) return null;
        // Prefer entries without defaults; otherwise fall back to entries including defaults.
        PunchyTuningConfig.CustomAnimationEntry entry = findEntry(stack, "idle", false);
        if (entry == null) {
            entry = findEntry(stack, "idle");
        }
        // entry may be null here; the lookup still tries the type fallback for "idle".
        ClipLookup lookup = resolveNamedOrTypeFallback(stack, "idle", entry, client, hand);
        return lookup.clip();
    }

    /**
     * Tries four sources in order and returns the first clip found: configured spatialguicompat
     * entries, the generic lookup on the empty stack, a clip named "new_punch_attack", and finally
     * the handed "attack" clip. Every step uses the empty stack and class_1268.field_5808, so the
     * held item never affects the result.
     */
    public static AnimationClip resolveSpatialGuiCompatClip(class_310 client) {
        if (client == null || client.field_1724 == null) return null;

        PunchyTuningConfig.EmptyHandEntry config = PunchyTuningConfig.getSpatialGuiCompatTuning();
        if (config != null && config.customAnimation != null) {
            for (PunchyTuningConfig.CustomAnimationEntry entry : config.customAnimation) {
                if (entry == null) continue;
                String normalizedType = normalizeType(entry.type);
                // normalizeType strips underscores, hyphens and spaces, so "spatial_gui_compat"
                // and "Spatial-GUI-Compat" both pass this filter.
                if (!"spatialguicompat".equals(normalizedType)) continue;
                String name = resolveSingleName(entry);
                // The mix option is chosen per entry, so two entries can resolve the same name
                // from different options.
                String optionId = PunchyTuningConfig.getMixPreferredOptionForEntry(class_1799.field_8037, entry);
                AnimationClip clip = PunchyAnimationManager.resolveNamedClip(name, client, class_1268.field_5808, optionId);
                // Entries are tried in config order; the first whose clip resolves wins and later
                // entries are not consulted.
                if (clip != null) return clip;
            }
        }

        // This type normalizes to the same key as the filter above, but goes through findEntry on
        // the empty stack's tuning and then the type fallback, so it can still succeed when the
        // loop above found nothing.
        ClipLookup lookup = resolveNamedOrTypeFallback(class_1799.field_8037, "spatial_gui_compat", client, class_1268.field_5808);
        if (lookup.clip() != null) return lookup.clip();

        AnimationClip legacy = PunchyAnimationManager.resolveNamedClip("new_punch_attack", client, class_1268.field_5808);
        if (legacy != null) return legacy;

        return PunchyAnimationManager.resolveHandedClip("attack", client, class_1268.field_5808);
    }

    /**
     * Includes default entries; because findEntries sorts by specificity, the result is the most
     * specific match, or null when nothing matches.
     */
    static PunchyTuningConfig.CustomAnimationEntry findEntry(class_1799 stack, String targetType) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = findEntries(stack, targetType, true);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Same as above but lets the caller exclude defaults; resolveIdleClip uses false first and
     * retries with true only when that finds nothing.
     */
    static PunchyTuningConfig.CustomAnimationEntry findEntry(class_1799 stack, String targetType, boolean includeDefaults) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = findEntries(stack, targetType, includeDefaults);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /** Find interaction entry whose items+block match. */
    static PunchyTuningConfig.CustomAnimationEntry findInteractionEntry(class_1799 stack, class_2680 blockState) {
        // Unlike findEntries, entry.items is not checked against the held stack here;
        // matchesInteractionBlocks reads it as a list of block ids instead. There is no
        // specificity sort, so the first matching entry in config order wins.
        if (stack == null) return null;
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) return null;
        String normalizedTarget = normalizeType("interaction");
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) continue;
            if (!normalizedTarget.equals(normalizeType(entry.type))) continue;
            if (!matchesWorldTriggers(entry)) continue;
            if (matchesInteractionBlocks(entry.items, blockState, entry.blockState)) {
                return entry;
            }
        }
        return null;
    }

    /** Chest-close interaction entry: a chest block and an entry requiring open=false. */
    static PunchyTuningConfig.CustomAnimationEntry findInteractionCloseEntry(class_1799 stack, class_2680 blockState) {
        // The chest check comes first so non-chest blocks return before any entry is scanned.
        if (stack == null || blockState == null || !isChestBlock(blockState)) return null;
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) return null;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            // isInteractionEntry compares the trimmed type ignoring case, without the underscore
            // and hyphen stripping normalizeType applies; the entry must also demand
            // "open":"false".
            if (!isInteractionEntry(entry) || !hasClosedChestState(entry.blockState) || !matchesWorldTriggers(entry)) continue;
            // closingChest=true makes matchesBlockState accept the "open" requirement without
            // reading the block's own property, so the entry still matches while the chest state
            // reports it open.
            if (matchesInteractionBlocks(entry.items, blockState, entry.blockState, true)) return entry;
        }
        return null;
    }

    /**
     * Convenience overload that always includes default entries.
     */
    static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(class_1799 stack, String targetType) {
        return findEntries(stack, targetType, true);
    }

    /**
     * An empty result is an immutable List.of(); a non-empty one is a fresh ArrayList. Entries are
     * kept only when the normalized type matches, any item list matches the stack, and all world
     * triggers hold; matches are then ordered most specific first.
     */
    static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(class_1799 stack, String targetType, boolean includeDefaults) {
        if (stack == null || targetType == null || targetType.isBlank()) return List.of();
        List<PunchyTuningConfig.CustomAnimationEntry> entries = includeDefaults
                ? ToolTuning.getCustomAnimation(stack)
                : ToolTuning.getCustomAnimationWithoutDefaults(stack);
        if (entries == null || entries.isEmpty()) return List.of();
        String normalizedTarget = normalizeType(targetType);
        List<PunchyTuningConfig.CustomAnimationEntry> matches = new ArrayList<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) continue;
            if (!normalizedTarget.equals(normalizeType(entry.type))) continue;
            // A null or empty items list means the entry applies to any item; a non-empty list
            // must match by id or tag.
            if (entry.items != null && !entry.items.isEmpty() && !matchesItemList(stack, entry.items)) continue;
            if (!matchesWorldTriggers(entry)) continue;
            matches.add(entry);
        }
        if (matches.size() > 1) {
            // Comparing b before a gives descending order; List.sort is stable, so equal scores
            // keep config order. Example: an entry with items and in_water scores 101 and sorts
            // ahead of one with only biome_detection, which scores 1.
            matches.sort((a, b) -> Integer.compare(entrySpecificityScore(b), entrySpecificityScore(a)));
        }
        return matches;
    }

    /**
     * Returns the first matching entry in config order; BetterCombat entries are filtered by type
     * only, with no item, trigger or specificity handling.
     */
    static PunchyTuningConfig.BetterCombatEntry findBetterCombatEntry(class_1799 stack, String targetType) {
        List<PunchyTuningConfig.BetterCombatEntry> entries = findBetterCombatEntries(stack, targetType);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Returns an immutable empty list on blank input or no config, otherwise a new list of type
     * matches in config order.
     */
    static List<PunchyTuningConfig.BetterCombatEntry> findBetterCombatEntries(class_1799 stack, String targetType) {
        if (stack == null || targetType == null || targetType.isBlank()) return List.of();
        List<PunchyTuningConfig.BetterCombatEntry> entries = ToolTuning.getBetterCombat(stack);
        if (entries == null || entries.isEmpty()) return List.of();
        String normalizedTarget = normalizeType(targetType);
        List<PunchyTuningConfig.BetterCombatEntry> matches = new ArrayList<>();
        for (PunchyTuningConfig.BetterCombatEntry entry : entries) {
            if (entry == null || entry.type == null) continue;
            if (!normalizedTarget.equals(normalizeType(entry.type))) continue;
            matches.add(entry);
        }
        return matches;
    }

    /**
     * Collects attack_1 to attack_6 in order, trimmed, skipping null or blank slots; the list
     * never holds more than six names and is empty for a null entry.
     */
    static List<String> resolveBetterCombatComboNames(PunchyTuningConfig.BetterCombatEntry entry) {
        List<String> names = new ArrayList<>(6);
        if (entry == null) return names;
        addIfPresent(names, entry.attack_1);
        addIfPresent(names, entry.attack_2);
        addIfPresent(names, entry.attack_3);
        addIfPresent(names, entry.attack_4);
        addIfPresent(names, entry.attack_5);
        addIfPresent(names, entry.attack_6);
        return names;
    }

    /**
     * A matching variation replaces the whole combo with its single name. Otherwise var_1 to var_3
     * are used in order, and name only when all three are blank. Example: var_1 "a", var_2 null,
     * var_3 " c " gives ["a", "c"].
     */
    static List<String> resolveComboNames(PunchyTuningConfig.CustomAnimationEntry entry) {
        List<String> names = new ArrayList<>(3);
        if (entry == null) return names;
        // selectVariation returns null when this client's field_1724 or field_1687 is null, so
        // variations only apply while both are present.
        PunchyTuningConfig.AnimationVariation variation = selectVariation(entry, class_310.method_1551());
        if (variation != null) {
            // Safe to trim: selectVariation skips variations whose name is null or blank.
            names.add(variation.name.trim());
            return names;
        }
        addIfPresent(names, entry.var_1);
        addIfPresent(names, entry.var_2);
        addIfPresent(names, entry.var_3);
        if (names.isEmpty()) {
            addIfPresent(names, entry.name);
        }
        return names;
    }

    /**
     * A matching variation's name wins over every field of the entry, including animation.
     */
    public static String resolveSingleName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) return null;
        PunchyTuningConfig.AnimationVariation variation = selectVariation(entry, class_310.method_1551());
        if (variation != null) {
            return variation.name.trim();
        }
        return resolveBaseName(entry);
    }

    /**
     * Priority is animation, then name, then var_1; var_2 and var_3 are never used as a single
     * name. Returns null when all three are blank.
     */
    private static String resolveBaseName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) return null;
        if (entry.animation != null && !entry.animation.isBlank()) return entry.animation.trim();
        if (entry.name != null && !entry.name.isBlank()) return entry.name.trim();
        if (entry.var_1 != null && !entry.var_1.isBlank()) return entry.var_1.trim();
        return null;
    }

    /**
     * Picks the matching variation with the highest priority, treating a null priority as 0. The
     * strict comparison keeps the earliest listed variation on ties; example: priorities null, 2,
     * 2 select the second one.
     */
    static PunchyTuningConfig.AnimationVariation selectVariation(PunchyTuningConfig.CustomAnimationEntry entry, class_310 client) {
        if (entry == null || entry.variations == null || client == null || client.field_1724 == null || client.field_1687 == null) return null;
        PunchyTuningConfig.AnimationVariation best = null;
        int bestPriority = Integer.MIN_VALUE;
        for (PunchyTuningConfig.AnimationVariation variation : entry.variations) {
            if (variation == null || variation.name == null || variation.name.isBlank()) continue;
            if (!matchesVariation(variation, client)) continue;
            int priority = variation.priority == null ? 0 : variation.priority;
            // best == null lets a first match with priority Integer.MIN_VALUE still be chosen.
            if (best == null || priority > bestPriority) {
                best = variation;
                bestPriority = priority;
            }
        }
        return best;
    }

    private static boolean matchesVariation(PunchyTuningConfig.AnimationVariation variation, class_310 client) {
        class_746 player = client.field_1724;
        class_1937 world = client.field_1687;
        // Every set condition must hold; null fields are ignored. state and each entry of states
        // must match, while no entry of not_states may match.
        if (variation.state != null && !matchesVariationState(variation.state, client)) return false;
        if (variation.states != null) {
            for (String state : variation.states) {
                if (!matchesVariationState(state, client)) return false;
            }
        }
        if (variation.not_states != null) {
            for (String state : variation.not_states) {
                if (matchesVariationState(state, client)) return false;
            }
        }
        if (variation.direction != null && !matchesDirection(variation.direction, client)) return false;
        // Both health bounds are strict: health_below 10 fails at exactly 10.
        if (variation.health_below != null && !(player.method_6032() < variation.health_below)) return false;
        if (variation.health_above != null && !(player.method_6032() > variation.health_above)) return false;
        // Dividing by at least 1 avoids a zero or fractional divisor. Example: 6 of 20 gives 0.3,
        // which fails health_percent_below 0.3 because the comparison is strict.
        if (variation.health_percent_below != null && !((player.method_6032() / Math.max(1.0f, player.method_6063())) < variation.health_percent_below)) return false;
        // Food thresholds go through intValue() and are strict on both sides: food_below 6 needs
        // method_7586() of 5 or less.
        if (variation.food_below != null && player.method_7344().method_7586() >= variation.food_below.intValue()) return false;
        if (variation.food_above != null && player.method_7344().method_7586() <= variation.food_above.intValue()) return false;
        // The fall distance bound is inclusive: equal to min_fall_distance passes.
        if (variation.min_fall_distance != null && player.field_6017 < variation.min_fall_distance.floatValue()) return false;
        // in_water uses the wider contact probe, while inside_water uses method_5777 alone, so a
        // player standing in shallow water can satisfy in_water but not inside_water.
        if (variation.in_water != null && variation.in_water != isInWaterContact(world, player)) return false;
        if (variation.inside_water != null && variation.inside_water != player.method_5777(class_3486.field_15517)) return false;
        if (variation.weather_detection != null && !matchesWeather(variation.weather_detection, world)) return false;
        if (variation.time_detection != null && !matchesTime(variation.time_detection, world)) return false;
        if (variation.block_detection != null && !matchesBlock(variation.block_detection, world, player.method_24515())) return false;
        if (variation.biome_detection != null && !matchesBiome(variation.biome_detection, world, player.method_24515())) return false;
        return true;
    }

    /**
     * Names are trimmed, lowercased and have hyphens turned into underscores, so "On-Ground"
     * matches on_ground. An unknown name returns false, so it fails under state or states and
     * never excludes under not_states.
     */
    private static boolean matchesVariationState(String state, class_310 client) {
        if (state == null || client.field_1724 == null || client.field_1687 == null) return false;
        class_746 player = client.field_1724;
        class_243 vel = player.method_18798();
        // Only the x and z components count; their squared length must exceed 0.0004, a horizontal
        // speed above 0.02. Vertical motion never makes the player moving.
        boolean moving = vel.field_1352 * vel.field_1352 + vel.field_1350 * vel.field_1350 > 0.0004;

        return switch (state.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            // idle also requires being grounded, so a stationary player in the air is neither idle
            // nor walking.
            case "idle", "stationary" -> !moving && player.method_24828();
            case "walking", "moving" -> moving && !player.method_5624() && player.method_24828();
            case "sprinting" -> moving && player.method_5624() && player.method_24828();
            case "crouching", "sneaking" -> player.method_18276();
            // Off the ground with vertical velocity between -0.08 and 0.08 matches neither jumping
            // nor falling, leaving a dead band near the top of an arc.
            case "jumping", "rising" -> !player.method_24828() && vel.field_1351 > 0.08;
            case "falling" -> !player.method_24828() && vel.field_1351 < -0.08;
            case "on_ground", "grounded" -> player.method_24828();
            case "in_air", "airborne" -> !player.method_24828();
            case "swimming" -> player.method_5681();
            case "underwater" -> player.method_5777(class_3486.field_15517);
            case "climbing" -> player.method_6101();
            case "riding" -> player.method_5765();
            case "flying" -> player.method_31549().field_7479;
            case "gliding" -> player.method_6128();
            case "burning" -> player.method_5809();
            // Inclusive threshold: a value of exactly 6 counts as hungry.
            case "hungry" -> player.method_7344().method_7586() <= 6;
            // Same guarded ratio as health_percent_below but inclusive: 6 of 20 is low health
            // here.
            case "low_life", "low_health" -> (player.method_6032() / Math.max(1.0f, player.method_6063())) <= 0.3f;
            // Both block cases read the state at an offset of the player's block position and test
            // it with method_51366.
            case "block_above", "under_block" -> client.field_1687.method_8320(player.method_24515().method_10086(2)).method_51366();
            case "block_below", "on_block" -> client.field_1687.method_8320(player.method_24515().method_10074()).method_51366();
            case "raining" -> client.field_1687.method_8419();
            case "thundering" -> client.field_1687.method_8546();
            // The time is reduced modulo 24000, so the first 12000 of each cycle count as day and
            // the rest as night; the two cases never both match.
            case "day" -> client.field_1687.method_8532() % 24000L < 12000L;
            case "night" -> client.field_1687.method_8532() % 24000L >= 12000L;
            default -> false;
        };
    }

    /**
     * Velocity is rotated into the player's yaw frame. At yaw 0, a velocity of (0, 0, 0.1) gives
     * forward 0.1 and strafe 0; strafe is positive toward the player's left. The same 0.0004 speed
     * floor as the moving state applies, and a dominant axis below 0.02 matches nothing.
     */
    private static boolean matchesDirection(String direction, class_310 client) {
        // Labels are trimmed and lowercased but hyphens are not converted, unlike state names.
        if (direction == null || client.field_1724 == null) return false;
        class_243 vel = client.field_1724.method_18798();
        double yaw = Math.toRadians(client.field_1724.method_36454());
        double forward = vel.field_1350 * Math.cos(yaw) - vel.field_1352 * Math.sin(yaw);
        double strafe = vel.field_1352 * Math.cos(yaw) + vel.field_1350 * Math.sin(yaw);
        if (forward * forward + strafe * strafe <= 0.0004) return false;
        return switch (direction.trim().toLowerCase(Locale.ROOT)) {
            // Forward and backward use >= while left and right use >, so equal magnitudes resolve
            // to forward or backward. Example: forward 0.05, strafe 0.05 matches forward, not
            // left.
            case "forward" -> forward > 0.02 && Math.abs(forward) >= Math.abs(strafe);
            case "backward", "back" -> forward < -0.02 && Math.abs(forward) >= Math.abs(strafe);
            case "left" -> strafe > 0.02 && Math.abs(strafe) > Math.abs(forward);
            case "right" -> strafe < -0.02 && Math.abs(strafe) > Math.abs(forward);
            default -> false;
        };
    }

    // Entry-scoped interaction selectors.
    static String resolveInteractionName(PunchyTuningConfig.CustomAnimationEntry entry) {
        // animation is checked before resolveSingleName, so here an explicit animation beats a
        // matching variation; in resolveSingleName the variation wins instead.
        if (entry == null) return null;
        if (entry.animation != null && !entry.animation.isBlank()) return entry.animation.trim();
        return resolveSingleName(entry);
    }

    /**
     * The phase fields start, looping and end each take precedence, then resolveSingleName, which
     * can return a variation name.
     */
    static String resolveStartName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) return null;
        if (entry.start != null && !entry.start.isBlank()) return entry.start.trim();
        return resolveSingleName(entry);
    }

    static String resolveLoopingName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) return null;
        // looping is preferred over keep_looping when both are set.
        if (entry.looping != null && !entry.looping.isBlank()) return entry.looping.trim();
        if (entry.keep_looping != null && !entry.keep_looping.isBlank()) return entry.keep_looping.trim();
        return resolveSingleName(entry);
    }

    static String resolveEndName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) return null;
        if (entry.end != null && !entry.end.isBlank()) return entry.end.trim();
        return resolveSingleName(entry);
    }

    /**
     * Exact type comparison ignoring case and surrounding spaces only; "inter_action" would not
     * count here even though normalizeType would accept it elsewhere.
     */
    static boolean isInteractionEntry(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && entry.type != null && "interaction".equalsIgnoreCase(entry.type.trim());
    }

    /**
     * No fallback: null means the entry has no critical hit clip configured.
     */
    static String resolveCriticalName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) return null;
        if (entry.critical_hit != null && !entry.critical_hit.isBlank()) return entry.critical_hit.trim();
        return null;
    }

    /**
     * Loop speed parameters live on the shared POSE_HANDLER and persist until the next call; a
     * null entry resets them, otherwise the entry's raw values are passed through even when null.
     */
    static void applyLoopSpeed(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            PunchyAnimationManager.POSE_HANDLER.resetLoopSpeedParams();
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
    }

    static boolean shouldStopImmediately(PunchyTuningConfig.CustomAnimationEntry entry) {
        // Boolean.TRUE.equals treats a null flag as false, so unset options never enable a skip;
        // the same holds for the three checks below.
        return entry != null && Boolean.TRUE.equals(entry.stop_immediate);
    }

    static boolean shouldSkipBlendIn(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
    }

    static boolean shouldSkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_out);
    }

    static boolean shouldSkipHandEquip(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_hand_equip);
    }

    static boolean shouldSkipBlendInOnIdlePose() {
        // True only when the pose handler is neither playing nor blending out, so there is no pose
        // to blend from.
        return !PunchyAnimationManager.POSE_HANDLER.isPlaying() && !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive();
    }

    static boolean shouldBlendFromCurrentOrigin(PunchyTuningConfig.CustomAnimationEntry entry, AnimationClip clip) {
        // The entry flag alone is enough; otherwise the clip must be non-null and carry one of the
        // two effects or meet the walk-on-water rule.
        if (entry != null && Boolean.TRUE.equals(entry.blend_from_current_origin)) return true;
        return clip != null
                && (clip.hasEffectAny(EFFECT_BLEND_FROM_CURRENT_ORIGIN)
                || clip.hasEffectAny(EFFECT_REBASE_BLEND_IN)
                || shouldAutoBlendFromWalkOnWater());
    }

    static boolean shouldAutoBlendFromWalkOnWater() {
        // Returns false while the walk-on-water render locomotion is active; otherwise needs
        // walk_on_water_v2 active and a current clip that is playing or blending out.
        if (PunchyClient.getWalkOnWaterStateMachine().isRenderLocomotionActive()) return false;
        return ItemAnimationManager.isTypeActive("walk_on_water_v2")
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null
                && (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
    }

    /**
     * How playConfiguredClip treats an incoming clip. ACTION_HANDOFF always takes the live blend
     * path; USE_RETRIGGER takes it only when no different clip is playing or blending out; NORMAL
     * always uses the advancing blend-in.
     */
    enum ClipTransition {
        NORMAL,
        USE_RETRIGGER,
        ACTION_HANDOFF
    }

    static void playConfiguredClip(
            AnimationClip clip,
            PunchyTuningConfig.CustomAnimationEntry entry,
            float playbackSpeedMultiplier,
            boolean skipBlendIn,
            boolean holdOnLastFrame) {
        // Plays with ClipTransition.NORMAL, so the live blend path is never taken.
        playConfiguredClip(clip, entry, playbackSpeedMultiplier, skipBlendIn, holdOnLastFrame, ClipTransition.NORMAL);
    }

    static void playConfiguredClip(
            AnimationClip clip,
            PunchyTuningConfig.CustomAnimationEntry entry,
            float playbackSpeedMultiplier,
            boolean skipBlendIn,
            boolean holdOnLastFrame,
            ClipTransition transition) {
        // A null clip is ignored and leaves POSE_HANDLER untouched.
        if (clip == null) return;
        // The rebased path returns early, so skipBlendIn, the transition, the offhand entrance and
        // the smooth blend-out on finish are not applied to it.
        if (shouldBlendFromCurrentOrigin(entry, clip)) {
            // Starts at the first non-neutral keyframe time so the rebase does not replay the
            // clip's neutral lead-in.
            float startTime = resolveBlendFromCurrentOriginStartTime(clip);
            if (shouldAutoBlendFromWalkOnWater()) {
                // One-shot slower return for the rebase out of the walk-on-water pose.
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(WALK_ON_WATER_ACTION_REBASE_SPEED);
            }
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(clip, playbackSpeedMultiplier, holdOnLastFrame, startTime);
            PunchyAnimationManager.includePlaybackLeadInSounds(clip);
            // Passes null when there is no entry.
            PunchyAnimationManager.POSE_HANDLER.setCurrentCustomFlags(entry == null ? null : entry.customFlags);
            return;
        }
        PoseHandler ph = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip outgoingClip = ph.getCurrentClip();
        // True when a different clip is playing or blending out. Example: USE_RETRIGGER with the
        // same clip gives false, so the transition is live; with another clip still playing it
        // gives true and falls back to the advancing blend-in.
        boolean difAnimation = outgoingClip != null && outgoingClip != clip && (ph.isPlaying() || ph.isBlendOutActive());
        boolean liveTransition = transition == ClipTransition.ACTION_HANDOFF
                || (transition == ClipTransition.USE_RETRIGGER && !difAnimation);
        if (!skipBlendIn && liveTransition) {
            // A live transition uses a 0.15 smooth blend-in with the real-time setting.
            ph.setBlendInDurationNext(0.15f);
            ph.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
            ph.setBlendInRealTimeNext();
            // Stays null unless every condition below holds: the stack from method_6079() is
            // empty, the clip is dual-handed, no offhand equip transition runs, field_7479,
            // method_6128() and method_5765() are all false, and neither handler reports that arm
            // active for argument 1f.
            class_1306 offhandEntranceArm = null;
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 != null
                    && client.field_1724.method_6079().method_7960()
                    && PunchyAnimationManager.isDualHandedActive(client, clip, 0f)
                    && !HandEquipStateMachine.isOffhandEquipTransitionActive()
                    && !client.field_1724.method_31549().field_7479
                    && !client.field_1724.method_6128()
                    && !client.field_1724.method_5765()) {
                class_1306 offArm = client.field_1724.method_6068().method_5928();
                if (!ph.isArmPoseActive(offArm, 1f)
                        && !PunchyAnimationManager.SWIM_HANDLER.isArmPoseActive(offArm, 1f)) {
                    offhandEntranceArm = offArm;
                }
            }
            // Plays from time zero and passes the entrance arm, which may be null.
            ph.playVariationAtTimeWithArmEntrance(
                    clip, playbackSpeedMultiplier, holdOnLastFrame,
                    0f, 0f, false, offhandEntranceArm);
        } else {
            // Non-live path; skipBlendIn is handed to the pose handler instead of being acted on
            // here.
            ph.playWithAdvancingBlendIn(clip, playbackSpeedMultiplier, skipBlendIn, holdOnLastFrame);
        }
        ph.setCurrentCustomFlags(entry == null ? null : entry.customFlags);
        // A null entry counts as not skipping, so it still gets the 0.25 smooth blend-out on
        // finish.
        if (!shouldSkipBlendOut(entry)) {
            ph.setSmoothBlendOutOnFinish(0.25f);
        }
    }

    /**
     * Returns a lookup with a null clip and the given entry when the type is blank. The named clip
     * is tried first, then a base-name retry, then the type fallback; the chosen mix option
     * decides which pack each name is looked up in.
     */
    static ClipLookup resolveNamedOrTypeFallback(
            class_1799 stack,
            String targetType,
            PunchyTuningConfig.CustomAnimationEntry entry,
            class_310 client,
            class_1268 hand) {
        if (targetType == null || targetType.isBlank()) {
            return new ClipLookup(null, entry, null, false);
        }

        boolean globalHandEquipType = isGlobalHandEquipType(targetType);
        // Preferred mix option for this stack and type; it may be replaced by the entry's own
        // option below.
        String optionId = PunchyTuningConfig.getMixPreferredOptionForType(stack, targetType);
        if (globalHandEquipType && (optionId == null || optionId.isBlank())) {
            optionId = PunchyTuningConfig.getGlobalMixPriorityOptionId();
        }

        if (globalHandEquipType) {
            String explicitName = resolveSingleName(entry);
            if (explicitName != null && !explicitName.isBlank()) {
                PunchyAnimationManager.ClipResolution explicitResolution =
                        PunchyAnimationManager.resolveNamedClipWithSource(explicitName, client, hand, optionId);
                if (explicitResolution != null && explicitResolution.clip() != null
                        && optionMatchesPreferred(explicitResolution.optionId(), optionId)) {
                    return new ClipLookup(explicitResolution.clip(), entry, explicitName, false);
                }
            }

            PunchyAnimationManager.ClipResolution fallbackResolution =
                    PunchyAnimationManager.resolveTypeFallbackClipWithSource(targetType, client, hand, optionId);
            if (fallbackResolution != null && fallbackResolution.clip() != null) {
                return new ClipLookup(fallbackResolution.clip(), null, fallbackResolution.clip().getName(), true);
            }
            return new ClipLookup(null, null, explicitName, false);
        }

        // An entry tied to a different compat option is dropped. Example: preferred "alpha", entry
        // option "Beta" where beta is a compat option, gives a null entry, so resolution goes
        // straight to the type fallback under "alpha".
        PunchyTuningConfig.CustomAnimationEntry effectiveEntry = entry;
        if (effectiveEntry != null && optionId != null && !optionId.isBlank()) {
            String entryOption = effectiveEntry.mix_pack_option;
            if (entryOption != null && !entryOption.isBlank()) {
                String normalizedEntry = entryOption.trim().toLowerCase(Locale.ROOT);
                String normalizedPreferred = optionId.trim().toLowerCase(Locale.ROOT);
                if (!normalizedPreferred.equals(normalizedEntry)
                        && PunchyTuningConfig.isMixCompatOption(normalizedEntry)) {
                    effectiveEntry = null;
                }
            }
        }
        // A surviving entry's own option replaces the preferred one, trimmed and lowercased.
        if (effectiveEntry != null) {
            String entryOption = effectiveEntry.mix_pack_option;
            if (entryOption != null && !entryOption.isBlank()) {
                optionId = entryOption.trim().toLowerCase(Locale.ROOT);
            }
        }
        // When no option is known yet, the entry-level preference is asked; effectiveEntry may be
        // null here.
        if (optionId == null || optionId.isBlank()) {
            optionId = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, effectiveEntry);
        }

        // May be a variation name; if that clip is missing, the block below retries the entry's
        // base name.
        String explicitName = resolveSingleName(effectiveEntry);
        AnimationClip explicitClip = null;
        if (explicitName != null && !explicitName.isBlank()) {
            explicitClip = PunchyAnimationManager.resolveNamedClip(explicitName, client, hand, optionId);
        }
        // The retry runs only when a variation matched and the base name differs, so a plain entry
        // is not looked up twice.
        if (explicitClip == null && effectiveEntry != null && selectVariation(effectiveEntry, client) != null) {
            String baseName = resolveBaseName(effectiveEntry);
            if (baseName != null && !baseName.equals(explicitName)) {
                AnimationClip baseClip = PunchyAnimationManager.resolveNamedClip(baseName, client, hand, optionId);
                if (baseClip != null) {
                    explicitName = baseName;
                    explicitClip = baseClip;
                }
            }
        }
        if (explicitClip != null) {
            return new ClipLookup(explicitClip, effectiveEntry, explicitName, false);
        }

        PunchyAnimationManager.ClipResolution resolution =
                PunchyAnimationManager.resolveTypeFallbackClipWithSource(targetType, client, hand, optionId);
        if (resolution != null && resolution.clip() != null) {
            // Keeps effectiveEntry and reports the clip's own name with usedTypeFallback true.
            return new ClipLookup(resolution.clip(), effectiveEntry, resolution.clip().getName(), true);
        }
        // Nothing resolved; explicitName is still returned so callers can see what was tried.
        return new ClipLookup(null, effectiveEntry, explicitName, false);
    }

    /**
     * Looks up the most specific entry, including defaults, before resolving.
     */
    static ClipLookup resolveNamedOrTypeFallback(class_1799 stack, String targetType, class_310 client, class_1268 hand) {
        PunchyTuningConfig.CustomAnimationEntry entry = findEntry(stack, targetType);
        return resolveNamedOrTypeFallback(stack, targetType, entry, client, hand);
    }

    static void applySkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        // Only sets a zero blend-out for the next playback; it does not reset an earlier setting
        // when the flag is off.
        if (shouldSkipBlendOut(entry)) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0f);
        }
    }

    /**
     * For each track, takes the first keyframe in list order whose time is above zero and which is
     * not neutral, then the earliest of these across tracks. Time-zero keyframes are skipped even
     * when active. Example: tracks active at 0.25 and 0.4 give 0.25; no active keyframe gives 0.
     */
    private static float resolveBlendFromCurrentOriginStartTime(AnimationClip clip) {
        if (clip == null) return 0f;
        float firstActiveTime = Float.POSITIVE_INFINITY;
        for (BoneTrack track : clip.getTracks().values()) {
            if (track == null) continue;
            for (Keyframe keyframe : track.getKeyframes()) {
                if (keyframe == null) continue;
                float time = keyframe.timeStamp();
                if (time > 0f && !isNeutralKeyframe(keyframe)) {
                    firstActiveTime = Math.min(firstActiveTime, time);
                    break;
                }
            }
        }
        if (!Float.isFinite(firstActiveTime)) return 0f;
        // Clamps the result into the range from 0 to the clip length.
        return Math.max(0f, Math.min(firstActiveTime, clip.getLength()));
    }

    /**
     * Neutral means zero position and rotation and unit scale, each within 0.0001; a null
     * component counts as neutral.
     */
    private static boolean isNeutralKeyframe(Keyframe keyframe) {
        return isZeroVector(keyframe.position())
                && isZeroVector(keyframe.rotationEuler())
                && isIdentityScale(keyframe.scale());
    }

    private static boolean isZeroVector(Vector3f value) {
        return value == null
                || (Math.abs(value.x) < 0.0001f
                && Math.abs(value.y) < 0.0001f
                && Math.abs(value.z) < 0.0001f);
    }

    private static boolean isIdentityScale(Vector3f value) {
        return value == null
                || (Math.abs(value.x - 1f) < 0.0001f
                && Math.abs(value.y - 1f) < 0.0001f
                && Math.abs(value.z - 1f) < 0.0001f);
    }

    /**
     * Trims the value and adds it only when something remains, so blank config slots never produce
     * a name.
     */
    private static void addIfPresent(List<String> names, String value) {
        if (value == null) return;
        String trimmed = value.trim();
        if (!trimmed.isEmpty()) {
            names.add(trimmed);
        }
    }

    /**
     * Lowercases and removes underscores, hyphens and spaces, then folds "miningv2" into "mining".
     * Example: "Mining_V2" and "mining" compare equal. A null type becomes an empty string.
     */
    private static String normalizeType(String type) {
        if (type == null) return "";
        String normalized = type.trim()
                .toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        if ("miningv2".equals(normalized) || "mining".equals(normalized)) {
            return "mining";
        }
        return normalized;
    }

    private static boolean isGlobalHandEquipType(String type) {
        return false;
    }

    /**
     * Blank on either side counts as a mismatch; otherwise compares trimmed values ignoring case.
     */
    private static boolean optionMatchesPreferred(String resolvedOption, String preferredOption) {
        if (resolvedOption == null || resolvedOption.isBlank()) return false;
        if (preferredOption == null || preferredOption.isBlank()) return false;
        return resolvedOption.trim().equalsIgnoreCase(preferredOption.trim());
    }

    /**
     * Non-chest form: the "open" key is checked against the block's real property.
     */
    private static boolean matchesInteractionBlocks(List<String> blocks, class_2680 state, JsonObject required) {
        return matchesInteractionBlocks(blocks, state, required, false);
    }

    /**
     * With no block list only the state requirements count. With a list, the block id must equal
     * one parsed entry; entries are compared as plain ids, and unparsable or blank ones are
     * skipped.
     */
    private static boolean matchesInteractionBlocks(List<String> blocks, class_2680 state, JsonObject required, boolean closingChest) {
        if (blocks == null || blocks.isEmpty()) {
            return matchesBlockState(state, required, closingChest);
        }
        if (state == null) return false;
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        if (id == null) return false;
        String current = id.toString();
        for (String entry : blocks) {
            if (entry == null) continue;
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) continue;
            class_2960 candidate = class_2960.method_12829(trimmed);
            if (candidate == null) continue;
            if (current.equals(candidate.toString())) {
                return matchesBlockState(state, required, closingChest);
            }
        }
        return false;
    }

    private static boolean matchesBlockState(class_2680 state, JsonObject required) {
        return matchesBlockState(state, required, false);
    }

    /**
     * An empty requirement always passes. Each non-blank key must name a property of the state,
     * ignoring case, with a primitive value equal, ignoring case, to the property's value as text;
     * an unknown property or non-primitive value fails.
     */
    private static boolean matchesBlockState(class_2680 state, JsonObject required, boolean closingChest) {
        if (required == null || required.isEmpty()) return true;
        if (state == null) return false;
        for (Map.Entry<String, JsonElement> entry : required.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) continue;
            JsonElement desiredEl = entry.getValue();
            // When closing a chest, "open" must be "false" and is not compared with the state,
            // since the block may still report itself open.
            if (closingChest && isChestBlock(state) && "open".equalsIgnoreCase(key.trim())) {
                if (desiredEl == null || !desiredEl.isJsonPrimitive()
                        || !"false".equalsIgnoreCase(desiredEl.getAsString().trim())) {
                    return false;
                }
                continue;
            }
            class_2769<?> property = findProperty(state, key.trim());
            if (property == null) return false;
            if (desiredEl == null || !desiredEl.isJsonPrimitive()) return false;
            String desired = desiredEl.getAsString();
            if (desired == null) return false;
            Comparable<?> actual = state.method_11654(property);
            if (!desired.trim().equalsIgnoreCase(String.valueOf(actual))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for a primitive "open" value equal to "false" ignoring case and spaces.
     */
    private static boolean hasClosedChestState(JsonObject required) {
        if (required == null || !required.has("open")) return false;
        JsonElement open = required.get("open");
        return open != null && open.isJsonPrimitive()
                && "false".equalsIgnoreCase(open.getAsString().trim());
    }

    /**
     * Matches any namespace whose path is "chest" or ends in "_chest"; example: "trapped_chest"
     * counts.
     */
    private static boolean isChestBlock(class_2680 state) {
        if (state == null) return false;
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        if (id == null) return false;
        String path = id.method_12832();
        return "chest".equals(path) || path.endsWith("_chest");
    }

    /**
     * Linear search over the state's properties by name, ignoring case; null when none matches.
     */
    private static class_2769<?> findProperty(class_2680 state, String name) {
        for (class_2769<?> property : state.method_28501()) {
            if (property.method_11899().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * An item list adds 100 and each set world trigger adds 1, so the score ranges from 0 to 106
     * and any item-restricted entry outranks entries that only set triggers.
     */
    private static int triggerSpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) return 0;
        int score = 0;
        if (entry.items != null && !entry.items.isEmpty()) {
            score += 100;
        }
        if (entry.in_water != null) score += 1;
        if (entry.inside_water != null) score += 1;
        if (entry.block_detection != null) score += 1;
        if (entry.weather_detection != null) score += 1;
        if (entry.time_detection != null) score += 1;
        if (entry.biome_detection != null) score += 1;
        return score;
    }

    private static int entrySpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        return triggerSpecificityScore(entry);
    }

    /**
     * With no triggers set, returns true without touching the client. Otherwise it needs
     * field_1724 and a world, and every set trigger must hold.
     */
    private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) return false;
        if (entry.in_water == null && entry.inside_water == null && entry.block_detection == null
                && entry.weather_detection == null && entry.time_detection == null && entry.biome_detection == null) {
            return true;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return false;
        class_746 player = client.field_1724;
        class_1937 world = client.field_1687;
        if (world == null) return false;

        if (entry.in_water != null) {
            boolean inWater = isInWaterContact(world, player);
            if (entry.in_water != inWater) return false;
        }
        if (entry.inside_water != null) {
            boolean inside = player.method_5777(class_3486.field_15517);
            if (entry.inside_water != inside) return false;
        }

        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, world)) {
            return false;
        }

        if (entry.time_detection != null && !matchesTime(entry.time_detection, world)) {
            return false;
        }

        if (entry.block_detection != null && !matchesBlock(entry.block_detection, world, player.method_24515())) {
            return false;
        }

        if (entry.biome_detection != null && !matchesBiome(entry.biome_detection, world, player.method_24515())) {
            return false;
        }

        return true;
    }

    /**
     * After the direct checks, probes 27 points: heights 0.05, 0.6 and 1.1 above the feet, each at
     * 0.3 offsets around x and z, returning true at the first water fluid found.
     */
    private static boolean isInWaterContact(class_1937 world, class_1657 player) {
        if (world == null || player == null) return false;
        if (player.method_5799() || player.method_5777(class_3486.field_15517)) return true;
        double x = player.method_23317();
        double y = player.method_23318();
        double z = player.method_23321();
        double[] yOffsets = {y + 0.05, y + 0.6, y + 1.1};
        double[] xOffsets = {x, x - 0.3, x + 0.3};
        double[] zOffsets = {z, z - 0.3, z + 0.3};
        for (double sy : yOffsets) {
            for (double sx : xOffsets) {
                for (double sz : zOffsets) {
                    if (world.method_8316(class_2338.method_49637(sx, sy, sz)).method_15767(class_3486.field_15517)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null fields are ignored. clear means neither raining nor thundering, so raining=true
     * combined with clear=true can never pass.
     */
    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, class_1937 world) {
        if (weather == null) return true;
        if (world == null) return true;
        boolean raining = world.method_8419();
        boolean thundering = world.method_8546();
        if (weather.raining != null && weather.raining != raining) return false;
        if (weather.thundering != null && weather.thundering != thundering) return false;
        if (weather.clear != null) {
            boolean clear = !raining && !thundering;
            if (weather.clear != clear) return false;
        }
        return true;
    }

    private static boolean matchesTime(PunchyTuningConfig.TimeDetection time, class_1937 world) {
        if (time == null) return true;
        if (world == null) return true;
        // -1 marks an unset bound; a range with two or more elements overrides min and max, and a
        // shorter range is ignored.
        int min = time.min != null ? time.min : -1;
        int max = time.max != null ? time.max : -1;
        if (time.range != null && time.range.size() >= 2) {
            min = time.range.get(0);
            max = time.range.get(1);
        }
        // With both bounds unset every time passes; with one unset the other acts as an inclusive
        // open-ended bound.
        if (min < 0 && max < 0) return true;
        long dayTime = world.method_8532() % 24000L;
        int value = (int) dayTime;
        if (min < 0) {
            return value <= max;
        }
        if (max < 0) {
            return value >= min;
        }
        if (min <= max) {
            return value >= min && value <= max;
        }
        // min above max wraps past midnight: min 13000, max 1000 matches 20000 and 500 but not
        // 6000.
        return value >= min || value <= max;
    }

    /**
     * A non-empty blocks list wins over block; an empty result passes. The center is shifted by
     * the offsets and a radius r scans a (2r+1) cube, e.g. r=2 checks 125 positions, returning
     * true on the first match.
     */
    private static boolean matchesBlock(PunchyTuningConfig.BlockDetection block, class_1937 world, class_2338 origin) {
        if (block == null || world == null || origin == null) return true;
        List<String> blocks = block.blocks;
        if ((blocks == null || blocks.isEmpty()) && block.block != null) {
            blocks = List.of(block.block);
        }
        if (blocks == null || blocks.isEmpty()) return true;
        int radius = block.radius != null ? Math.max(0, block.radius) : 0;
        int offX = block.offsetX != null ? block.offsetX : 0;
        int offY = block.offsetY != null ? block.offsetY : 0;
        int offZ = block.offsetZ != null ? block.offsetZ : 0;
        class_2338 center = origin.method_10069(offX, offY, offZ);
        // Radius zero checks only the center, skipping the mutable position loop.
        if (radius == 0) {
            return matchesBlockList(world.method_8320(center), blocks);
        }
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    pos.method_10103(center.method_10263() + x, center.method_10264() + y, center.method_10260() + z);
                    if (matchesBlockList(world.method_8320(pos), blocks)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Same shape as matchesBlock, applied to biomes: biomes beats biome, empty passes, and any
     * position in the cube that matches is enough.
     */
    private static boolean matchesBiome(PunchyTuningConfig.BiomeDetection biome, class_1937 world, class_2338 origin) {
        if (biome == null || world == null || origin == null) return true;
        List<String> biomes = biome.biomes;
        if ((biomes == null || biomes.isEmpty()) && biome.biome != null) {
            biomes = List.of(biome.biome);
        }
        if (biomes == null || biomes.isEmpty()) return true;
        int radius = biome.radius != null ? Math.max(0, biome.radius) : 0;
        int offX = biome.offsetX != null ? biome.offsetX : 0;
        int offY = biome.offsetY != null ? biome.offsetY : 0;
        int offZ = biome.offsetZ != null ? biome.offsetZ : 0;
        class_2338 center = origin.method_10069(offX, offY, offZ);
        if (radius == 0) {
            return matchesBiomeList(world, center, biomes);
        }
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    pos.method_10103(center.method_10263() + x, center.method_10264() + y, center.method_10260() + z);
                    if (matchesBiomeList(world, pos, biomes)) return true;
                }
            }
        }
        return false;
    }

    /**
     * An entry starting with "#" is read as a biome tag, others as an exact biome key; unparsable
     * entries are skipped and the first match returns true.
     */
    private static boolean matchesBiomeList(class_1937 world, class_2338 pos, List<String> biomes) {
        if (world == null || pos == null || biomes == null || biomes.isEmpty()) return false;
        class_6880<class_1959> holder = world.method_23753(pos);
        for (String entry : biomes) {
            if (entry == null || entry.isBlank()) continue;
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId == null) continue;
                class_6862<class_1959> tag = class_6862.method_40092(class_7924.field_41236, tagId);
                if (holder.method_40220(tag)) return true;
            } else {
                class_2960 id = class_2960.method_12829(trimmed);
                if (id == null) continue;
                class_5321<class_1959> key = class_5321.method_29179(class_7924.field_41236, id);
                if (holder.method_40225(key)) return true;
            }
        }
        return false;
    }

    /**
     * Same id or tag rules as the biome list, applied to the block of the given state; a null id
     * still lets tag entries match.
     */
    private static boolean matchesBlockList(class_2680 state, List<String> blocks) {
        if (state == null || blocks == null || blocks.isEmpty()) return false;
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        String current = id == null ? null : id.toString();
        for (String entry : blocks) {
            if (entry == null || entry.isBlank()) continue;
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId == null) continue;
                class_6862<class_2248> tag = class_6862.method_40092(
                        class_7924.field_41254,
                        tagId
                );
                if (state.method_26164(tag)) return true;
            } else {
                class_2960 candidate = class_2960.method_12829(trimmed);
                if (candidate == null) continue;
                if (current != null && current.equals(candidate.toString())) return true;
            }
        }
        return false;
    }

    /**
     * An empty stack never matches, so an entry with an items list never applies to an empty hand
     * in findEntries. "#" entries are item tags, others exact ids.
     */
    private static boolean matchesItemList(class_1799 stack, List<String> items) {
        if (stack == null || stack.method_7960() || items == null || items.isEmpty()) return false;
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) return false;
        String current = itemId.toString();
        for (String entry : items) {
            if (entry == null || entry.isBlank()) continue;
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId == null) continue;
                class_6862<class_1792> tag = class_6862.method_40092(
                        class_7924.field_41197,
                        tagId
                );
                if (stack.method_31573(tag)) return true;
            } else {
                class_2960 candidate = class_2960.method_12829(trimmed);
                if (candidate == null) continue;
                if (current.equals(candidate.toString())) return true;
            }
        }
        return false;
    }
}
