package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.world.BiomeHolder;

/**
 * Stand-in for the game's level (Level): blocks by position (air elsewhere), the biome by
 * position (plains elsewhere), weather and time.
 */
public class class_1937 {

    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, BiomeHolder> biomes = new HashMap<>();
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    /** Advances the level by one tick. */
    public void method_18765() {
        this.gameTime++;
        this.dayTime++;
    }

    /** getGameTime */
    public long method_75260() {
        return this.gameTime;
    }

    /** getDayTime */
    public long method_8532() {
        return this.dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** getBlockState */
    public class_2680 method_8320(class_2338 pos) {
        return this.blocks.getOrDefault(pos.method_10062(), class_2246.field_10124.method_9564());
    }

    /** setBlockAndUpdate */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        this.blocks.put(pos.method_10062(), state);
        return true;
    }

    /** getFluidState: water where a water block stands. */
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_27852(class_2246.field_10382)
            ? class_3612.field_15910.method_15785() : class_3612.field_15906.method_15785();
    }

    /** getBiome */
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return this.biomes.getOrDefault(pos.method_10062(), BiomeHolder.PLAINS);
    }

    public void setBiome(class_2338 pos, BiomeHolder biome) {
        this.biomes.put(pos.method_10062(), biome);
    }

    /** isRaining */
    public boolean method_8419() {
        return this.raining;
    }

    /** isThundering */
    public boolean method_8546() {
        return this.thundering;
    }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }
}
