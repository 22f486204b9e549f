/*
 * Checks that GetterFields turns a getter into the field it reads, and that FieldPatch writes a
 * player's use state straight into those fields and later puts back what was there. The nested
 * Player keeps that state in plain fields behind getters, so the tests can read the fields
 * directly. A patch is built over the item, remaining, using and hand fields, in the same order as
 * the values apply takes. restore acts only once per run of applies and brings back the values
 * from before the first apply.
 */
package punchy.client.menu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class UseStatePatchTest {

    /** A player whose use state sits behind plain getters, as the game's does. */
    static class Player extends class_746 {
        class_1799 useItem = class_1799.field_8037;
        int remaining = 7;
        boolean using;
        class_1268 hand = class_1268.field_5808;

        Player() {
            super(new class_1937());
        }

        class_1799 useItem() {
            return useItem;
        }

        int remaining() {
            return remaining;
        }

        boolean using() {
            return using;
        }

        class_1268 hand() {
            return hand;
        }

        /**
         * A computed value with no field behind it, so field lookup has nothing to find and throws
         * NoSuchFieldException.
         */
        Object nextTick() {
            return remaining + 1;
        }
    }

    private static FieldPatch patch() throws Exception {
        return new FieldPatch(GetterFields.field(Player.class, Player::useItem),
                GetterFields.field(Player.class, Player::remaining),
                GetterFields.field(Player.class, Player::using),
                GetterFields.field(Player.class, p -> p.hand()));
    }

    @Test
    void gettersLeadToTheirFieldsAndAComputedValueToNone() throws Exception {
        assertEquals(Player.class.getDeclaredField("remaining"), GetterFields.field(Player.class, Player::remaining));
        assertEquals(Player.class.getDeclaredField("hand"), GetterFields.field(Player.class, p -> p.hand()));
        assertThrows(NoSuchFieldException.class, () -> GetterFields.field(Player.class, Player::nextTick));
    }

    @Test
    void restoreBringsBackTheValuesBeforeTheFirstApplyOnce() throws Exception {
        FieldPatch patch = patch();
        // Restoring before any apply must leave the player alone, since nothing has been captured
        // yet.
        patch.restore();
        Player player = new Player();
        class_1799 bow = new class_1799(class_1802.field_8378);
        patch.apply(player, bow, 30, true, class_1268.field_5810);
        // The second apply must not capture 30 as the old value; the restore below brings back 7,
        // the value before the first apply.
        patch.apply(player, bow, 29, true, class_1268.field_5810);
        assertSame(bow, player.useItem);
        assertEquals(29, player.remaining);
        assertTrue(player.using);

        patch.restore();
        assertSame(class_1799.field_8037, player.useItem);
        assertEquals(7, player.remaining);
        assertFalse(player.using);
        assertEquals(class_1268.field_5808, player.hand);
        // After one restore the patch holds nothing, so a second restore leaves a value set since
        // then (3) in place.
        player.remaining = 3;
        patch.restore();
        assertEquals(3, player.remaining);
    }
}
