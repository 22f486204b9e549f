package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Stand-in for the game's Resource: a file of a pack. */
public class class_3298 {

    private final class_7367<InputStream> contents;

    /**
     * Keeps only the contents; the game's Resource also keeps its pack.
     */
    public class_3298(class_7367<InputStream> contents) {
        this.contents = contents;
    }

    /** open */
    public InputStream method_14482() throws IOException {
        return this.contents.get();
    }

    /** openAsReader */
    public BufferedReader method_43039() throws IOException {
        return new BufferedReader(new InputStreamReader(method_14482(), StandardCharsets.UTF_8));
    }
}
