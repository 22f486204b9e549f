package net.minecraft;

/**
 * Stand-in for the game's entity (Entity): its level, position, motion and the movement flags
 * the game sets each tick. Water contact is read from the level's blocks; off the ground it falls.
 */
public class class_1297 {

    public int field_6012;
    public double field_6017;
    private final class_1937 level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private class_243 deltaMovement = class_243.field_1353;
    private boolean onGround = true;
    private boolean sprinting;
    private boolean crouching;
    private boolean swimming;
    private boolean noGravity;
    private int fireTicks;
    private class_1297 vehicle;

    public class_1297(class_1937 level) {
        this.level = level;
    }

    /** level */
    public class_1937 method_73183() {
        return this.level;
    }

    /** tick */
    public void method_5773() {
        this.field_6012++;
        if (this.fireTicks > 0) {
            this.fireTicks--;
        }
        fall();
    }

    /**
     * Off the ground, falls straight down under gravity (0.08 a tick, 2% drag) until the feet meet
     * the top of a solid block; the fall distance grows on the way and is cleared on landing. Water
     * slows the fall and clears that distance.
     */
    private void fall() {
        // Only the vertical part of the motion moves the entity; the horizontal part is kept but
        // never applied, unlike the game, where every component moves it.
        if (this.onGround || this.noGravity) {
            return;
        }
        double vy = method_5799() ? this.deltaMovement.field_1351 * 0.8 - 0.02
            : (this.deltaMovement.field_1351 - 0.08) * 0.98;
        double nextY = this.y + vy;
        for (int blockY = (int) Math.floor(this.y) - 1; blockY >= (int) Math.floor(nextY); blockY--) {
            if (this.level.method_8320(class_2338.method_49637(this.x, blockY, this.z)).method_51366()) {
                this.y = blockY + 1;
                this.onGround = true;
                this.field_6017 = 0.0;
                this.deltaMovement = new class_243(this.deltaMovement.field_1352, 0.0, this.deltaMovement.field_1350);
                return;
            }
        }
        this.y = nextY;
        this.field_6017 = method_5799() ? 0.0 : this.field_6017 + Math.max(0.0, -vy);
        this.deltaMovement = new class_243(this.deltaMovement.field_1352, vy, this.deltaMovement.field_1350);
    }

    /** setPos */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getBoundingBox: a player-sized box standing at the position. */
    public class_238 method_5829() {
        // The same 0.6 by 1.8 box serves every entity, where the game sizes the box from the
        // entity type's dimensions.
        return new class_238(this.x - 0.3, this.y, this.z - 0.3, this.x + 0.3, this.y + 1.8, this.z + 0.3);
    }

    /** distanceToSqr */
    public double method_5649(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getX */
    public double method_23317() {
        return this.x;
    }

    /** getY */
    public double method_23318() {
        return this.y;
    }

    /** getZ */
    public double method_23321() {
        return this.z;
    }

    /** position */
    public class_243 method_73189() {
        return new class_243(this.x, this.y, this.z);
    }

    /** isNoGravity */
    public boolean method_5740() {
        return this.noGravity;
    }

    /** blockPosition */
    public class_2338 method_24515() {
        return class_2338.method_49637(this.x, this.y, this.z);
    }

    /** getYRot */
    public float method_36454() {
        return this.yRot;
    }

    /** setYRot */
    public void method_36456(float yRot) {
        this.yRot = yRot;
    }

    /** getDeltaMovement */
    public class_243 method_18798() {
        return this.deltaMovement;
    }

    /** setDeltaMovement */
    public void method_18799(class_243 motion) {
        this.deltaMovement = motion;
    }

    /** onGround */
    public boolean method_24828() {
        return this.onGround;
    }

    /** setOnGround */
    public void method_24830(boolean onGround) {
        this.onGround = onGround;
    }

    /** isSprinting */
    public boolean method_5624() {
        return this.sprinting;
    }

    /** setSprinting */
    public void method_5728(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** isCrouching */
    public boolean method_18276() {
        return this.crouching;
    }

    /** isSwimming */
    public boolean method_5681() {
        return this.swimming;
    }

    /** isInWater: the block at the feet holds water. */
    public boolean method_5799() {
        // The game tracks water contact over the whole bounding box each tick rather than at the
        // one block under the feet.
        return this.level.method_8316(method_24515()).method_15767(class_3486.field_15517);
    }

    /** isInLava: the block at the feet is lava. */
    public boolean method_5771() {
        return this.level.method_8320(method_24515()).method_27852(class_2246.field_10164);
    }

    /** isUnderWater: the eyes are in water. */
    public boolean method_5869() {
        return method_5777(class_3486.field_15517);
    }

    /** isEyeInFluid */
    public boolean method_5777(class_6862<class_3611> fluid) {
        return this.level.method_8316(class_2338.method_49637(this.x, this.y + 1.62, this.z)).method_15767(fluid);
    }

    /** isOnFire */
    public boolean method_5809() {
        return this.fireTicks > 0;
    }

    /** setRemainingFireTicks */
    public void method_20803(int ticks) {
        this.fireTicks = ticks;
    }

    /** isPassenger */
    public boolean method_5765() {
        return this.vehicle != null;
    }

    /** getVehicle */
    public class_1297 method_5854() {
        return this.vehicle;
    }

    /** isAlive: entities of the stand-in are never removed from their level. */
    public boolean method_5805() {
        return true;
    }

    /** isSpectator */
    public boolean method_7325() {
        return false;
    }

    /** isAttackable */
    public boolean method_5732() {
        return true;
    }

    /** isInvulnerable: no entity of the stand-in is made invulnerable. */
    public boolean method_5655() {
        return false;
    }

    /** getViewVector: level, along the yaw (yaw 0 looks south, +Z). */
    public class_243 method_5828(float partialTick) {
        // Pitch and the partial tick are ignored; the game's vector tilts with pitch and
        // interpolates the rotation.
        double yaw = Math.toRadians(this.yRot);
        return new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /** getEyePosition: at a standing player's eye height. */
    public class_243 method_5836(float partialTick) {
        // The partial tick is ignored, where the game interpolates between the last and current
        // position and uses the entity's own eye height.
        return new class_243(this.x, this.y + 1.62, this.z);
    }

    /**
     * collideBoundingBox: how much of {@code movement} the box makes before the level's solid
     * blocks (full cubes) stop it, axis by axis: Y, then X, then Z.
     */
    public static class_243 method_20736(class_1297 entity, class_243 movement, class_238 box, class_1937 level,
                                         java.util.List<?> shapes) {
        // The entity and the shapes list are ignored, so entity collision shapes never stop the
        // box here as they can in the game.
        double[] move = {movement.field_1352, movement.field_1351, movement.field_1350};
        double[] min = {box.field_1323, box.field_1322, box.field_1321};
        double[] max = {box.field_1320, box.field_1325, box.field_1324};
        // X always goes before Z; the game steps the larger horizontal component first.
        for (int axis : new int[] {1, 0, 2}) {
            move[axis] = clip(level, min, max, axis, move[axis]);
            min[axis] += move[axis];
            max[axis] += move[axis];
        }
        return new class_243(move[0], move[1], move[2]);
    }

    /** The distance the box moves along {@code axis} before a solid block beside it in that direction. */
    private static double clip(class_1937 level, double[] min, double[] max, int axis, double distance) {
        int a = (axis + 1) % 3;
        int b = (axis + 2) % 3;
        int[] cell = new int[3];
        for (cell[a] = (int) Math.floor(min[a]); cell[a] <= (int) Math.floor(max[a] - 1.0E-7); cell[a]++) {
            for (cell[b] = (int) Math.floor(min[b]); cell[b] <= (int) Math.floor(max[b] - 1.0E-7); cell[b]++) {
                if (distance > 0.0) {
                    for (cell[axis] = (int) Math.ceil(max[axis] - 1.0E-7); cell[axis] < max[axis] + distance; cell[axis]++) {
                        if (level.method_8320(new class_2338(cell[0], cell[1], cell[2])).method_51366()) {
                            distance = Math.max(0.0, cell[axis] - max[axis]);
                        }
                    }
                } else if (distance < 0.0) {
                    int first = (int) Math.floor(min[axis] + 1.0E-7) - 1;
                    for (cell[axis] = first; cell[axis] + 1 > min[axis] + distance; cell[axis]--) {
                        if (level.method_8320(new class_2338(cell[0], cell[1], cell[2])).method_51366()) {
                            distance = Math.min(0.0, cell[axis] + 1 - min[axis]);
                        }
                    }
                }
            }
        }
        return distance;
    }
}
