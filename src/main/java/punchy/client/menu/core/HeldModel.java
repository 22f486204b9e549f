/*
 * An immutable snapshot of a held model's quads and pivot, made by copying the inputs in the
 * canonical constructor.
 */
package punchy.client.menu.core;

import java.util.List;

/**
 * An item's held model as flat textured quads, in the held item's model space, with the pivot
 * its pose turns about.
 */
public record HeldModel(List<Quad> quads, float[] pivot3) {

    public HeldModel {
        // The capture reuses and clears its list, so the model keeps a copy.
        quads = List.copyOf(quads);
        // The clone detaches the pivot from the caller's array.
        pivot3 = pivot3.clone();
    }

    /**
     * One quad: its texture and size in texels, four corners (x, y, z each), their texture
     * coordinates (u, v each, 0..1 of the texture), its normal and its colour.
     */
    public record Quad(TexKey tex, int texW, int texH, float[] corners12, float[] uv8, float[] normal3, int argb) {
    }
}
