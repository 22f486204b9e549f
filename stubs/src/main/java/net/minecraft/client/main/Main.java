package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1536;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_811;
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
 * Using items: {@code --offhand ITEM_ID} (put in the off hand), {@code --use FROM-TO} (hold the use key from
 * tick FROM to tick TO, then let go; repeatable), {@code --use-offhand FROM-TO} (the same, using
 * the off hand's item), {@code --swim} (in deep water, moving forward), {@code --fall-into-water
 * TICK} (from that tick, fall toward water far below), {@code --blocked-hit TICK DISTANCE} (a
 * shield-block sound plays that far from the player). Held items: {@code --fall BLOCKS} (start that
 * high above a stone floor, falling), {@code --on-fire}, {@code --cast TICK} (cast the held fishing
 * rod at that tick). It also prints the left arm, the player's use, water and fall state, each
 * arm's held item as drawn (its centre and rotation; an item drawn from parts, each part with its
 * matrix), the fishing line's start and the fire overlay. {@code --move FROM-TO} walks forward
 * from tick FROM to tick TO, then stops.
 * Screens: {@code --key NAME@TICK} (press and let go the key mapping named so, before that tick),
 * {@code --click X,Y@TICK} (click the left button there, in GUI pixels), {@code --type TEXT@TICK} (type
 * the text into the open screen), {@code --screen-text} (print the open screen's title and the texts
 * it drew, with where each starts, each frame they change), {@code --close-screen TICK} (press Escape
 * on the open screen before that tick); while a screen is open, {@code --attack} leaves the attack key up.
 * Resource packs: {@code --available-pack DIR} (offered to choose, not selected); a change of the
 * selected packs is printed with the options it saved.
 * {@code --iris}: the launcher loads the Iris stand-in, whose shader pack is in use.
 * Inventory: {@code --open-inventory TICK} (open the player's inventory before that tick),
 * {@code --click-slot N@TICK} (click the left button on the open menu's slot N). With either, or with
 * {@code --iris}, each tick also prints the frame's passes, those that drew the right arm, and the
 * stack on the cursor.
 * Attacks: {@code --attack TICK[,TICK...]} (press the attack key at air at each tick; presses on
 * ticks next to each other are one held press), {@code --attack-entity TICK} (press it aimed at an
 * entity two blocks ahead), {@code --crit} (start 10 blocks above a stone floor, falling, so an early
 * hit on an entity is critical), {@code --mine FROM-TO} (hold it aimed at a stone block ahead from
 * tick FROM to tick TO), {@code --interact TICK BLOCK_ID} (press the use key aimed at that block put
 * ahead, e.g. a chest, which opens), {@code --jump TICK[,TICK...]} (hold the jump key that tick, over a
 * stone floor).
 */
public final class Main {

    private Main() {
    }

    /** A span of ticks the use key is held, and the hand whose item is used. */
    private record Use(int from, int to, class_1268 hand) {
    }

    /** The block ahead of the player that attacks and uses aim at. */
    private static final class_2338 AHEAD = new class_2338(0, 1, 2);

    public static void main(String[] args) {
        int ticks = 20;
        int castTick = -1;
        boolean onFire = false;
        // This joins a level at once, unlike the game, which starts at its title screen unless
        // given quick-play arguments.
        class_310 client = new class_310();
        client.joinLevel();
        Map<Integer, List<Runnable>> changes = new HashMap<>();
        List<Use> uses = new ArrayList<>();
        List<Use> moves = new ArrayList<>();
        int fallTick = -1;
        int hitTick = -1;
        double hitDistance = 0.0;
        boolean screenText = false;
        Set<Integer> attacks = new HashSet<>();
        Set<Integer> jumps = new HashSet<>();
        List<Use> mines = new ArrayList<>();
        boolean handPasses = false;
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
                case "--offhand" -> client.field_1724.method_6122(class_1268.field_5810, item(args[++i]));
                case "--use" -> uses.add(use(args[++i], class_1268.field_5808));
                case "--use-offhand" -> uses.add(use(args[++i], class_1268.field_5810));
                case "--swim" -> {
                    water(client, -16, 3);
                    client.field_1724.method_24830(false);
                    client.field_1690.field_1894.method_23481(true);
                }
                case "--fall-into-water" -> fallTick = Integer.parseInt(args[++i]);
                case "--blocked-hit" -> {
                    hitTick = Integer.parseInt(args[++i]);
                    hitDistance = Double.parseDouble(args[++i]);
                }
                case "--fall" -> {
                    client.field_1687.method_8501(new class_2338(0, -1, 0),
                        class_7923.field_41175.method_63535(class_2960.method_60654("stone")).method_9564());
                    client.field_1724.method_5814(0.0, Double.parseDouble(args[++i]), 0.0);
                    client.field_1724.method_24830(false);
                }
                case "--on-fire" -> {
                    onFire = true;
                    client.field_1724.method_20803(Integer.MAX_VALUE);
                }
                case "--cast" -> castTick = Integer.parseInt(args[++i]);
                case "--move" -> moves.add(use(args[++i], class_1268.field_5808));
                case "--key" -> schedule(changes, args[i], args[++i], name -> pressKey(client, name));
                case "--click" -> schedule(changes, args[i], args[++i], at -> {
                    String[] xy = at.split(",");
                    client.field_1729.moveTo(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
                    client.field_1729.click(0);
                });
                case "--type" -> schedule(changes, args[i], args[++i], text -> client.field_1774.type(text));
                case "--close-screen" -> schedule(changes, args[i], "escape@" + args[++i], key -> {
                    client.field_1774.press(GLFW.GLFW_KEY_ESCAPE);
                    client.field_1774.release(GLFW.GLFW_KEY_ESCAPE);
                });
                case "--screen-text" -> screenText = true;
                case "--available-pack" -> client.method_1520().add(Path.of(args[++i]));
                case "--iris" -> handPasses = true;
                case "--open-inventory" -> {
                    handPasses = true;
                    int at = Integer.parseInt(args[++i]);
                    changes.computeIfAbsent(at, t -> new ArrayList<>()).add(() -> {
                        client.method_1507(new class_490(client.field_1724));
                        System.out.printf("tick %d: the inventory opens%n", at);
                    });
                }
                case "--click-slot" -> {
                    handPasses = true;
                    schedule(changes, args[i], args[++i], slot -> clickSlot(client, Integer.parseInt(slot)));
                }
                case "--attack" -> {
                    for (String tick : args[++i].split(",")) {
                        attacks.add(Integer.parseInt(tick));
                        schedule(changes, "--attack", "air@" + tick, air -> client.field_1765 = null);
                    }
                }
                case "--attack-entity" -> {
                    attacks.add(Integer.parseInt(args[++i]));
                    class_1297 entity = new class_1297(client.field_1687);
                    entity.method_5814(0.5, 0.0, 2.5);
                    schedule(changes, "--attack", "entity@" + args[i], target -> client.field_1765 = new class_3966(entity));
                }
                case "--crit" -> {
                    client.field_1687.method_8501(new class_2338(0, -1, 0),
                        class_7923.field_41175.method_63535(class_2960.method_60654("stone")).method_9564());
                    client.field_1724.method_5814(0.0, 10.0, 0.0);
                    client.field_1724.method_24830(false);
                }
                case "--mine" -> {
                    Use mine = use(args[++i], class_1268.field_5808);
                    mines.add(mine);
                    schedule(changes, "--mine", "minecraft:stone@" + mine.from(), block -> aimAt(client, block));
                }
                case "--interact" -> {
                    int tick = Integer.parseInt(args[++i]);
                    uses.add(new Use(tick, tick, class_1268.field_5808));
                    schedule(changes, "--interact", args[++i] + "@" + tick, block -> aimAt(client, block));
                }
                case "--jump" -> {
                    client.field_1687.method_8501(new class_2338(0, -1, 0),
                        class_7923.field_41175.method_63535(class_2960.method_60654("stone")).method_9564());
                    for (String tick : args[++i].split(",")) {
                        jumps.add(Integer.parseInt(tick));
                    }
                }
                // An unknown argument ends the run here, unlike the game's main, which logs the
                // arguments it does not recognise and goes on.
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        client.method_1521();
        Shown shown = null;
        List<String> selectedPacks = List.copyOf(client.method_1520().method_29210());
        // Unlike the game's loop, which runs until the player quits and draws frames at its own
        // rate beside twenty ticks a second, exactly one frame follows each tick here.
        for (int tick = 1; tick <= ticks; tick++) {
            changes.getOrDefault(tick, List.of()).forEach(Runnable::run);
            class_746 player = client.field_1724;
            boolean useDown = false;
            boolean offhandPress = false;
            for (Use use : uses) {
                if (tick >= use.from() && tick <= use.to()) {
                    useDown = true;
                    offhandPress |= tick == use.from() && use.hand() == class_1268.field_5810;
                }
            }
            // Key mappings are set down or up directly for each tick here, where in the game they
            // follow the keyboard and mouse events from GLFW.
            client.field_1690.field_1904.method_23481(useDown);
            // The off hand's press goes to its item, whose use decides (a bow needs an arrow, a loaded crossbow fires).
            if (offhandPress && client.field_1690.field_1904.method_1436()) {
                player.method_6079().method_7909().method_7836(client.field_1687, player, class_1268.field_5810);
            }
            boolean attackDown = attacks.contains(tick);
            for (Use mine : mines) {
                attackDown |= tick >= mine.from() && tick <= mine.to();
            }
            client.field_1690.field_1886.method_23481(attackDown && client.field_1755 == null);
            client.field_1690.field_1903.method_23481(jumps.contains(tick));
            if (tick == fallTick) {
                water(client, -30, -20);
                player.method_24830(false);
            }
            if (tick == hitTick) {
                client.method_1483().method_4873(new class_1109(class_3414.method_47908(class_2960.method_60654("item.shield.block")),
                    1.0F, 1.0F, player.method_23317() + hitDistance, player.method_23318(), player.method_23321()));
                System.out.printf("tick %d: a shield-block sound plays %.1f blocks away%n", tick, hitDistance);
            }
            for (Use move : moves) {
                if (tick == move.from() || tick == move.to() + 1) {
                    player.method_18799(new class_243(0.0, player.method_18798().field_1351, tick == move.from() ? 0.2 : 0.0));
                    System.out.printf("tick %d: %s walking%n", tick, tick == move.from() ? "starts" : "stops");
                }
            }
            if (tick == castTick) {
                new class_1536(client.field_1724);
            }
            client.method_1574();
            client.method_1523(true);
            Vector3f rotation = DrawLog.matrixOf(client.field_1773.field_4012.model.field_3401)
                .getEulerAnglesXYZ(new Vector3f());
            System.out.printf("tick %d: held %s, right arm rotated (%.1f, %.1f, %.1f) degrees%n", tick,
                client.field_1724.method_6047(), Math.toDegrees(rotation.x), Math.toDegrees(rotation.y),
                Math.toDegrees(rotation.z));
            Matrix4f leftArm = DrawLog.matrixOf(client.field_1773.field_4012.model.field_27433);
            if (leftArm == null) {
                System.out.printf("        off hand %s, left arm not drawn; %s%n", player.method_6079(), state(player));
            } else {
                Vector3f left = leftArm.getEulerAnglesXYZ(new Vector3f());
                System.out.printf("        off hand %s, left arm rotated (%.1f, %.1f, %.1f) degrees; %s%n", player.method_6079(),
                    Math.toDegrees(left.x), Math.toDegrees(left.y), Math.toDegrees(left.z), state(player));
            }
            printHeld(client, class_1306.field_6183, "right", class_811.field_4320);
            printHeld(client, class_1306.field_6182, "left", class_811.field_4323);
            int part = 0;
            for (DrawLog.Geometry geometry : DrawLog.geometries()) {
                System.out.printf("  part %d: %d quads of %s at %s rotated %s, block light %d%n", ++part,
                    geometry.vertices().size() / 4, geometry.renderType(), format(geometry.matrix().getTranslation(new Vector3f())),
                    degrees(geometry.matrix()), geometry.vertices().isEmpty() ? 0 : (geometry.vertices().get(0).light() & 0xFFFF) >> 4);
            }
            printLevelGeometry(client);
            for (DrawLog.Line line : DrawLog.lines()) {
                System.out.printf("  fishing line from %s to the hook at %s%n", line.from(), line.to());
            }
            if (onFire) {
                System.out.printf("  fire overlay: %d flames drawn%n", DrawLog.overlays().size());
            }
            if (screenText) {
                shown = printScreen(client, shown);
            }
            if (handPasses) {
                System.out.printf("        frame passes %s, the right arm drawn in %s; %s%n", DrawLog.passes(),
                    DrawLog.passesOf(client.field_1773.field_4012.model.field_3401),
                    client.field_1755 instanceof class_465 screen ? "the cursor holds " + screen.method_17577().method_34255() : "no menu open");
            }
            if (!selectedPacks.equals(List.copyOf(client.method_1520().method_29210()))) {
                selectedPacks = List.copyOf(client.method_1520().method_29210());
                System.out.printf("tick %d: resource packs selected %s, options saved with %s%n", tick, selectedPacks,
                    client.field_1690.resourcePacks);
            }
        }
    }

    /** Puts the block ahead of the player and aims at the middle of its near (north) face, at eye height. */
    private static void aimAt(class_310 client, String block) {
        client.field_1687.method_8501(AHEAD, class_7923.field_41175.method_17966(class_2960.method_60654(block)).orElseThrow().method_9564());
        client.field_1765 = new class_3965(new class_243(0.5, 1.62, 2.0), class_2350.field_11043, AHEAD);
    }

    /** Clicks the left button on the open menu's slot, through the mouse. */
    private static void clickSlot(class_310 client, int index) {
        class_465 screen = (class_465) client.field_1755;
        class_1735 slot = screen.method_17577().field_7761.get(index);
        client.field_1729.moveTo(screen.field_2776 + slot.field_7873 + 8, screen.field_2800 + slot.field_7872 + 8);
        client.field_1729.click(0);
    }

    /** Presses the key mapping named {@code name} and lets it go, through the keyboard. */
    private static void pressKey(class_310 client, String name) {
        for (class_304 mapping : client.field_1690.field_1839) {
            if (mapping.method_1431().equals(name)) {
                client.field_1774.press(mapping.key());
                client.field_1774.release(mapping.key());
                return;
            }
        }
        throw new IllegalArgumentException("no key mapping " + name);
    }

    /** What the open screen showed: its title (null: no screen) and the texts it drew. */
    private record Shown(String title, List<DrawLog.Text> texts) {
    }

    /** Prints the open screen's title and the texts it drew, unless they are those printed last. */
    private static Shown printScreen(class_310 client, Shown last) {
        Shown now = new Shown(client.field_1755 == null ? null : client.field_1755.method_25440().getString(), DrawLog.texts());
        if (now.equals(last)) {
            System.out.printf("        %s%n", now.title() == null ? "no screen" : "screen \"" + now.title() + "\" drew the same texts");
        } else if (now.title() == null) {
            System.out.printf("        no screen%n");
        } else {
            System.out.printf("        screen \"%s\" drew:%n", now.title());
            for (DrawLog.Text text : now.texts()) {
                if (!text.text().isBlank()) {
                    System.out.printf("          %s at %.0f,%.0f%n", text.text(), text.x(), text.y());
                }
            }
        }
        return now;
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

    private static class_1799 item(String id) {
        return new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id)));
    }

    private static Use use(String span, class_1268 hand) {
        String[] ticks = span.split("-");
        return new Use(Integer.parseInt(ticks[0]), Integer.parseInt(ticks[1]), hand);
    }

    /** Water around the player's column from one height to another, on a stone floor. */
    private static void water(class_310 client, int bottom, int top) {
        for (int x = -2; x <= 1; x++) {
            for (int z = -2; z <= 1; z++) {
                client.field_1687.method_8501(new class_2338(x, bottom - 1, z),
                    class_7923.field_41175.method_63535(class_2960.method_60654("stone")).method_9564());
                for (int y = bottom; y <= top; y++) {
                    client.field_1687.method_8501(new class_2338(x, y, z), class_2246.field_10382.method_9564());
                }
            }
        }
    }

    /** How an arm's held item was drawn: as an item, or (a minecart) as a cart with its load. */
    private static void printHeld(class_310 client, class_1306 arm, String side, class_811 context) {
        class_1799 held = client.field_1724.method_61420(arm);
        if (held.method_7960()) {
            return;
        }
        DrawLog.Item item = DrawLog.item(context);
        // The main hand's cart is drawn first; a chest and a block go with the cart nearest to them.
        List<Matrix4f> carts = matrices(client.method_1561().minecartRenderer.body);
        if (item != null) {
            System.out.printf("  %s hand: %s drawn centred at %s rotated %s%n", side, held,
                format(item.matrix().transformPosition(new Vector3f(0.5F))), degrees(item.matrix()));
        } else if (!carts.isEmpty()) {
            Matrix4f cart = carts.get(arm == client.field_1724.method_6068() ? 0 : carts.size() - 1);
            System.out.printf("  %s hand: %s drawn as a cart at %s rotated %s%n", side, held,
                format(cart.getTranslation(new Vector3f())), degrees(cart));
            List<Matrix4f> lids = matrices(client.method_31975().chestRenderer.lid);
            for (int i = 0; i < lids.size(); i++) {
                if (nearest(carts, lids.get(i)) == cart) {
                    // The lid turns up about its hinge, X, on the chest's bottom.
                    Matrix4f hinge = new Matrix4f(matrices(client.method_31975().chestRenderer.bottom).get(i)).invert().mul(lids.get(i));
                    System.out.printf("    chest lid opened %.1f degrees%n",
                        Math.abs(Math.toDegrees(Math.atan2(hinge.m12(), hinge.m11()))));
                }
            }
            for (DrawLog.Block block : DrawLog.blocks()) {
                if (nearest(carts, block.matrix()) == cart) {
                    System.out.printf("    carrying %s at %s%n", class_7923.field_41175.method_10221(block.state().method_26204()),
                        format(block.matrix().getTranslation(new Vector3f())));
                }
            }
        }
    }

    /** The matrices {@code part} was drawn with this frame, in drawing order. */
    private static List<Matrix4f> matrices(class_630 part) {
        return DrawLog.parts().stream().filter(drawn -> drawn.part() == part).map(DrawLog.Part::matrix).toList();
    }

    /** Of the {@code carts} drawn, the one nearest to where {@code matrix} places its origin. */
    private static Matrix4f nearest(List<Matrix4f> carts, Matrix4f matrix) {
        Vector3f at = matrix.getTranslation(new Vector3f());
        return carts.stream().min(Comparator.comparingDouble(cart -> cart.getTranslation(new Vector3f()).distance(at))).orElseThrow();
    }

    /**
     * What was drawn in the level (the particles let go from the hands), at its level position; and
     * how many particles were drawn in the hands and in the level.
     */
    private static void printLevelGeometry(class_310 client) {
        class_243 eye = client.field_1773.method_19418().method_71156();
        for (DrawLog.Geometry geometry : DrawLog.levelGeometries()) {
            System.out.printf("  in the level: %d quads of %s at %s%n", geometry.vertices().size() / 4, geometry.renderType(),
                format(geometry.matrix().getTranslation(new Vector3f()).add((float) eye.field_1352, (float) eye.field_1351,
                    (float) eye.field_1350)));
        }
        long inHand = DrawLog.geometries().stream().filter(g -> g.renderType().toString().contains("particle")).count();
        long inLevel = DrawLog.levelGeometries().stream().filter(g -> g.renderType().toString().contains("particle")).count();
        if (inHand + inLevel > 0) {
            System.out.printf("  particles drawn: %d in hand, %d in the level%n", inHand, inLevel);
        }
    }

    /** The player's use, water and fall state. */
    private static String state(class_746 player) {
        String use = player.method_6115()
            ? String.format("using %s (%s), %d ticks left", player.method_6030(),
                player.method_6058() == class_1268.field_5808 ? "main hand" : "off hand", player.method_6014())
            : "not using";
        String water = player.method_5869() ? "under water" : player.method_5799() ? "in water" : "dry";
        return String.format("%s, %s, y %.2f, fallen %.2f", use, water, player.method_23318(), player.field_6017);
    }

    private static String format(Vector3f v) {
        return String.format(java.util.Locale.ROOT, "(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }

    /** The matrix's rotation (scale left out) as X, Y, Z angles in degrees. */
    private static String degrees(Matrix4f matrix) {
        Vector3f angles = matrix.getUnnormalizedRotation(new Quaternionf()).getEulerAnglesXYZ(new Vector3f());
        return String.format(java.util.Locale.ROOT, "(%.1f, %.1f, %.1f)", Math.toDegrees(angles.x),
            Math.toDegrees(angles.y), Math.toDegrees(angles.z));
    }
}
