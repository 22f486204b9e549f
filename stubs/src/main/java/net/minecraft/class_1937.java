package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.world.BiomeHolder;

/**
 * Stand-in for the game's level (Level): blocks by position (air elsewhere), the biome by
 * position (plains elsewhere), weather and time.
 */
public class class_1937 {

    /** random */
    public final class_5819 field_9229 = class_5819.method_43047();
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
        // Only stores the state; the game's setBlockAndUpdate also notifies neighbours and
        // clients.
        this.blocks.put(pos.method_10062(), state);
        return true;
    }

    /**
     * clip: walks the blocks the segment passes through, in order, and stops at the first solid
     * one, where the segment enters it.
     */
    public class_3965 method_17742(class_3959 context) {
        double[] from = {context.from.field_1352, context.from.field_1351, context.from.field_1350};
        double[] delta = {context.to.field_1352 - from[0], context.to.field_1351 - from[1], context.to.field_1350 - from[2]};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] across = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(from[a]);
            step[a] = delta[a] > 0 ? 1 : -1;
            across[a] = delta[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / delta[a]);
            double edge = delta[a] > 0 ? cell[a] + 1 - from[a] : from[a] - cell[a];
            next[a] = delta[a] == 0 ? Double.POSITIVE_INFINITY : edge * across[a];
        }
        double t = 0.0;
        while (t <= 1.0) {
            // Any solid block counts as a full cube; the game's clip tests each block's shape as
            // the context asks, and can stop on fluids.
            if (method_8320(new class_2338(cell[0], cell[1], cell[2])).method_51366()) {
                return new class_3965(new class_243(from[0] + delta[0] * t, from[1] + delta[1] * t, from[2] + delta[2] * t), false);
            }
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[a];
            next[a] += across[a];
            cell[a] += step[a];
        }
        return new class_3965(context.to, true);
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

    /** dimensionType: the overworld's, with a sky. */
    public class_2874 method_8597() {
        return new class_2874(true);
    }

    /**
     * getSkyDarken: how much the sky light is dimmed, 0 (day) to 11 (night, from day time 13000 to
     * 23000); rain dims it by at least 3.
     */
    public int method_8594() {
        long time = Math.floorMod(this.dayTime, 24000L);
        // A step here; the game's darkening eases in and out with the sun's angle, and thunder
        // dims it further.
        int darken = time >= 13000L && time < 23000L ? 11 : 0;
        return this.raining ? Math.max(darken, 3) : darken;
    }

    /** addParticle: the stand-in has no particle engine, so a particle added to the level is not kept. */
    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
    }
}
