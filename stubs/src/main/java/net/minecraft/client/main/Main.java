package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.joml.Vector3f;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.client.DrawLog;
import net.minecraft.client.world.BiomeHolder;

/**
 * Stand-in for the game's main: starts the client with a player in a level, loads the resources,
 * runs a few ticks, each followed by a frame, prints how the right arm was drawn, and ends.
 * Arguments: {@code --ticks N} (default 20), {@code --resourcePack DIR} (repeatable),
 * {@code --hold ITEM_ID} (put in the main hand), {@code --sprint} (run forward).
 * The level: {@code --weather clear|rain|thunder}, {@code --time TICKS} (day time),
 * {@code --biome ID} (where the player stands), {@code --stand-on BLOCK_ID} (the block under the
 * player); each value may end in {@code @TICK} to set it just before that tick instead of at the start.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        int ticks = 20;
        class_310 client = new class_310();
        client.joinLevel();
        Map<Integer, List<Runnable>> changes = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--ticks" -> ticks = Integer.parseInt(args[++i]);
                case "--resourcePack" -> client.resourcePacks.add(Path.of(args[++i]));
                case "--hold" -> client.field_1724.method_6122(class_1268.field_5808,
                    new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(args[++i]))));
                case "--sprint" -> {
                    client.field_1724.method_5728(true);
                    client.field_1724.method_18799(new class_243(0.0, 0.0, 0.28));
                }
                case "--weather" -> schedule(changes, args[i], args[++i], weather -> setWeather(client.field_1687, weather));
                case "--time" -> schedule(changes, args[i], args[++i], time -> client.field_1687.setDayTime(Long.parseLong(time)));
                case "--biome" -> schedule(changes, args[i], args[++i], biome -> client.field_1687.setBiome(
                    client.field_1724.method_24515(), new BiomeHolder(class_2960.method_60654(biome), new class_1959(), Set.of())));
                case "--stand-on" -> schedule(changes, args[i], args[++i], block -> client.field_1687.method_8501(
                    client.field_1724.method_24515().method_10074(),
                    class_7923.field_41175.method_17966(class_2960.method_60654(block)).orElseThrow().method_9564()));
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        client.method_1521();
        for (int tick = 1; tick <= ticks; tick++) {
            changes.getOrDefault(tick, List.of()).forEach(Runnable::run);
            client.method_1574();
            client.method_1523(true);
            Vector3f rotation = DrawLog.matrixOf(client.field_1773.field_4012.model.field_3401)
                .getEulerAnglesXYZ(new Vector3f());
            System.out.printf("tick %d: held %s, right arm rotated (%.1f, %.1f, %.1f) degrees%n", tick,
                client.field_1724.method_6047(), Math.toDegrees(rotation.x), Math.toDegrees(rotation.y),
                Math.toDegrees(rotation.z));
        }
    }

    /** Applies a level option's value just before the tick named after its {@code @}, else before the first tick. */
    private static void schedule(Map<Integer, List<Runnable>> changes, String option, String value, Consumer<String> apply) {
        int at = value.lastIndexOf('@');
        int tick = at < 0 ? 1 : Integer.parseInt(value.substring(at + 1));
        String set = at < 0 ? value : value.substring(0, at);
        changes.computeIfAbsent(tick, t -> new ArrayList<>()).add(() -> {
            apply.accept(set);
            System.out.printf("tick %d: %s %s%n", tick, option, set);
        });
    }

    private static void setWeather(class_1937 level, String weather) {
        switch (weather) {
            case "clear" -> level.setWeather(false, false);
            case "rain" -> level.setWeather(true, false);
            case "thunder" -> level.setWeather(true, true);
            default -> throw new IllegalArgumentException("unknown weather " + weather);
        }
    }
}
