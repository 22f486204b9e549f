package punchy.client.menu.core;

/** A texture, by its resource location ({@code minecraft:textures/entity/player/wide/steve.png}). */
public record TexKey(String id) {
}
