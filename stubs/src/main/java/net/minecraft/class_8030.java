package net.minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** Stand-in for the game's screen rectangle (ScreenRectangle), in GUI pixels. */
public record class_8030(int x, int y, int width, int height) {

    /** transformMaxBounds: the smallest rectangle holding this one's corners moved by {@code pose}. */
    public class_8030 method_65185(Matrix3x2f pose) {
        Vector2f a = pose.transformPosition(this.x, this.y, new Vector2f());
        Vector2f b = pose.transformPosition(this.x + this.width, this.y + this.height, new Vector2f());
        Vector2f c = pose.transformPosition(this.x + this.width, this.y, new Vector2f());
        Vector2f d = pose.transformPosition(this.x, this.y + this.height, new Vector2f());
        int x0 = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        int y0 = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int x1 = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        int y1 = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        return new class_8030(x0, y0, x1 - x0, y1 - y0);
    }

    /** intersection: the part both rectangles cover, or null when they don't meet. */
    public class_8030 method_43205(class_8030 other) {
        int x0 = Math.max(this.x, other.x);
        int y0 = Math.max(this.y, other.y);
        int x1 = Math.min(this.x + this.width, other.x + other.width);
        int y1 = Math.min(this.y + this.height, other.y + other.height);
        return x1 > x0 && y1 > y0 ? new class_8030(x0, y0, x1 - x0, y1 - y0) : null;
    }

    /** containsPoint */
    public boolean method_71019(float px, float py) {
        return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
    }
}
