package net.minecraft;

import java.io.IOException;

/** Stand-in for the game's IoSupplier: opens a resource's contents. */
@FunctionalInterface
public interface class_7367<T> {

    T get() throws IOException;
}
