package net.minecraft;

/**
 * Stand-in for the game's client game mode (MultiPlayerGameMode): the player's game type, attacks
 * on entities, the block being destroyed while the attack key is held on it, and using a block (a
 * chest opens, its screen shown until it closes again). Blocks don't break.
 */
public class class_636 {

    private final class_310 client;
    private final class_1934 gameType = class_1934.field_9215;
    /** The block being destroyed, or null. */
    private class_2338 destroying;

    public class_636(class_310 client) {
        this.client = client;
    }

    /** getPlayerMode */
    public class_1934 method_2920() {
        return this.gameType;
    }

    /** startDestroyBlock: destroying starts on a block that is not air. */
    public boolean method_2910(class_2338 pos, class_2350 face) {
        if (this.client.field_1687.method_8320(pos).method_26215()) {
            return false;
        }
        this.destroying = pos.method_10062();
        return true;
    }

    /** continueDestroyBlock: goes on destroying the same block, or starts on another. */
    public boolean method_2902(class_2338 pos, class_2350 face) {
        return pos.equals(this.destroying) || method_2910(pos, face);
    }

    /** stopDestroyBlock */
    public void method_2925() {
        this.destroying = null;
    }

    /** attack: the player hits the entity, which spends the player's attack strength. */
    public void method_2918(class_1657 player, class_1297 target) {
        // The target is never touched here. The game also sends the attack to the server, which
        // damages the target.
        player.method_7350();
    }

    /** useItemOn: a closed chest opens and shows its screen; other blocks take no use. */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        class_1937 level = this.client.field_1687;
        class_2338 pos = hit.method_17777();
        class_2680 state = level.method_8320(pos);
        if (!state.method_27852(class_2246.field_10034) || state.method_11654(class_2246.OPEN)) {
            return class_1269.field_5811;
        }
        // In the game the server opens the chest and sends its menu. This stub opens the chest and
        // shows the screen on the client alone.
        level.method_8501(pos, state.method_11657(class_2246.OPEN, true));
        this.client.method_1507(new ChestScreen(level, pos));
        return class_1269.field_5812;
    }

    /** An open chest's screen: the game goes on behind it, and the chest closes with it. */
    private static final class ChestScreen extends class_437 {

        private final class_1937 level;
        private final class_2338 pos;

        ChestScreen(class_1937 level, class_2338 pos) {
            super(class_2561.method_43471("container.chest"));
            this.level = level;
            this.pos = pos;
        }

        @Override
        public boolean method_25421() {
            return false;
        }

        @Override
        public void method_25432() {
            this.level.method_8501(this.pos, this.level.method_8320(this.pos).method_11657(class_2246.OPEN, false));
        }
    }
}
