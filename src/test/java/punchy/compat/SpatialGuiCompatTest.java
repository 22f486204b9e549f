package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_630;
import net.minecraft.class_7923;
import net.minecraft.client.DrawLog;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import punchy.client.TestClient;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.glow.GlowIris;

/**
 * The hand over inventory screens (the test pack's spatial_gui_compat entry plays gui_reach),
 * through the game's mouse, tick and frame.
 */
class SpatialGuiCompatTest {

    private class_310 client;
    private class_630 rightArm;

    @BeforeEach
    void start() {
        this.client = TestClient.start(TestClient.TEST_PACK);
        this.client.field_1724.method_6122(class_1268.field_5808, stack("iron_sword", 1));
        this.rightArm = this.client.field_1773.field_4012.model.field_3401;
        this.client.method_1574();
    }

    private static class_1799 stack(String id, int count) {
        return new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id)), count);
    }

    private <T extends class_465> T open(T screen) {
        this.client.method_1507(screen);
        return screen;
    }

    /** Moves the pointer onto the menu's slot. */
    private void pointAt(class_465 screen, int index) {
        class_1735 slot = screen.method_17577().field_7761.get(index);
        // Slot coordinates are relative to the screen's left and top; adding 8 hits the middle of
        // a 16-pixel slot, so a slot at x 8 on a screen whose left is 100 is pointed at x 116.
        this.client.field_1729.moveTo(screen.field_2776 + slot.field_7873 + 8, screen.field_2800 + slot.field_7872 + 8);
    }

    private void click(double x, double y) {
        this.client.field_1729.moveTo(x, y);
        this.client.field_1729.click(0);
    }

    private static long plays() {
        // A new id for each clip started, so the difference between two readings counts plays.
        return PunchyAnimationManager.POSE_HANDLER.getPlaybackId();
    }

    private void frames(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.client.method_1574();
            this.client.method_1523(true);
        }
    }

    @Test
    void aSlotClickInTheOpenInventoryPlaysTheSpatialGuiClip() {
        class_490 screen = open(new class_490(this.client.field_1724));
        pointAt(screen, 0);
        this.client.field_1729.click(0);
        // The click picked the sword up onto the cursor, and that started gui_reach.
        assertEquals("1 minecraft:iron_sword", screen.method_17577().method_34255().toString());
        assertEquals("gui_reach", PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getName());
        // gui_reach turns the arm to (-20, 35, 0) degrees (in its Euler order) 0.3 s in, after its 0.2 s blend-in.
        frames(10);
        // 10 ticks is 0.5 s; read back in XYZ order the same rotation splits as about -24 and
        // 32.6, hence the 1-degree tolerance.
        Vector3f angles = DrawLog.matrixOf(this.rightArm).getEulerAnglesXYZ(new Vector3f());
        assertEquals(-24.0, Math.toDegrees(angles.x), 1.0);
        assertEquals(32.6, Math.toDegrees(angles.y), 1.0);
    }

    @Test
    void withoutIrisNoneOfTheIrisPathsRun() {
        assertThrows(ClassNotFoundException.class, () -> Class.forName("net.irisshaders.iris.pathways.HandRenderer", false,
            Thread.currentThread().getContextClassLoader()));
        assertFalse(GlowIris.shaderPackInUse());
        open(new class_490(this.client.field_1724));
        assertTrue(SpatialGuiCompat.isHandlingScreen(this.client));
        frames(1);
        // Drawn once, by the game's hand pass: no late second draw.
        assertEquals(List.of("hand"), DrawLog.passesOf(this.rightArm));
    }

    /** Runs with the Iris stand-in, whose shader pack is in use. */
    @Test
    @Tag("iris")
    void withIrisAndAShaderPackTheHandOverAnInventoryIsDrawnLateInsteadOfInIrissPasses() {
        assertTrue(GlowIris.shaderPackInUse());
        frames(1);
        assertEquals(List.of("iris hand"), DrawLog.passesOf(this.rightArm));
        open(new class_490(this.client.field_1724));
        frames(1);
        // Iris's passes are skipped and the game's hand pass (which Iris empties) draws the hand late, once.
        assertEquals(List.of("hand"), DrawLog.passesOf(this.rightArm));
        this.client.method_1507(null);
        frames(1);
        assertEquals(List.of("iris hand"), DrawLog.passesOf(this.rightArm));
    }

    @Test
    void aDragPlaysOncePerNewSlotAndAClickThatChangesNoStackNothing() {
        // Eight apples in inventory slot 9, which the inventory screen shows as its slot 9.
        this.client.field_1724.method_31548().method_5447(9, stack("apple", 8));
        class_490 screen = open(new class_490(this.client.field_1724));
        long before = plays();
        pointAt(screen, 10);
        // Clicking the empty slot 10 with nothing on the cursor changes no stack, so nothing
        // plays.
        this.client.field_1729.click(0);
        assertEquals(before, plays());
        pointAt(screen, 9);
        this.client.field_1729.click(0);
        assertEquals(before + 1, plays());
        pointAt(screen, 10);
        this.client.field_1729.press(0);
        pointAt(screen, 11);
        pointAt(screen, 10);
        pointAt(screen, 12);
        pointAt(screen, 11);
        // Slots 11 and 12 are new to the drag; going back over 10 or 11 plays nothing, so the
        // count rises by two.
        assertEquals(before + 3, plays());
        this.client.field_1729.release();
        assertEquals(before + 3, plays());
        // The eight apples spread over slots 10, 11 and 12, two are left on the cursor.
        assertEquals("2 minecraft:apple", screen.method_17577().method_34255().toString());
        assertEquals("2 minecraft:apple", screen.method_17577().field_7761.get(12).method_7677().toString());
    }

    @Test
    void aCreativeTabClickPlaysAndSoDoesTakingAPaletteItemOnce() {
        class_481 screen = open(new class_481(this.client.field_1724));
        long before = plays();
        // The third tab's middle: two steps of 27 from the left edge plus 13, and 14 pixels above
        // the top.
        click(screen.field_2776 + 2 * 27 + 13, screen.field_2800 - 14);
        assertEquals(before + 1, plays());
        pointAt(screen, 0);
        // Taking from the palette puts an apple on the cursor and plays once more, not twice.
        this.client.field_1729.click(0);
        assertEquals("1 minecraft:apple", screen.method_17577().method_34255().toString());
        assertEquals(before + 2, plays());
    }

    @Test
    void theRecipeBookAndItsButtonPlayButNothingPlaysWithoutAScreen() {
        class_490 screen = open(new class_490(this.client.field_1724));
        long before = plays();
        // The recipe book button, 114 right of the left edge and 13 above the screen's vertical
        // middle.
        click(screen.field_2776 + 114, screen.field_22790 / 2 - 13);
        assertEquals(before + 1, plays());
        // A point 90 left of the menu, inside the recipe book panel the button opened.
        click(screen.field_2776 - 90, screen.field_2800 + 50);
        assertEquals(before + 2, plays());
        this.client.method_1507(null);
        // With no screen open, a direct call starts nothing.
        SpatialGuiCompat.onInterfaceControlClicked();
        assertEquals(before + 2, plays());
    }
}
