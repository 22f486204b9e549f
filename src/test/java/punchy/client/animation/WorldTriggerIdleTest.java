/*
 * Sets the torch's idle clip from changes to the client's level and checks the clip's name. The
 * setup loads the test pack, keeps the client's level in a field so each test can change weather,
 * day time, biome or blocks near the origin, and puts the torch in the hand. The last test reads
 * the drawn right-arm rotation instead of the name, so the pick shows in the pose too.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.client.world.BiomeHolder;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.client.state.CustomAnimationResolver;

/**
 * Idle entries' world triggers: the test pack's torch has one idle per trigger kind, checked in
 * that order (under water, in water, desert, on stone, night, rain), and the clear-weather idle last.
 */
class WorldTriggerIdleTest {

    private class_310 client;
    private class_1937 level;

    /** A player at the origin of a clear plains level at day time 0, holding the torch. */
    @BeforeEach
    void start() {
        // The level is read from the client that startWithTestPack returns, so that call must come
        // first.
        this.client = IdleClipTest.startWithTestPack();
        this.level = this.client.field_1687;
        IdleClipTest.hold(this.client, "minecraft:torch");
    }

    /**
     * Resolves again on every call, so a level change made just before shows up in the next
     * answer.
     */
    private String idle() {
        return CustomAnimationResolver.resolveIdleClip(this.client, class_1268.field_5808).getName();
    }

    @Test
    void weatherPicksTheRainOrTheClearIdle() {
        assertEquals("torch_idle_clear", idle());
        this.level.setWeather(true, false);
        assertEquals("torch_idle_rain", idle());
    }

    @Test
    void timeWindowHoldsOnEveryDay() {
        // 42000 is one full day past 18000 and 30000 one day past 6000, so the trigger has to take
        // the time within the day, not the raw count.
        this.level.setDayTime(24000L + 18000L);
        assertEquals("torch_idle_night", idle());
        this.level.setDayTime(24000L + 6000L);
        assertEquals("torch_idle_clear", idle());
    }

    @Test
    void biomeCountsOnlyWhereThePlayerStands() {
        BiomeHolder desert = new BiomeHolder(class_2960.method_60654("minecraft:desert"), new class_1959(), Set.of());
        // (2, 0, 0) is two blocks off the origin where the player stands, so the desert there must
        // not change the idle.
        this.level.setBiome(new class_2338(2, 0, 0), desert);
        assertEquals("torch_idle_clear", idle());
        this.level.setBiome(class_2338.field_10980, desert);
        assertEquals("torch_idle_desert", idle());
    }

    @Test
    void blockCountsOnlyUnderThePlayer() {
        // method_10074 of the origin is the block the stone test looks at; a field_10382 block
        // there triggers nothing, while stone looked up by id gives torch_idle_stone.
        class_2338 below = class_2338.field_10980.method_10074();
        this.level.method_8501(below, class_2246.field_10382.method_9564());
        assertEquals("torch_idle_clear", idle());
        this.level.method_8501(below, class_7923.field_41175.method_63535(class_2960.method_60654("minecraft:stone")).method_9564());
        assertEquals("torch_idle_stone", idle());
    }

    @Test
    void waterAtTheFeetOrTheBodysEdgeIsInWaterAndAtTheEyesIsInside() {
        // A field_10382 block at x = -1 already gives torch_idle_wet; it is set back to
        // field_10124 before the next placement, so only the block at the origin counts.
        this.level.method_8501(new class_2338(-1, 0, 0), class_2246.field_10382.method_9564());
        assertEquals("torch_idle_wet", idle());
        this.level.method_8501(new class_2338(-1, 0, 0), class_2246.field_10124.method_9564());
        this.level.method_8501(class_2338.field_10980, class_2246.field_10382.method_9564());
        assertEquals("torch_idle_wet", idle());
        // One block up from the origin reaches eye height, which turns wet into submerged because
        // the under-water trigger is checked before the in-water one.
        this.level.method_8501(class_2338.field_10980.method_10086(1), class_2246.field_10382.method_9564());
        assertEquals("torch_idle_submerged", idle());
    }

    @Test
    void rainStartingMidRunSwitchesTheDrawnIdle() {
        // torch_idle_clear holds the right arm at X -30 degrees, torch_idle_rain at Z 40.
        Vector3f clear = IdleClipTest.armAfter(this.client, 10);
        assertEquals(-30.0f, clear.x, 0.5f);
        assertEquals(0.0f, clear.z, 0.5f);
        // Rain starts within the same run with no restart, and the next ten steps must draw the
        // rain idle's pose, checked within 0.5 degrees.
        this.level.setWeather(true, false);
        Vector3f rain = IdleClipTest.armAfter(this.client, 10);
        assertEquals(0.0f, rain.x, 0.5f);
        assertEquals(40.0f, rain.z, 0.5f);
    }
}
