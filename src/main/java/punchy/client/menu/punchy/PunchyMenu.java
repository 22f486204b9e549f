/*
 * Builds the Punchy menu's seven pages and hands them to the shell as one MenuProvider whose tab
 * labels are translated when the menu is built. Pages draw through the shared Ui and read and
 * change state through the backend, era and prefs. Config edits always go through changeConfig,
 * which saves and then pushes the values to the runtime, and mix choices go through chooseMix. The
 * mix and showcase pages share the chosen slot. tick and finish apply a debounced mix choice once
 * it has settled or when the menu closes.
 */
package punchy.client.menu.punchy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import punchy.client.menu.api.MenuProvider;
import punchy.client.menu.core.Gfx;
import punchy.client.menu.core.ItemKey;
import punchy.client.menu.core.LiveHand;
import punchy.client.menu.core.MenuHost;
import punchy.client.menu.core.Theme;
import punchy.client.menu.core.showcase.ArmRig;
import punchy.client.menu.core.ui.Ui;
import punchy.config.PunchyConfig;

/**
 * The Punchy menu's tabs: the mix slots, the showcase, the item blacklist, the hand editor and
 * controls, the mod's settings, the menu's preferences and about.
 */
public final class PunchyMenu {

    /** Seconds a mix choice waits for the next one before it is applied (debounced era). */
    static final float MIX_SETTLE_SECONDS = 0.6f;
    /**
     * The height of a button row; with GAP, an entry in a column takes 18 + 2 = 20.
     */
    static final int ROW = 18;
    static final int GAP = 2;
    /**
     * The width of the left list on the mix and showcase pages; the area to its right starts 6
     * past it.
     */
    static final int LIST_WIDTH = 112;
    /** The bone the showcase's camera follows. */
    static final String CAMERA_BONE = "camera";

    private final MenuHost host;
    private final Ui ui;
    private final PunchyBackend backend;
    private final PunchyEra era;
    private final MenuPrefs prefs;
    private final MenuProvider provider;

    /** The mix slot chosen on the mix page; the showcase plays its clips. */
    private String slot;
    /** When a debounced mix choice is applied; NaN while none waits. */
    private float applyAt = Float.NaN;
    /** The item catalogue, read on first need. */
    private List<CatalogEntry> catalog;

    public PunchyMenu(MenuHost host, Ui ui, PunchyBackend backend, PunchyEra era, MenuPrefs prefs) {
        this.host = host;
        this.ui = ui;
        this.backend = backend;
        this.era = era;
        this.prefs = prefs;
        // The tab order here is the order the provider reports, and the same list is returned on
        // every call.
        List<MenuProvider.Tab> tabs = List.of(
                tab("mix", new MixPage()),
                tab("showcase", new ShowcasePage()),
                tab("blacklist", new BlacklistPage()),
                tab("editor", new EditorPage()),
                tab("settings", new SettingsPage()),
                tab("preferences", new PreferencesPage()),
                tab("about", new AboutPage()));
        this.provider = new MenuProvider() {
            @Override
            public String id() {
                return "punchy";
            }

            @Override
            public List<Tab> tabs() {
                return tabs;
            }
        };
    }

    /**
     * The label key is punchy.menu.tab. followed by the id, for example punchy.menu.tab.mix.
     */
    private MenuProvider.Tab tab(String id, MenuProvider.Page page) {
        return new MenuProvider.Tab(id, host.tr("punchy.menu.tab." + id), page);
    }

    /** Punchy's own tabs. */
    public MenuProvider provider() {
        return provider;
    }

    /** Providers that stand in for other mods' tabs until those register their own: Punchy has none. */
    public Iterable<MenuProvider> fallbackProviders() {
        return List.of();
    }

    /** The menu's tick: the game side's pending work, then a settled mix choice. */
    void tick() {
        // The era's own pending work runs first, on every tick.
        era.tick();
        // NaN compares false, so nothing fires while no choice waits; once the clock reaches
        // applyAt, the choice is applied.
        if (ui.seconds() >= applyAt) {
            applyMix();
        }
    }

    /** The menu closes: a mix choice still waiting is applied now. */
    void finish() {
        // Skipped when nothing waits, so closing doesn't apply the maps again after an immediate
        // choice.
        if (!Float.isNaN(applyAt)) {
            applyMix();
        }
    }

    private void applyMix() {
        // applyAt is cleared before applying, so tick won't apply the same choice a second time.
        applyAt = Float.NaN;
        era.applyMaps();
    }

    private void chooseMix(String mixSlot, String option) {
        // The choice is stored at once in both eras; only passing it to the game is delayed.
        backend.setMixOption(mixSlot, option);
        if (era.mixEra() == PunchyEra.MixEra.M1_IMMEDIATE) {
            applyMix();
        } else {
            // Each new choice pushes the deadline back: choices at 10.0 s and 10.4 s lead to one
            // apply, at 11.0 s.
            applyAt = ui.seconds() + MIX_SETTLE_SECONDS;
        }
    }

    private void changeConfig() {
        // Saved before pushing, so the runtime gets the values just stored. Every page's config
        // change goes through here.
        backend.saveConfig();
        era.pushRuntime(backend.config());
    }

    private List<CatalogEntry> catalog() {
        // The era is asked only once, and later calls reuse the same list.
        if (catalog == null) {
            catalog = era.blacklistCatalog();
        }
        return catalog;
    }

    /** A slot's name: its tool kind's, or its item's. */
    private String slotName(String mixSlot) {
        // Takes everything after the first colon: kind:sword gives sword, specific:minecraft:bow
        // gives minecraft:bow, and a slot with no colon is used whole.
        String key = mixSlot.substring(mixSlot.indexOf(':') + 1);
        if (mixSlot.startsWith("kind:")) {
            // The first letter is upper-cased and the other underscores become spaces, so
            // kind:two_handed gives "Two handed".
            return key.isEmpty() ? key : key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1).replace('_', ' ');
        }
        // Other slots scan the catalogue for the item's shown name, falling back to the raw id
        // when no entry matches.
        for (CatalogEntry entry : catalog()) {
            if (entry.id().equals(key)) {
                return entry.name();
            }
        }
        return key;
    }

    /** The mix slot shown: the one picked, else the held item's, else the first. */
    private String slot() {
        List<String> slots = backend.mixSlots();
        // Keeps the user's pick while the pack still offers it. Otherwise it picks again and
        // remembers the result, which is null when there are no slots.
        if (slot == null || !slots.contains(slot)) {
            String held = era.heldSlot(slots);
            slot = held != null ? held : slots.isEmpty() ? null : slots.get(0);
        }
        return slot;
    }

    /** A scrolling column of buttons, one per label; returns nothing, the buttons act. */
    private void column(String id, int x, int y, int w, int h, List<String> labels, int selected, IntAction pick) {
        // The content height is one ROW + GAP per label, so 10 labels make 200. The returned
        // offset is how far the list is scrolled.
        int offset = ui.scroll(id, x, y, w, h, labels.size() * (ROW + GAP));
        ui.clip(x, y, w, h);
        // Moves drawing up by the offset inside the clip. pop and unclip undo push and clip in
        // reverse order after the loop.
        ui.push(0, -offset);
        for (int i = 0; i < labels.size(); i++) {
            // A copy for the lambda, since i isn't effectively final.
            int index = i;
            // The buttons are 6 narrower than the column, leaving a 6-wide strip at its right.
            ui.button(id + "." + i, x, y + i * (ROW + GAP), w - 6, ROW, labels.get(i), i == selected, () -> pick.run(index));
        }
        ui.pop();
        ui.unclip();
    }

    @FunctionalInterface
    private interface IntAction {
        void run(int index);
    }

    /** The mix page: per slot, the options of the mix pack and the clips each offers. */
    private final class MixPage implements MenuProvider.Page {
        @Override
        public void draw(Ui ui, int x, int y, int width, int height) {
            List<String> slots = backend.mixSlots();
            if (slots.isEmpty()) {
                ui.paragraph(host.tr("punchy.menu.mix.none"), x, y, width, Theme.TEXT_DIM);
                return;
            }
            String shown = slot();
            // The held slot is asked for separately, so its label is marked even while another
            // slot is shown.
            String held = era.heldSlot(slots);
            List<String> labels = new ArrayList<>();
            for (String s : slots) {
                labels.add(s.equals(held) ? host.tr("punchy.menu.mix.held", slotName(s)) : slotName(s));
            }
            // indexOf gives -1 when shown isn't in the list, which selects no button. A pick sets
            // slot, which slot() keeps while the pack offers it.
            column("mix.slots", x, y, LIST_WIDTH, height, labels, slots.indexOf(shown), i -> slot = slots.get(i));
            int ox = x + LIST_WIDTH + 6;
            int ow = width - LIST_WIDTH - 6;
            ui.text(ui.ellipsize(host.tr("punchy.menu.mix.options", slotName(shown)), ow, Gfx.BOLD), ox, y, Theme.TEXT, Gfx.BOLD);
            String chosen = backend.mixOption(shown);
            int row = y + ui.lineHeight() + 4;
            // The default button is selected when no option is chosen, and pressing it stores
            // null.
            ui.button("mix.default", ox, row, ow, ROW, host.tr("punchy.menu.mix.default"), chosen == null,
                    () -> chooseMix(shown, null));
            row += ROW + GAP;
            for (String option : backend.mixOptions(shown)) {
                // The comparison ignores case and whitespace around the stored choice; with
                // nothing chosen, it compares against the empty string.
                boolean on = option.equalsIgnoreCase(chosen == null ? "" : chosen.trim());
                ui.button("mix.option." + option, ox, row, ow, ROW, option, on, () -> chooseMix(shown, option));
                row += ROW + GAP;
                for (SlotClip clip : era.slotClips(shown, option)) {
                    // A blank or missing title falls back to the clip's type.
                    String title = clip.title() == null || clip.title().isBlank() ? clip.type() : clip.title();
                    // Each clip line sits 8 in from its option's button.
                    ui.text(ui.ellipsize(title + ": " + clip.name(), ow - 8, 0), ox + 8, row, Theme.TEXT_DIM);
                    row += ui.lineHeight() + 2;
                }
                row += GAP;
            }
        }
    }

    /** The showcase: plays the chosen slot's clips on the live hand, or on the reprojected arm. */
    private final class ShowcasePage implements MenuProvider.Page {
        /**
         * The two samples are buffers reused on every draw: sample for the main arm and the
         * camera, other for the second arm.
         */
        private final LiveHand live = new LiveHand();
        private final ArmRig.Sample sample = new ArmRig.Sample();
        private final ArmRig.Sample other = new ArmRig.Sample();
        /**
         * picked is the shown clip's name, and time is its position in seconds. lastFrame is the
         * clock at the previous advance, and NaN right after the page is shown.
         */
        private String picked;
        private float time;
        private float lastFrame = Float.NaN;
        private boolean playing = true;
        private boolean liveShown;

        @Override
        public void shown() {
            // Reduced motion starts the showcase paused. Clearing lastFrame keeps the time spent
            // hidden from being added on the next advance.
            playing = !ui.reducedMotion();
            lastFrame = Float.NaN;
        }

        @Override
        public void hidden() {
            liveShown = false;
        }

        @Override
        public boolean peeking() {
            // True only while the last draw managed to render on the live hand.
            return liveShown;
        }

        /** The clips the slot's chosen option offers, or every option's when none is chosen. */
        private List<SlotClip> clips(String mixSlot) {
            // The LinkedHashSet drops clips that several options share, as SlotClip's equals
            // defines them, and keeps the order first seen.
            Set<SlotClip> out = new LinkedHashSet<>();
            String chosen = backend.mixOption(mixSlot);
            for (String option : backend.mixOptions(mixSlot)) {
                // Marked the same way as on the mix page; a chosen name that no option matches
                // gives no clips.
                if (chosen == null || option.equalsIgnoreCase(chosen.trim())) {
                    out.addAll(era.slotClips(mixSlot, option));
                }
            }
            return new ArrayList<>(out);
        }

        @Override
        public void draw(Ui ui, int x, int y, int width, int height) {
            String mixSlot = slot();
            List<SlotClip> clips = mixSlot == null ? List.of() : clips(mixSlot);
            if (clips.isEmpty()) {
                liveShown = false;
                ui.paragraph(host.tr("punchy.menu.showcase.none"), x, y, width, Theme.TEXT_DIM);
                return;
            }
            List<String> labels = new ArrayList<>();
            // Falls back to the first clip when picked isn't among the clips; the check below then
            // resets time to 0 for the new clip.
            int selected = 0;
            for (int i = 0; i < clips.size(); i++) {
                SlotClip clip = clips.get(i);
                labels.add(clip.title() == null || clip.title().isBlank() ? clip.name() : clip.title());
                if (clip.name().equals(picked)) {
                    selected = i;
                }
            }
            SlotClip clip = clips.get(selected);
            if (!clip.name().equals(picked)) {
                picked = clip.name();
                time = 0f;
            }
            column("showcase.clips", x, y, LIST_WIDTH, height, labels, selected, i -> {
                picked = clips.get(i).name();
                time = 0f;
            });
            int ox = x + LIST_WIDTH + 6;
            int ow = width - LIST_WIDTH - 6;
            ShowcaseClips source = era.showcaseClips();
            // The chosen option is passed to resolve as well. A null result, or a result with no
            // clip, shows the missing warning in place of the preview.
            ShowcaseClips.Resolution found = source.resolve(clip.name(), backend.mixOption(mixSlot));
            ShowcaseClips.Clip running = found == null ? null : found.clip();
            // The space under the view holds a button row, two text lines and padding. With ow
            // 200, height 150 and lineHeight 9, bottom is 18 + 22 + 4 = 44 and the view is max(20,
            // min(200, 106)) = 106 tall.
            int bottom = ROW + 2 * (ui.lineHeight() + 2) + 4;
            int view = Math.max(20, Math.min(ow, height - bottom));
            ui.fill(ox, y, ow, view, Theme.BUTTON_PRESSED);
            int tx = ox;
            int ty = y + view + 4;
            if (running == null) {
                liveShown = false;
                ui.text(ui.ellipsize(host.tr("punchy.menu.showcase.missing", clip.name()), ow, 0), tx, ty, Theme.WARN);
                return;
            }
            // Advancing before the preview makes the drawn frame show the updated time.
            advance(source, running);
            preview(source, running, clip, ox, y, ox + ow, y + view);
            ui.text(ui.ellipsize(running.name(), ow, Gfx.BOLD), tx, ty, Theme.TEXT, Gfx.BOLD);
            ty += ui.lineHeight() + 2;
            String note = found.note() == null ? "" : found.note();
            // The shown time is capped at the length, since a held or resting clip runs past its
            // end.
            ui.text(ui.ellipsize(host.tr("punchy.menu.showcase.time", Ui.format(Math.min(time, running.length()), 0.01),
                    Ui.format(running.length(), 0.01)) + "  " + note, ow, 0), tx, ty, Theme.TEXT_DIM);
            ty += ui.lineHeight() + 4;
            ui.button("showcase.play", tx, ty, 60, ROW,
                    host.tr(playing ? "punchy.menu.showcase.pause" : "punchy.menu.showcase.play"),
                    () -> playing = !playing);
            // Restart only rewinds; it leaves playing as it was.
            ui.button("showcase.restart", tx + 64, ty, 60, ROW, host.tr("punchy.menu.showcase.restart"), () -> time = 0f);
        }

        /** Moves the clip's time on by the frame's time at the clip's rate, looping or holding at its end. */
        private void advance(ShowcaseClips source, ShowcaseClips.Clip clip) {
            float now = ui.seconds();
            // The first frame after showing adds nothing, and gaps are capped at 0.1 s so a stall
            // doesn't make the clip jump.
            float dt = Float.isNaN(lastFrame) ? 0f : Math.min(0.1f, now - lastFrame);
            // The clock is updated even while paused, so resuming starts from a small dt.
            lastFrame = now;
            if (!playing) {
                return;
            }
            float timeline = clip.timelineSpeed(time);
            // A NaN timeline speed means the clip sets none at this time. The rate then falls back
            // to the multiplier divided by the source's speed, floored at 0.01: a multiplier of 1
            // with speed 2 plays at half rate.
            float rate = Float.isNaN(timeline) ? clip.multiplier() / Math.max(0.01f, source.animationSpeed()) : timeline;
            time += dt * rate;
            // The length is floored at 0.05, so a zero-length clip never wraps with a modulo by
            // zero.
            float length = Math.max(0.05f, clip.length());
            // A looping clip of length 1.0 at time 1.2 wraps to 0.2. A non-looping clip that
            // doesn't hold keeps counting to 1.5 and then restarts at 0; a holding clip never
            // resets.
            if (time > length) {
                // A clip that ends rests on its last frame for half a second before it plays again.
                time = clip.loop() ? time % length : clip.hold() || time < length + 0.5f ? time : 0f;
            }
        }

        private void preview(ShowcaseClips source, ShowcaseClips.Clip clip, SlotClip slotClip, int x0, int y0, int x1,
                int y1) {
            // Sampling is capped at the end, so a resting or held clip shows its last frame.
            float at = Math.min(time, clip.length());
            String type = slotClip.type() == null ? "" : slotClip.type().toLowerCase(Locale.ROOT);
            live.clip = clip.handle();
            live.time = at;
            // Traced through the tests: crossbow_shot gives 2, use_crossbow gives 1, use_bow gives
            // 1 and swing gives 0.
            live.use = type.contains("crossbow") && (type.contains("shot") || !type.startsWith("use")) ? 2
                    : type.startsWith("use") ? 1 : 0;
            live.alpha = 1f;
            live.item = null;
            live.x0 = x0;
            live.y0 = y0;
            live.x1 = x1;
            live.y1 = y1;
            // When the live hand renders, the reprojected arm is skipped; otherwise liveShown is
            // false and the arm below is drawn.
            liveShown = ui.gfx().liveHand(live);
            if (liveShown) {
                return;
            }
            // A new rig is built on every draw from the player's skin and arm width.
            ArmRig rig = new ArmRig(host.playerSkin(), host.slimArms());
            rig.view(x0, y0, x1, y1);
            // The camera follows its bone only when the source allows it, the clip has that track
            // and sampling succeeds; otherwise it gets null.
            rig.camera(source.v2CameraMovesView() && clip.hasTrack(CAMERA_BONE) && clip.sample(CAMERA_BONE, at, sample)
                    ? sample : null);
            boolean left = source.leftHanded();
            String bone = left ? "left_arm" : "right_arm";
            ui.clip(x0, y0, x1 - x0, y1 - y0);
            // The main arm carries the slot's item model; a failed sample passes null for its
            // pose.
            rig.arm(left, clip.sample(bone, at, sample) ? sample : null, heldModel(left), 1f);
            // The second arm is drawn only while the clip is dual-handed at this time, and always
            // without an item.
            if (clip.dualHanded(at)) {
                String otherBone = left ? "right_arm" : "left_arm";
                rig.arm(!left, clip.sample(otherBone, at, other) ? other : null, null, 1f);
            }
            rig.draw(ui.gfx());
            ui.unclip();
        }

        /** The model of the item the slot names, if it names one. */
        private ItemKey heldItem() {
            String mixSlot = slot();
            // specific:minecraft:bow gives minecraft:bow; kind slots name no item and give null.
            return mixSlot != null && mixSlot.startsWith("specific:") ? ItemKey.of(mixSlot.substring("specific:".length())) : null;
        }

        private punchy.client.menu.core.HeldModel heldModel(boolean left) {
            ItemKey item = heldItem();
            return item == null ? null : ui.gfx().heldModel(item, left);
        }
    }

    /** The blacklist: items whose hand gets no custom animation, picked from the catalogue. */
    private final class BlacklistPage implements MenuProvider.Page {
        private String query = "";

        @Override
        public void draw(Ui ui, int x, int y, int width, int height) {
            // A config without a list gets an empty one here. Nothing is saved until a change, and
            // the toggles below always have a list to change.
            if (backend.config().itemBlacklist == null) {
                backend.config().itemBlacklist = new ArrayList<>();
            }
            List<String> blocked = backend.config().itemBlacklist;
            ui.field("blacklist.search", x, y, width - 70, ROW, query, host.tr("punchy.menu.blacklist.search"),
                    text -> query = text);
            ui.text(host.tr("punchy.menu.blacklist.count", blocked.size()), x + width - 64, y + 5, Theme.TEXT_DIM);
            int top = y + ROW + 4;
            // Ids that no longer name an item are listed first, each as a button that removes it.
            // The loop runs over this separate list, not over blocked.
            List<String> missing = new ArrayList<>();
            for (String id : blocked) {
                if (!era.itemExists(id)) {
                    missing.add(id);
                }
            }
            for (String id : missing) {
                ui.button("blacklist.missing." + id, x, top, width, ROW,
                        host.tr("punchy.menu.blacklist.missing", id), () -> {
                            blocked.remove(id);
                            changeConfig();
                        });
                top += ROW + GAP;
            }
            // An empty query keeps the whole catalogue.
            String wanted = query.trim().toLowerCase(Locale.ROOT);
            List<CatalogEntry> rows = new ArrayList<>();
            for (CatalogEntry entry : catalog()) {
                if (wanted.isEmpty() || matches(entry, wanted)) {
                    rows.add(entry);
                }
            }
            int h = y + height - top;
            // Catalogue rows are ROW tall with no gap, unlike the rows of column.
            int offset = ui.scroll("blacklist.items", x, top, width, h, rows.size() * ROW);
            ui.clip(x, top, width, h);
            // Only the rows in view are drawn.
            for (int i = offset / ROW; i < rows.size() && i * ROW < offset + h; i++) {
                // With ROW 18, offset 40 and h 100, the loop draws rows 2 through 7, since 8 × 18
                // = 144 is past 140.
                CatalogEntry entry = rows.get(i);
                // Row 2 at offset 40 sits 4 above top and is cut by the clip.
                int ry = top + i * ROW - offset;
                // The icon falls back to the model of the item's own id.
                ui.gfx().item(entry.icon() != null ? entry.icon() : ItemKey.of(entry.id()), x + 1, ry + 1, 16);
                String label = entry.modName() == null ? entry.name() : entry.name() + " (" + entry.modName() + ")";
                ui.toggle("blacklist.item." + entry.id(), x + 20, ry, width - 26, ROW, label, blocked.contains(entry.id()),
                        on -> {
                            // The id is removed in both cases, so turning it on moves it to the
                            // end without adding a duplicate.
                            blocked.remove(entry.id());
                            if (on) {
                                blocked.add(entry.id());
                            }
                            changeConfig();
                        });
            }
            ui.unclip();
        }

        private static boolean matches(CatalogEntry entry, String wanted) {
            // Names and mod names are lower-cased before comparing, and the id is compared as
            // stored; the query is already trimmed and lower-cased.
            return entry.name().toLowerCase(Locale.ROOT).contains(wanted) || entry.id().contains(wanted)
                    || entry.modName() != null && entry.modName().toLowerCase(Locale.ROOT).contains(wanted);
        }
    }

    /** The hand editor and the controls, each a screen of its own. */
    private final class EditorPage implements MenuProvider.Page {
        @Override
        public void draw(Ui ui, int x, int y, int width, int height) {
            // paragraph returns its height, so the buttons start 4 below the text.
            int row = y + ui.paragraph(host.tr("punchy.menu.editor.about"), x, y, width, Theme.TEXT_DIM) + 4;
            ui.button("editor.open", x, row, Math.min(width, 180), ROW, host.tr("punchy.menu.editor.open"),
                    () -> host.setScreen(era.handEditor(host.menuScreen())));
            row += ROW + 10;
            // A null label means the key isn't bound, so the unbound text is shown instead.
            String key = host.keyLabel("key.punchy.open_main_menu");
            ui.text(host.tr("punchy.menu.editor.menu_key", key != null ? key : host.tr("punchy.menu.editor.unbound")), x,
                    row, Theme.TEXT);
            row += ui.lineHeight() + 4;
            ui.button("editor.controls", x, row, Math.min(width, 180), ROW, host.tr("punchy.menu.editor.controls"),
                    () -> host.setScreen(era.keyBindsScreen(host.menuScreen())));
        }
    }

    /** One of the config's switches. */
    private record Switch(String key, Predicate<PunchyConfig.Data> get, BiConsumer<PunchyConfig.Data, Boolean> set) {
    }

    /**
     * Each entry pairs a config field with its label key, punchy.menu.settings. followed by the
     * key. The list order is the settings page's row order.
     */
    private static final List<Switch> SWITCHES = List.of(
            new Switch("modEnabled", d -> d.modEnabled, (d, on) -> d.modEnabled = on),
            new Switch("enableParticles", d -> d.enableParticles, (d, on) -> d.enableParticles = on),
            new Switch("enableModelPartsGlow", d -> d.enableModelPartsGlow, (d, on) -> d.enableModelPartsGlow = on),
            new Switch("enableBlurGlowAtDark", d -> d.enableBlurGlowAtDark, (d, on) -> d.enableBlurGlowAtDark = on),
            new Switch("enableSwimAnimation", d -> d.enableSwimAnimation, (d, on) -> d.enableSwimAnimation = on),
            new Switch("disableResourcePackModelParts", d -> d.disableResourcePackModelParts,
                    (d, on) -> d.disableResourcePackModelParts = on),
            new Switch("disableArmPhysics", d -> d.disableArmPhysics, (d, on) -> d.disableArmPhysics = on),
            new Switch("disableNativeItemPhysics", d -> d.disableNativeItemPhysics, (d, on) -> d.disableNativeItemPhysics = on),
            new Switch("disableEnhancedFireArmEffects", d -> d.disableEnhancedFireArmEffects,
                    (d, on) -> d.disableEnhancedFireArmEffects = on));

    /** The mod's settings: its switches and the animation speed. */
    private final class SettingsPage implements MenuProvider.Page {
        @Override
        public void draw(Ui ui, int x, int y, int width, int height) {
            PunchyConfig.Data data = backend.config();
            // One extra row for the speed slider: 9 switches plus 1 make 10 rows, 200 tall.
            int offset = ui.scroll("settings", x, y, width, height, (SWITCHES.size() + 1) * (ROW + GAP));
            ui.clip(x, y, width, height);
            ui.push(0, -offset);
            int row = y;
            for (Switch s : SWITCHES) {
                ui.toggle("settings." + s.key(), x, row, width - 6, ROW, host.tr("punchy.menu.settings." + s.key()),
                        s.get().test(data), on -> {
                            // The live config object is changed in place, then saved and pushed.
                            s.set().accept(data, on);
                            changeConfig();
                        });
                row += ROW + GAP;
            }
            // The slider runs from 1 to 11 in steps of 0.5, and its double value is narrowed to
            // the float field.
            ui.slider("settings.animationSpeed", x, row, width - 6, ROW, host.tr("punchy.menu.settings.animationSpeed"),
                    data.animationSpeed, 1.0, 11.0, 0.5, value -> {
                        data.animationSpeed = (float) value;
                        changeConfig();
                    });
            ui.pop();
            ui.unclip();
        }
    }

    /** The menu's own preferences. */
    private final class PreferencesPage implements MenuProvider.Page {
        @Override
        public void draw(Ui ui, int x, int y, int width, int height) {
            int row = y;
            // Cycle entries follow the enums' declaration order, so the ordinal is the shown index
            // and a picked index maps back through values(): AUTO is 2.
            ui.cycle("prefs.size", x, row, width, ROW, host.tr("punchy.menu.prefs.size"),
                    names("punchy.menu.prefs.size.", MenuPrefs.MenuSize.values()), prefs.menuSize().ordinal(),
                    i -> prefs.setMenuSize(MenuPrefs.MenuSize.values()[i]));
            row += ROW + GAP;
            ui.cycle("prefs.motion", x, row, width, ROW, host.tr("punchy.menu.prefs.motion"),
                    names("punchy.menu.prefs.motion.", MenuPrefs.ReduceMotion.values()), prefs.reduceMotion().ordinal(),
                    i -> prefs.setReduceMotion(MenuPrefs.ReduceMotion.values()[i]));
            row += ROW + GAP;
            ui.toggle("prefs.sounds", x, row, width, ROW, host.tr("punchy.menu.prefs.sounds"), prefs.interfaceSounds(),
                    prefs::setInterfaceSounds);
            row += ROW + GAP;
            ui.toggle("prefs.pause", x, row, width, ROW, host.tr("punchy.menu.prefs.pause"), prefs.pauseWhileOpen(),
                    prefs::setPauseWhileOpen);
            // The extra 8 sets the folder button apart from the preferences.
            row += ROW + GAP + 8;
            ui.button("prefs.folder", x, row, Math.min(width, 160), ROW, host.tr("punchy.menu.prefs.folder"),
                    () -> host.openFolder(backend.configDirectory()));
        }

        /**
         * Each key is the prefix plus the lower-cased constant: SMALLER gives
         * punchy.menu.prefs.size.smaller.
         */
        private List<String> names(String prefix, Enum<?>[] values) {
            List<String> out = new ArrayList<>();
            for (Enum<?> value : values) {
                out.add(host.tr(prefix + value.name().toLowerCase(Locale.ROOT)));
            }
            return out;
        }
    }

    /** The mod's name, version and what it does. */
    private final class AboutPage implements MenuProvider.Page {
        @Override
        public void draw(Ui ui, int x, int y, int width, int height) {
            ui.text(host.tr("punchy.menu.title"), x, y, Theme.TEXT, Gfx.TITLE);
            String version = host.modVersion("punchy");
            int row = y + ui.lineHeight() + 4;
            // An unknown version is shown as "?".
            ui.text(host.tr("punchy.menu.about.version", version == null ? "?" : version), x, row, Theme.TEXT_DIM);
            row += ui.lineHeight() + 6;
            row += ui.paragraph(host.tr("punchy.menu.about.text"), x, row, width, Theme.TEXT) + 6;
            ui.button("about.copy", x, row, Math.min(width, 140), ROW, host.tr("punchy.menu.about.copy"),
                    () -> host.copy("Punchy " + version));
        }
    }
}
