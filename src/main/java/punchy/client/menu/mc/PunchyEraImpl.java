/*
 * Serves the menu from the running game client. Reloads and tick flushes go to the animation
 * manager, and clip lists come from the tuning config. It also builds the tuning workbench and
 * key-bind screens and looks up the held item, resources and item ids. Most methods fetch the
 * client instance on each call and keep no state; the only stored state is a showcase clips object
 * created on first request. Screens pass through the menu as Object, so handEditor and
 * keyBindsScreen cast their argument to class_437 and throw ClassCastException for anything else.
 */
package punchy.client.menu.mc;

import java.util.List;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.menu.punchy.PunchyEra;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * The Minecraft-side {@link PunchyEra}: connects the menu to the animation manager, the tuning
 * config, the game's screens and its item registry.
 */
public final class PunchyEraImpl implements PunchyEra {

    private ShowcaseClipsImpl showcaseClips;

    @Override
    public MixEra mixEra() {
        // A fixed constant, so the menu always sees the debounced mix era from this
        // implementation.
        return MixEra.M2_DEBOUNCED;
    }

    /** Asks the animation manager to reload the tuning. */
    @Override
    public void applyMaps() {
        PunchyAnimationManager.requestTuningReload();
    }

    /** Flushes a pending mix reload on the client tick. */
    @Override
    public void tick() {
        // Pending mix reloads are flushed only as often as the menu calls tick.
        PunchyAnimationManager.flushPendingMixReload(net.minecraft.class_310.method_1551());
    }

    @Override
    public void pushRuntime(PunchyConfig.Data data) {
        // Nothing to push.
    }

    /** Opens the tuning workbench on top of the menu screen. */
    @Override
    public Object handEditor(Object menuScreen) {
        return new punchy.client.tuning.TuningWorkbenchScreen(
                (net.minecraft.class_437) menuScreen);
    }

    @Override
    public Object keyBindsScreen(Object menuScreen) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // The new screen receives the menu screen and the client's field_1690 object.
        return new net.minecraft.class_6599(
                (net.minecraft.class_437) menuScreen, mc.field_1690);
    }

    /**
     * Picks the slot id for the main-hand item: the empty-hand kind, else the specific item id, else
     * the item's tool kind, each only if it is among the given slots.
     */
    @Override
    public String heldSlot(List<String> slotIds) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Without a field_1724 there is no held item, so no slot is chosen and the caller gets
        // null.
        if (mc.field_1724 == null) return null;
        net.minecraft.class_1799 stack = mc.field_1724.method_6047();

        // Lower-casing with Locale.ROOT keeps the id the same under any default locale, giving
        // "kind:empty_hand" for EMPTY_HAND.
        String emptyHand = "kind:" + VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND
                .name().toLowerCase(java.util.Locale.ROOT);
        // An empty stack only ever matches the empty-hand slot; the specific and kind checks below
        // are skipped.
        if (stack.method_7960()) {
            return slotIds.contains(emptyHand) ? emptyHand : null;
        }

        // The id is "specific:" plus the item's registry id. For example, an item registered as
        // minecraft:iron_sword gives "specific:minecraft:iron_sword".
        String specific = "specific:" + net.minecraft.class_7923.field_41178
                .method_10221(stack.method_7909());
        // Checked before the tool kind, so a per-item slot overrides the slot for the item's kind.
        if (slotIds.contains(specific)) return specific;

        // EMPTY_HAND is passed as the resolver's second argument. If the resolver returns it, a
        // non-empty item can still land on "kind:empty_hand".
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack,
                VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND);
        String kindSlot = "kind:" + kind.name().toLowerCase(java.util.Locale.ROOT);
        // Returns null when neither the specific slot nor the kind slot is offered, so callers
        // must handle a null slot.
        return slotIds.contains(kindSlot) ? kindSlot : null;
    }

    @Override
    public List<String> clipNames(String slot, String option) {
        return PunchyTuningConfig.getMixPackSlotClipNames(slot, option);
    }

    @Override
    public List<punchy.client.menu.punchy.SlotClip> slotClips(String slot, String option) {
        // Clips with a null or blank name are dropped. The rest are copied field by field into the
        // menu's SlotClip, and toList returns an unmodifiable list.
        return PunchyTuningConfig.getMixPackSlotClips(slot, option).stream()
                .filter(c -> c.name() != null && !c.name().isBlank())
                .map(c -> new punchy.client.menu.punchy.SlotClip(c.name(), c.type(), c.field(), c.title()))
                .toList();
    }

    @Override
    public String readResource(String id) {
        // An id that does not parse gives null here, and the method returns null instead of
        // throwing.
        net.minecraft.class_2960 loc = net.minecraft.class_2960.method_12829(id);
        if (loc == null) return null;
        var res = net.minecraft.class_310.method_1551().method_1478().method_14486(loc);
        // A missing resource leaves the Optional empty. Null therefore covers three cases: a bad
        // id, a missing resource and a read error.
        if (res.isEmpty()) return null;
        // The whole stream is read as UTF-8, and try-with-resources closes it on both the success
        // path and the error path.
        try (java.io.InputStream in = res.get().method_14482()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Override
    public List<punchy.client.menu.punchy.CatalogEntry> blacklistCatalog() {
        return ItemCatalog.entries();
    }

    @Override
    public boolean itemExists(String id) {
        net.minecraft.class_2960 loc = net.minecraft.class_2960.method_12829(id);
        // Short-circuits on an unparsable id, so the registry is only asked about ids that parsed.
        return loc != null && net.minecraft.class_7923.field_41178.method_10250(loc);
    }

    @Override
    public punchy.client.menu.punchy.ShowcaseClips showcaseClips() {
        // Created on first request and then reused, so its pose sampler and matrix buffer last as
        // long as this era.
        if (showcaseClips == null) {
            showcaseClips = new ShowcaseClipsImpl();
        }
        return showcaseClips;
    }
}
