package net.minecraft;

import org.joml.Matrix4f;

import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game client (Minecraft): the running instance, its level and local player,
 * and the loop's two steps, a tick and a frame, as plain methods a run or a test calls.
 */
public class class_310 {

    private static class_310 instance;

    public class_1937 field_1687;
    public class_746 field_1724;
    public final class_757 field_1773 = new class_757(this);

    public class_310() {
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** Puts a new local player into a new level. */
    public void joinLevel() {
        this.field_1687 = new class_1937();
        this.field_1724 = new class_746(this.field_1687);
    }

    /** tick */
    public void method_1574() {
        if (this.field_1687 != null) {
            this.field_1687.method_18765();
            this.field_1724.method_5773();
        }
    }

    /** runTick: draws one frame; what it drew is in {@link DrawLog}. */
    public void method_1523(boolean renderLevel) {
        DrawLog.clear();
        this.field_1773.method_3172(1.0F, false, new Matrix4f());
    }
}
