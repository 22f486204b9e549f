package net.minecraft;

/** Stand-in for the game's block position (BlockPos) and its mutable form. */
public class class_2338 {

    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    int x;
    int y;
    int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** containing: the block holding that point. */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getX */
    public int method_10263() {
        return this.x;
    }

    /** getY */
    public int method_10264() {
        return this.y;
    }

    /** getZ */
    public int method_10260() {
        return this.z;
    }

    /** offset */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return new class_2338(this.x + dx, this.y + dy, this.z + dz);
    }

    /** below */
    public class_2338 method_10074() {
        return method_10069(0, -1, 0);
    }

    /** above(n) */
    public class_2338 method_10086(int n) {
        return method_10069(0, n, 0);
    }

    /** immutable */
    public class_2338 method_10062() {
        // A new copy every time; the game's BlockPos returns itself, and only the mutable form
        // copies.
        return new class_2338(this.x, this.y, this.z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2338 pos && pos.x == this.x && pos.y == this.y && pos.z == this.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public String toString() {
        // Writes bare numbers; the game's BlockPos names them, as x=, y=, z=.
        return "BlockPos{" + this.x + ", " + this.y + ", " + this.z + "}";
    }

    /** Stand-in for BlockPos.MutableBlockPos. */
    public static class class_2339 extends class_2338 {

        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        /** set */
        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        /** setY */
        public class_2339 method_33098(int y) {
            this.y = y;
            return this;
        }
    }
}
