package net.minecraft;

import java.util.Random;

/** Stand-in for the game's random source (RandomSource), over the JDK's generator. */
public class class_5819 {

    private final Random random;

    private class_5819(Random random) {
        this.random = random;
    }

    /** create: a new unseeded source. */
    public static class_5819 method_43047() {
        return new class_5819(new Random());
    }

    /** nextInt: 0 (inclusive) to bound (exclusive). */
    public int method_43048(int bound) {
        return this.random.nextInt(bound);
    }

    /** nextFloat: 0 (inclusive) to 1 (exclusive). */
    public float method_43057() {
        return this.random.nextFloat();
    }

    /** nextDouble: 0 (inclusive) to 1 (exclusive). */
    public double method_43058() {
        return this.random.nextDouble();
    }
}
