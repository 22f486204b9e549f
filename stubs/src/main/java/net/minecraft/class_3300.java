package net.minecraft;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Stand-in for the game's ResourceManager: the client resources of the selected packs. */
public interface class_3300 {

    /** getResource: the file of the top-most pack that holds it. */
    Optional<class_3298> method_14486(class_2960 id);

    /** listResources: the top-most file for each id under {@code path} that passes {@code filter}. */
    Map<class_2960, class_3298> method_14488(String path, Predicate<class_2960> filter);

    /** listPacks, bottom to top. */
    Stream<class_3262> method_29213();

    default class_3298 getResourceOrThrow(class_2960 id) throws FileNotFoundException {
        return method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
}
