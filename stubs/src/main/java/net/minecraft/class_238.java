package net.minecraft;

/** Stand-in for the game's axis-aligned box (AABB). */
public class class_238 {

    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.field_1323 = Math.min(minX, maxX);
        this.field_1322 = Math.min(minY, maxY);
        this.field_1321 = Math.min(minZ, maxZ);
        this.field_1320 = Math.max(minX, maxX);
        this.field_1325 = Math.max(minY, maxY);
        this.field_1324 = Math.max(minZ, maxZ);
    }

    /** getXsize */
    public double method_17939() {
        return this.field_1320 - this.field_1323;
    }

    /** getZsize */
    public double method_17941() {
        return this.field_1324 - this.field_1321;
    }
}
