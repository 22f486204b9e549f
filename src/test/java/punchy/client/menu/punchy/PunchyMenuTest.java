package punchy.client.menu.punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.menu.api.MenuProvider;
import punchy.client.menu.core.FakeGfx;
import punchy.client.menu.core.FakeHost;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.ui.Ui;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

class PunchyMenuTest {

    private final class_310 client = new class_310();
    private final PunchyStatics backend = new PunchyStatics();
    private int applied;
    private int ticks;

    /** The game side as far as the mix page reaches it. */
    private final PunchyEra era = new PunchyEra() {
        @Override
        public MixEra mixEra() {
            return MixEra.M2_DEBOUNCED;
        }

        @Override
        public void applyMaps() {
            applied++;
        }

        @Override
        public void tick() {
            ticks++;
        }

        @Override
        public void pushRuntime(PunchyConfig.Data data) {
        }

        @Override
        public Object handEditor(Object menuScreen) {
            return null;
        }

        @Override
        public Object keyBindsScreen(Object menuScreen) {
            return null;
        }

        @Override
        public String heldSlot(List<String> slotIds) {
            return slotIds.contains("kind:sword") ? "kind:sword" : null;
        }

        @Override
        public List<String> clipNames(String slot, String option) {
            return PunchyTuningConfig.getMixPackSlotClipNames(slot, option);
        }

        @Override
        public List<SlotClip> slotClips(String slot, String option) {
            return List.of();
        }

        @Override
        public String readResource(String id) {
            return null;
        }

        @Override
        public List<CatalogEntry> blacklistCatalog() {
            return List.of();
        }

        @Override
        public boolean itemExists(String id) {
            return true;
        }

        @Override
        public ShowcaseClips showcaseClips() {
            return null;
        }
    };

    @BeforeEach
    void loadPack() throws Exception {
        client.resourcePacks.add(Path.of(getClass().getResource("/tuning_pack").toURI()));
        client.method_1521();
        PunchyTuningConfig.reload(client.method_1478());
    }

    @AfterEach
    void dropProfile() throws IOException {
        Files.deleteIfExists(backend.configDirectory().resolve("profiles").resolve(PunchyStatics.PROFILE + ".json"));
        Files.deleteIfExists(backend.configDirectory().resolve("config.json"));
        PunchyConfig.load();
        PunchyTuningConfig.reload(null);
    }

    @Test
    void aMixChoiceIsKeptInTheProfileAndAppliedOnceItSettles() {
        FakeHost host = new FakeHost();
        Ui ui = new Ui(host, new FakeGfx());
        PunchyMenu menu = new PunchyMenu(host, ui, backend, era, MenuPrefs.load(backend.configDirectory().resolve("menu_prefs.json")));
        MenuProvider.Page mix = menu.provider().tabs().get(0).page();
        ui.begin();
        mix.draw(ui, 0, 0, 300, 200);
        ui.end();
        // "Pack default", the first button beside the slot list, under the heading.
        float x = PunchyMenu.LIST_WIDTH + 20;
        float y = ui.lineHeight() + 8;
        ui.input(new InputEvent.MouseDown(x, y, InputEvent.Button.LEFT, 0));
        ui.input(new InputEvent.MouseUp(x, y, InputEvent.Button.LEFT, 0));
        assertNull(backend.mixOption("kind:sword"));

        menu.tick();
        assertEquals(0, applied);
        host.nanos += 1_000_000_000L;
        menu.tick();
        assertEquals(1, applied);
        assertEquals(2, ticks);

        PunchyTuningConfig.reload(client.method_1478());
        assertNull(backend.mixOption("kind:sword"));
        backend.setMixOption("kind:sword", "heavy");
        PunchyTuningConfig.reload(client.method_1478());
        assertEquals("heavy", backend.mixOption("kind:sword"));
    }
}
