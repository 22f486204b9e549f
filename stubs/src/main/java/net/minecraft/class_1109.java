package net.minecraft;

/**
 * Stand-in for the game's simple sound instance (SimpleSoundInstance): a sound, pitch and volume,
 * played at a position in the level (a UI sound sits at the origin, relative to the listener).
 */
public record class_1109(class_3414 sound, float pitch, float volume, double x, double y, double z) implements class_1113 {

    /** forUI */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        // No sound source, attenuation or relative flag is kept, unlike the game's forUI.
        return new class_1109(sound, pitch, volume, 0.0, 0.0, 0.0);
    }

    @Override
    public class_2960 method_4775() {
        return this.sound.method_14833();
    }

    @Override
    public double method_4784() {
        return this.x;
    }

    @Override
    public double method_4779() {
        return this.y;
    }

    @Override
    public double method_4778() {
        return this.z;
    }
}
