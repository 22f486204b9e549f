package net.minecraft;

/** Stand-in for the game's atlas sprite (TextureAtlasSprite): a named image on an atlas. */
public class class_1058 {

    private final class_2960 atlas;
    private final class_2960 name;

    public class_1058(class_2960 atlas, class_2960 name) {
        this.atlas = atlas;
        this.name = name;
    }

    /** atlasLocation */
    public class_2960 method_45852() {
        return this.atlas;
    }

    /**
     * wrap: a consumer whose texture coordinates land in the sprite's place on its atlas; here
     * each sprite fills its atlas, so the coordinates pass as they are.
     */
    public class_4588 method_24108(class_4588 consumer) {
        return consumer;
    }
}
