package net.minecraft;

import java.util.UUID;

/** Stand-in for the game's default skins (DefaultPlayerSkin): the skin a profile without its own wears. */
public final class class_1068 {

    private static final class_8685[] SKINS = {
        skin("entity/player/wide/steve", class_7920.field_41123),
        skin("entity/player/slim/alex", class_7920.field_41122)
    };

    private class_1068() {
    }

    /** get(UUID): the profile's default skin, picked by its id. */
    public static class_8685 method_4648(UUID profileId) {
        // Two skins only; with the game's longer list an id may pick another.
        return SKINS[Math.floorMod(profileId.hashCode(), SKINS.length)];
    }

    private static class_8685 skin(String path, class_7920 model) {
        return new class_8685(new class_8685.Texture(class_2960.method_60654("textures/" + path + ".png")), model);
    }
}
