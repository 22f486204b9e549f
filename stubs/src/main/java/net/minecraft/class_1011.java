package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Stand-in for the game's decoded image (NativeImage): a PNG's pixels, read with the JDK's image reader. */
public final class class_1011 implements AutoCloseable {

    private final int width;
    private final int height;
    /** ARGB, row by row. */
    private final int[] pixels;

    private class_1011(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** read: decodes an image; fails on what is not one. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        // ImageIO also decodes JPEG, GIF and BMP; the game's reader takes only PNG.
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("not an image");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        return new class_1011(width, height, image.getRGB(0, 0, width, height, null, 0, width));
    }

    /** getWidth */
    public int method_4307() {
        return this.width;
    }

    /** getHeight */
    public int method_4323() {
        return this.height;
    }

    /** getPixel: the ARGB colour at (x, y). */
    public int method_61940(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside the " + this.width + "x" + this.height + " image");
        }
        return this.pixels[y * this.width + x];
    }

    /**
     * Nothing to free; the game's NativeImage releases native memory here.
     */
    @Override
    public void close() {
    }
}
