/*
 * Tests HandEditorData against the live tuning config: how group names are cleaned and checked,
 * which profiles a write of pose fields reaches for each target and scope, and saving a profile
 * file and reading it back. Every test starts from default tuning with an iron sword in the main
 * hand and ends by deleting the saved profile and the config that names it. The static helpers are
 * public so other tests can reuse this setup.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.menu.core.ui.HandEditorModel.Group;
import punchy.client.menu.core.ui.HandEditorModel.GroupProblem;
import punchy.client.menu.core.ui.HandEditorModel.Scope;
import punchy.client.menu.core.ui.HandEditorModel.Target;
import punchy.client.render.ToolKindResolverTest;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class HandEditorDataTest {

    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("punchy");

    /**
     * JUnit makes a new instance per test, so each test gets its own model.
     */
    private final HandEditorData model = new HandEditorData();

    /** A right-handed player holding an iron sword in the main hand, on the default tuning. */
    public static void holdSword() {
        // With no active profile, the reload that follows loads no saved profile.
        PunchyConfig.get().activeTuningProfile = null;
        PunchyTuningConfig.reload(null);
        class_310 client = new class_310();
        client.joinLevel();
        client.field_1724.method_6122(class_1268.field_5808, ToolKindResolverTest.stack("iron_sword"));
    }

    /** Drops the saved profile and the config that names it. */
    public static void forgetProfile(String name) throws IOException {
        Files.deleteIfExists(CONFIG.resolve("profiles/" + name + ".json"));
        Files.deleteIfExists(CONFIG.resolve("config.json"));
        PunchyConfig.load();
    }

    @BeforeEach
    void setUp() {
        holdSword();
    }

    @AfterEach
    void tearDown() throws IOException {
        forgetProfile("test_poses");
    }

    /** The held pose of the item in the right hand. */
    public static ToolTuning.Profile right(String item) {
        return ToolTuning.resolveProfile(ToolKindResolverTest.stack(item), ToolKind.SWORD, false);
    }

    static float[] edited(float[] before, int field, float value) {
        // Cloned so the before array stays as read; write is given both arrays.
        float[] after = before.clone();
        after[field] = value;
        return after;
    }

    @Test
    void groupNamesProblemsAndPackGroups() {
        // Upper-cased, with space, hyphen and dot each becoming an underscore and the trailing !
        // dropped: "my tool-set.v2!" gives MY_TOOL_SET_V2, while "!?" leaves nothing, hence
        // NO_NAME below.
        assertEquals("MY_TOOL_SET_V2", model.groupName("my tool-set.v2!"));
        List<String> blades = List.of("minecraft:iron_sword", "minecraft:diamond_sword");
        assertEquals(GroupProblem.NO_NAME, model.checkGroup(null, model.groupName("!?"), blades));
        assertEquals(GroupProblem.KIND_NAME, model.checkGroup(null, "axe", blades));
        assertTrue(model.saveGroup(null, "BLADES", blades));
        // Names clash case-insensitively, but a group may keep its own name when edited.
        assertEquals(GroupProblem.TAKEN, model.checkGroup(null, "blades", blades));
        assertEquals(GroupProblem.NONE, model.checkGroup("BLADES", "BLADES", blades));
        assertEquals(GroupProblem.NO_ITEMS, model.checkGroup(null, "EMPTY", List.of()));
        assertEquals(new Group("BLADES", 2, true, false, true), model.groups("minecraft:iron_sword").get(0));
        assertTrue(model.deleteGroup("blades"));

        // A group set on the tuning directly, as a pack would give it: it is listed but cannot be
        // deleted.
        PunchyTuningConfig.current().customGroups = Map.of("Picks", List.of("minecraft:iron_pickaxe"));
        assertEquals(List.of(new Group("Picks", 1, false, true, false)), model.groups(null));
        assertFalse(model.deleteGroup("Picks"));
        // Editing it under a new name saves an override; deleting that brings the pack's one-item
        // list back under its old name.
        assertTrue(model.saveGroup("Picks", "PICKS", List.of("minecraft:stone_pickaxe", "minecraft:iron_pickaxe")));
        assertEquals(List.of(new Group("PICKS", 2, false, true, true)), model.groups(null));
        assertTrue(model.deleteGroup("PICKS"));
        assertEquals(List.of("minecraft:iron_pickaxe"), model.groupItems("Picks"));
    }

    @Test
    void writesReachTheItemItsTagOrAllAndTheArm() {
        float[] before = model.read(Target.ITEM, Scope.ITEM, null, false);
        // Field 0 is offX, 1 offY, 2 offZ; an item-scope write reaches only the held iron sword.
        assertTrue(model.write(Target.ITEM, Scope.ITEM, null, false, before, edited(before, 0, 0.5f)));
        assertEquals(0.5f, right("iron_sword").offX);
        assertEquals(0f, right("diamond_sword").offX);

        before = model.read(Target.ITEM, Scope.TAG, "minecraft:swords", false);
        assertEquals(0.5f, before[0]);
        assertTrue(model.write(Target.ITEM, Scope.TAG, "minecraft:swords", false, before, edited(before, 1, 0.25f)));
        // The sword's own offX survives the tag write, while both swords take the tag's offY.
        assertEquals(0.5f, right("iron_sword").offX);
        assertEquals(0.25f, right("diamond_sword").offY);
        assertEquals(0.25f, right("iron_sword").offY);

        before = model.read(Target.ITEM, Scope.ALL, null, false);
        assertTrue(model.write(Target.ITEM, Scope.ALL, null, false, before, edited(before, 2, 0.1f)));
        // Scope ALL writes the global item tuning, which the sword then shows for offZ.
        assertEquals(0.1f, ToolTuning.getGlobal(false).offZ);
        assertEquals(0.1f, right("iron_sword").offZ);

        before = model.read(Target.ARM, Scope.ALL, null, false);
        assertTrue(model.write(Target.ARM, Scope.ALL, null, false, before, edited(before, 0, 0.2f)));
        assertEquals(0.2f, ArmToolTuning.getGlobal(false).offX);
        assertNull(model.read(Target.LINE, Scope.ITEM, null, false));
    }

    @Test
    void aSavedProfileIsReadBackOnReloadAndANameOutsideItsFolderIsRefused() {
        float[] before = model.read(Target.ITEM, Scope.ITEM, null, false);
        model.write(Target.ITEM, Scope.ITEM, null, false, before, edited(before, 0, 0.4f));
        // A name that climbs out of the profiles folder is refused.
        assertFalse(model.save("../escape"));
        assertTrue(model.save("test_poses"));
        // Dropping to the defaults shows the edit lives in the saved file; the reload then brings
        // it back because the saved config now names that profile.
        PunchyTuningConfig.applyLoadedDefaultsOnly();
        assertEquals(0f, right("iron_sword").offX);
        PunchyTuningConfig.reload(null);
        assertEquals(0.4f, right("iron_sword").offX);
    }
}
