package net.minecraft;

/** Stand-in for the game's simple sound instance (SimpleSoundInstance): a sound, pitch and volume. */
public record class_1109(class_3414 sound, float pitch, float volume) implements class_1113 {

    /** forUI */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, pitch, volume);
    }

    @Override
    public class_2960 method_4775() {
        return this.sound.method_14833();
    }
}
