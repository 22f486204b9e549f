package net.minecraft;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

/** Stand-in for the game's PackResources: one resource pack's files. */
public interface class_3262 {

    /** getNamespaces */
    Set<String> method_14406(class_3264 type);

    /** getResource: null when the pack has no such file. */
    class_7367<InputStream> method_14405(class_3264 type, class_2960 id);

    /** listResources: every file under {@code path} in {@code namespace}. */
    void method_14408(class_3264 type, String namespace, String path, BiConsumer<class_2960, class_7367<InputStream>> output);

    /** packId */
    String method_14409();
}
