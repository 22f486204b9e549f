package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for the game's camera (Camera): first person, at the entity's eyes, facing its yaw. */
public class class_4184 {

    private static final double EYE_HEIGHT = 1.62;

    private boolean initialized;
    private class_1297 entity;
    private class_243 position = class_243.field_1353;
    private class_2338 blockPosition = class_2338.field_10980;
    private final Quaternionf rotation = new Quaternionf();

    /** setup */
    public void method_19321(class_1297 entity, float partialTick) {
        this.initialized = true;
        this.entity = entity;
        // The eyes are always 1.62 above the entity's position, and partialTick is unused; the
        // game interpolates and takes the entity's own eye height.
        this.position = new class_243(entity.method_23317(), entity.method_23318() + EYE_HEIGHT, entity.method_23321());
        this.blockPosition = class_2338.method_49637(this.position.field_1352, this.position.field_1351, this.position.field_1350);
        // Looking along -Z in view space; yaw 0 looks south (+Z) in the level.
        this.rotation.rotationY((float) Math.PI - (float) Math.toRadians(entity.method_36454()));
    }

    /** isInitialized */
    public boolean method_19332() {
        return this.initialized;
    }

    /** entity */
    public class_1297 method_19331() {
        return this.entity;
    }

    /** position */
    public class_243 method_71156() {
        return this.position;
    }

    /** blockPosition */
    public class_2338 method_19328() {
        return this.blockPosition;
    }

    /** rotation */
    public Quaternionf method_23767() {
        return this.rotation;
    }
}
