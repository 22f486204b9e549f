/*
 * Implements Gfx without drawing anything. Texts are recorded, blits are counted, and text sizes
 * are fixed, so layout numbers can be worked out by hand: "Hello" is 5 × 6 = 30 pixels wide. Wrap
 * never splits, liveHand returns the settable live flag, and every held model is null.
 */
package punchy.client.menu.core;

import java.util.ArrayList;
import java.util.List;

/** Drawing for tests: 6 pixels a character, 9-pixel lines; records the texts drawn and the blits. */
public class FakeGfx implements Gfx {

    /**
     * Every string passed to text, in call order, with duplicates kept.
     */
    public final List<String> texts = new ArrayList<>();
    /**
     * Counts blitAffine calls only.
     */
    public int blits;
    /**
     * What liveHand returns for every hand.
     */
    public boolean live;

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    @Override
    public void gradientV(int x0, int y0, int x1, int y1, int top, int bottom) {
    }

    @Override
    public void text(String s, float x, float y, int argb, int flags) {
        texts.add(s);
    }

    @Override
    public int textWidth(String s, int flags) {
        // Flags are ignored.
        return s.length() * 6;
    }

    @Override
    public int lineHeight() {
        return 9;
    }

    @Override
    public List<String> wrap(String s, int width, int maxLines) {
        // Always one line whatever width or maxLines is, so long text is never broken.
        return List.of(s);
    }

    @Override
    public void clipPush(int x0, int y0, int x1, int y1) {
    }

    @Override
    public void clipPop() {
    }

    @Override
    public void push() {
    }

    @Override
    public void translate(float dx, float dy) {
    }

    @Override
    public void scale(float s) {
    }

    @Override
    public void pop() {
    }

    @Override
    public void layer() {
    }

    @Override
    public void item(ItemKey item, float x, float y, float size) {
    }

    @Override
    public void itemAffine(ItemKey item, Affine2 m) {
    }

    @Override
    public HeldModel heldModel(ItemKey item, boolean left) {
        return null;
    }

    @Override
    public boolean liveHand(LiveHand hand) {
        return live;
    }

    @Override
    public void blitAffine(TexKey tex, float u0, float v0, float u1, float v1, int texW, int texH, Affine2 m, int argb) {
        blits++;
    }
}
