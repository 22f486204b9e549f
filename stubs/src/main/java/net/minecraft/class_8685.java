package net.minecraft;

/** Stand-in for the game's player skin (PlayerSkin): the body texture and the arm model. */
public record class_8685(Texture comp_1626, class_7920 comp_1629) {

    /** A skin texture (ClientAsset.Texture): where it is among the textures. */
    public record Texture(class_2960 comp_3627) {
    }
}
