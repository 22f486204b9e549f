package net.minecraft;

/** Stand-in for the game's atlas sprite (TextureAtlasSprite): a named image on an atlas. */
public class class_1058 {

    private final class_2960 atlas;
    private final class_2960 name;

    public class_1058(class_2960 atlas, class_2960 name) {
        this.atlas = atlas;
        this.name = name;
    }
}
