/*
 * A drawing surface for the menu in menu pixels. Stacked state must be balanced: push, translate,
 * scale and pop for transforms, and clipPush and clipPop for clipping. layer puts later drawing on
 * top. Items and textures are placed with sizes or with an Affine2 that maps the unit square.
 */
package punchy.client.menu.core;

import java.util.List;

/**
 * The menu's drawing calls, in menu pixels. Rectangles are given by their corners
 * ({@code x0, y0} inclusive, {@code x1, y1} exclusive); colours are ARGB.
 */
public interface Gfx {

    /** Text flag: bold. */
    int BOLD = 1;
    /** Text flag: with a shadow. */
    int SHADOW = 2;
    /** Text flag: the title font. */
    int TITLE = 4;

    /**
     * The corners are half-open, so fill(0, 0, 2, 2, c) covers the four pixels from (0,0) to
     * (1,1).
     */
    void fill(int x0, int y0, int x1, int y1, int argb);

    /**
     * The top colour applies at y0 and the bottom colour at the y1 edge.
     */
    void gradientV(int x0, int y0, int x1, int y1, int top, int bottom);

    /** Draws {@code s} with its top-left corner at {@code x, y}; {@code flags} of {@link #BOLD}, {@link #SHADOW}, {@link #TITLE}. */
    void text(String s, float x, float y, int argb, int flags);

    /**
     * Takes the same flags as text, so a measured width matches what text draws.
     */
    int textWidth(String s, int flags);

    int lineHeight();

    /** {@code s} broken into lines of at most {@code width} pixels, at most {@code maxLines} of them. */
    List<String> wrap(String s, int width, int maxLines);

    /** Clips later drawing to the rectangle (within any clip already open) until {@link #clipPop}. */
    void clipPush(int x0, int y0, int x1, int y1);

    /**
     * Each clipPop closes the most recent clipPush.
     */
    void clipPop();

    void push();

    void translate(float dx, float dy);

    void scale(float s);

    /**
     * Undoes the translate and scale calls made since the matching push.
     */
    void pop();

    /** Starts a new layer: later drawing goes over everything drawn before. */
    void layer();

    /** Draws the item as an icon of {@code size} pixels. */
    void item(ItemKey item, float x, float y, float size);

    /** Draws the item's icon mapped onto the unit square's image under {@code m}. */
    void itemAffine(ItemKey item, Affine2 m);

    /** The item's held model as flat quads, or null when there is none. */
    HeldModel heldModel(ItemKey item, boolean left);

    /** Draws the live first-person hand over the request's rectangle; false when it cannot. */
    boolean liveHand(LiveHand hand);

    /**
     * Draws the texture region {@code u0, v0 - u1, v1} (texels of a {@code texW} by {@code texH}
     * texture) mapped onto the unit square's image under {@code m}, tinted by {@code argb}.
     */
    void blitAffine(TexKey tex, float u0, float v0, float u1, float v1, int texW, int texH, Affine2 m, int argb);
}
