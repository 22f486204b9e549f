/*
 * Keeps one shared list of item definitions, rebuilt on each resource reload, and decides which
 * definition, if any, applies to a held stack before handing it to BedrockItemRenderer. Matching
 * turns each definition's item strings into cached selectors for single item ids or "#" tags.
 * Definitions with a custom name take precedence: if a named one fits the item but not its name,
 * unnamed fallbacks are refused. tick advances animations and two physics state machines whose
 * per-arm poses are read back during rendering. The reload, tick, render and has-queries return
 * early when PunchyConfig.disableResourcePackModelParts() is true.
 */
package punchy.client.bedrockitems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_6862;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_906;

import org.joml.Matrix4f;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.PlayerFishingAccessor;

/**
 * Loads Bedrock item definitions at resource reload and renders matching held items.
 */
public final class BedrockItemSystem {
    private static final BedrockItemSystem INSTANCE = new BedrockItemSystem();
    /**
     * Per-arm matrices shared statically; the setter stores a copy and the getter returns a copy,
     * so no caller can change the stored value in place.
     */
    private static final EnumMap<class_1306, Matrix4f> CURRENT_PHYSICS_DELTA = new EnumMap<>(class_1306.class);

    private final List<BedrockItemDefinition> definitions = new ArrayList<>();
    /**
     * Keyed by list identity, not content: a lookup hits only for the same list instance that was
     * cached, and an equal list held in another instance gets its own entry.
     */
    private static final Map<List<String>, List<ItemSelector>> ITEM_SELECTOR_CACHE = new IdentityHashMap<>();
    private final BedrockAxolPhysicsStateMachine axolPhysicsState = new BedrockAxolPhysicsStateMachine();
    private final BedrockPufferPhysicsStateMachine pufferPhysicsState = new BedrockPufferPhysicsStateMachine();

    private BedrockItemSystem() {}

    public static BedrockItemSystem get() {
        return INSTANCE;
    }

    /**
     * A null arm is ignored, and a null delta removes that arm's entry instead of storing null.
     */
    public static void setCurrentPhysicsDelta(class_1306 arm, Matrix4f delta) {
        if (arm == null) {
            return;
        }
        if (delta == null) {
            CURRENT_PHYSICS_DELTA.remove(arm);
        } else {
            CURRENT_PHYSICS_DELTA.put(arm, new Matrix4f(delta));
        }
    }

    /**
     * Returns null when nothing is stored for the arm, otherwise a fresh copy.
     */
    public static Matrix4f getCurrentPhysicsDelta(class_1306 arm) {
        if (arm == null) {
            return null;
        }
        Matrix4f stored = CURRENT_PHYSICS_DELTA.get(arm);
        return stored == null ? null : new Matrix4f(stored);
    }

    public static void clearCurrentPhysicsDelta(class_1306 arm) {
        if (arm != null) {
            CURRENT_PHYSICS_DELTA.remove(arm);
        }
    }

    /**
     * The selector cache is cleared before the config check, so selectors built from the previous
     * lists are dropped even when loading is skipped.
     */
    public void onResourceReload(class_3300 manager) {
        ITEM_SELECTOR_CACHE.clear();
        if (PunchyConfig.disableResourcePackModelParts()) {
            return;
        }
        definitions.clear();
        definitions.addAll(BedrockItemDefinition.loadAll(manager));
        // Builds each definition's selectors ahead of time so the first render does not parse item
        // strings, then lets the definition load its own resources.
        for (BedrockItemDefinition def : definitions) {
            selectorsFor(def.getItems());
            def.loadResources(manager);
        }
    }

    /**
     * Item overrides and animations are updated before the two physics machines advance.
     */
    public void tick(class_310 client) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return;
        }
        PunchyAnimationManager.updateItemOverrides(client);
        BedrockItemAnimationManager.tick(client);
        axolPhysicsState.tick(client);
        pufferPhysicsState.tick(client);
    }

    /**
     * Reads the pose for one arm; its state only advances in tick.
     */
    BedrockAxolPhysicsStateMachine.FeedbackPose getAxolPhysicsPose(class_1306 arm, float partialTicks) {
        return axolPhysicsState.getPose(arm, partialTicks);
    }

    BedrockPufferPhysicsStateMachine.FeedbackPose getPufferPhysicsPose(class_1306 arm, float partialTicks) {
        return pufferPhysicsState.getPose(arm, partialTicks);
    }

    /**
     * Returns false without rendering for null or empty input, a stack blocked by a custom-name
     * rule, or no matching definition; otherwise returns the renderer's result.
     */
    public boolean tryRenderItem(class_1799 stack, class_746 player, class_1306 arm, class_4587 poseStack, class_11659 buffer, int packedLight, float partialTicks, boolean applyDisplay) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        if (stack == null || stack.method_7960() || player == null || arm == null) {
            return false;
        }
        if (isBlockedByCustomName(stack)) return false;
        BedrockItemDefinition def = resolveDefinition(stack);
        if (def == null) {
            return false;
        }
        // The state chooses a variant of the definition, and the last argument to render is true
        // only for the cast state.
        String renderState = resolveRenderState(stack, player, arm);
        def = def.resolveStateVariant(renderState);
        return BedrockItemRenderer.render(
                def,
                stack,
                player,
                arm,
                poseStack,
                buffer,
                packedLight,
                partialTicks,
                applyDisplay,
                "fishing_rod_cast".equals(renderState)
        );
    }

    /**
     * True when any model-parts entry normalizes to a drinking or eating type; for example
     * "Use_Drink" trims and lowercases to "use_drink", then loses the underscore to become
     * "usedrink".
     */
    public boolean hasConsumeModelPartsAnimation(class_1799 stack) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (isBlockedByCustomName(stack)) return false;
        BedrockItemDefinition def = resolveDefinition(stack);
        if (def == null) {
            return false;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null || entry.type.isBlank()) {
                continue;
            }
            String type = normalizeAnimationType(entry.type);
            if ("usedrink".equals(type) || "useeat".equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as the consume check but for use types; for example "use-bow shot" becomes
     * "usebowshot" after hyphens and spaces are removed.
     */
    public boolean hasUseModelPartsAnimation(class_1799 stack) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (isBlockedByCustomName(stack)) return false;

        BedrockItemDefinition def = resolveDefinition(stack);
        if (def == null) {
            return false;
        }

        List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
        if (entries == null || entries.isEmpty()) {
            return false;
        }

        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null || entry.type.isBlank()) {
                continue;
            }
            String type = normalizeAnimationType(entry.type);
            if ("useitem".equals(type) || "usebow".equals(type) || "usebowshot".equals(type)
                    || "usecrossbow".equals(type) || "usecrossbowshot".equals(type)
                    || "spearcharge".equals(type) || "useshield".equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the resolved definition has a model for the "using" state.
     */
    public boolean hasUseStateModel(class_1799 stack) {
        if (PunchyConfig.disableResourcePackModelParts()
                || stack == null
                || stack.method_7960()
                || isBlockedByCustomName(stack)) {
            return false;
        }

        BedrockItemDefinition def = resolveDefinition(stack);
        return def != null && def.hasStateModel("using");
    }

    /**
     * The definition's own flag is checked first; the item-specific tuning entries are checked
     * even when no definition matched.
     */
    public boolean hasSlimeBonePhysics(class_1799 stack) {
        if (PunchyConfig.disableResourcePackModelParts()) {
            return false;
        }
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (isBlockedByCustomName(stack)) return false;

        BedrockItemDefinition def = resolveDefinition(stack);
        if (def != null && def.hasSlimeBonePhysics()) {
            return true;
        }

        // Also check item-specific tuning bone physics entries that enable slime physics.
        Map<String, BedrockItemDefinition.BonePhysicsSpec> specific =
                BedrockItemDefinition.parseBonePhysics(ToolTuning.getSpecificBonePhysics(stack));
        if (specific.isEmpty()) {
            return false;
        }

        // Any single spec with slime physics enabled is enough.
        for (BedrockItemDefinition.BonePhysicsSpec spec : specific.values()) {
            if (spec != null && spec.enableSlimePhysics()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks definitions in load order: the first named definition whose name matches wins,
     * otherwise the first unnamed match is kept as fallback. For example, with unnamed A and named
     * B both listing the same item, a stack carrying B's name gets B's enchantment variant, while
     * a stack with another name gets null, not A.
     */
    BedrockItemDefinition resolveDefinition(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        BedrockItemDefinition fallback = null;
        boolean hasNamedMatch = false;
        for (BedrockItemDefinition def : definitions) {
            if (def == null || !matchesItemList(stack, def.getItems())) {
                continue;
            }
            if (def.hasCustomName()) {
                hasNamedMatch = true;
                if (def.matchesCustomName(stack)) {
                    return def.resolveEnchantmentVariant(stack);
                }
            } else if (fallback == null) {
                fallback = def;
            }
        }
        // A named definition fit this item but its name did not match, so the unnamed fallback is
        // withheld.
        if (hasNamedMatch) {
            return null;
        }
        return fallback == null ? null : fallback.resolveEnchantmentVariant(stack);
    }

    /**
     * The cast state is tested first, so it wins over "using" when both hold; null means no
     * special state.
     */
    private static String resolveRenderState(class_1799 stack, class_746 player, class_1306 arm) {
        if (player == null || arm == null || stack == null || stack.method_7960()) {
            return null;
        }
        // Requires an active fishing value, that class_906.method_65567 picks this arm, and that
        // the stack held in this arm passes class_1799.method_31577 against the given stack.
        if (((PlayerFishingAccessor) player).punchy$getFishing() != null
                && class_906.method_65567(player) == arm) {
            class_1799 held = player.method_61420(arm);
            if (!held.method_7960()
                    && class_1799.method_31577(held, stack)) {
                return "fishing_rod_cast";
            }
        }
        // "using" needs method_6115 to be true, the hand from method_6058 to map to this arm, and
        // method_6030 to pass method_31577 against the stack.
        if (player.method_6115()
                && armMatchesHand(player, arm, player.method_6058())
                && class_1799.method_31577(player.method_6030(), stack)) {
            return "using";
        }
        return null;
    }

    /**
     * field_5808 maps to the arm returned by method_6068 and field_5810 to the other arm; any
     * other hand value matches neither.
     */
    private static boolean armMatchesHand(class_746 player, class_1306 arm, class_1268 hand) {
        if (hand == class_1268.field_5808) {
            return arm == player.method_6068();
        }
        if (hand == class_1268.field_5810) {
            return arm != player.method_6068();
        }
        return false;
    }

    /**
     * A null, empty or absent list never matches; otherwise the first selector that fits returns
     * true.
     */
    static boolean matchesItemList(class_1799 stack, List<String> items) {
        if (stack == null || stack.method_7960() || items == null || items.isEmpty()) {
            return false;
        }

        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) {
            return false;
        }

        for (ItemSelector selector : selectorsFor(items)) {
            // A tag selector tests the stack's tag membership; an id selector compares the stack's
            // registry id.
            if (selector.tagKey != null) {
                if (stack.method_31573(selector.tagKey)) {
                    return true;
                }
            } else if (itemId.equals(selector.itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank entries are skipped, a leading "#" makes a tag selector, and entries that method_12829
     * cannot parse are dropped. For example [" #minecraft:swords ", "", "minecraft:stick"] yields
     * a tag selector and an id selector.
     */
    private static List<ItemSelector> selectorsFor(List<String> items) {
        List<ItemSelector> cached = ITEM_SELECTOR_CACHE.get(items);
        if (cached != null) {
            return cached;
        }

        List<ItemSelector> selectors = new ArrayList<>();
        for (String entry : items) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId != null) {
                    selectors.add(ItemSelector.forTag(class_6862.method_40092(class_7924.field_41197, tagId)));
                }
                continue;
            }
            class_2960 parsed = class_2960.method_12829(trimmed);
            if (parsed != null) {
                selectors.add(ItemSelector.forItem(parsed));
            }
        }

        // The cached list is immutable, so callers that iterate it cannot alter what later lookups
        // see.
        List<ItemSelector> immutable = List.copyOf(selectors);
        ITEM_SELECTOR_CACHE.put(items, immutable);
        return immutable;
    }

    /**
     * Exactly one of itemId and tagKey is non-null, since only the two factories call the private
     * constructor.
     */
    private static final class ItemSelector {
        private final class_2960 itemId;
        private final class_6862<class_1792> tagKey;

        private ItemSelector(class_2960 itemId, class_6862<class_1792> tagKey) {
            this.itemId = itemId;
            this.tagKey = tagKey;
        }

        private static ItemSelector forItem(class_2960 itemId) {
            return new ItemSelector(itemId, null);
        }

        private static ItemSelector forTag(class_6862<class_1792> tagKey) {
            return new ItemSelector(null, tagKey);
        }
    }

    /**
     * True when at least one named definition fits the item but none matches the stack's name, the
     * same case in which resolveDefinition returns null.
     */
    boolean isBlockedByCustomName(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        boolean namedExists = false;
        for (BedrockItemDefinition def : definitions) {
            if (def == null || !matchesItemList(stack, def.getItems())) continue;
            if (!def.hasCustomName()) continue;
            namedExists = true;
            if (def.matchesCustomName(stack)) {
                return false;
            }
        }
        return namedExists;
    }

    /**
     * A null type becomes "" and matches no known type; after trimming and lowercasing,
     * underscores, hyphens and spaces are removed.
     */
    private static String normalizeAnimationType(String type) {
        if (type == null) {
            return "";
        }
        return type.trim()
                .toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }
}
