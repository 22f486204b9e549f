package net.minecraft.client.resource;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7367;

/** Part of the game stand-in: the client resource manager over a list of packs, bottom to top. */
public final class PackResourceManager implements class_3300 {

    private final List<class_3262> packs;

    public PackResourceManager(List<class_3262> packs) {
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        for (int i = this.packs.size() - 1; i >= 0; i--) {
            class_7367<InputStream> contents = this.packs.get(i).method_14405(class_3264.field_14188, id);
            if (contents != null) {
                return Optional.of(new class_3298(contents));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String path, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        for (class_3262 pack : this.packs) {
            for (String namespace : pack.method_14406(class_3264.field_14188)) {
                // Files ending in .mcmeta reach the filter as ordinary resources in this stub,
                // while the game's manager treats them as metadata of the resource beside them.
                pack.method_14408(class_3264.field_14188, namespace, path, (id, contents) -> {
                    if (filter.test(id)) {
                        found.put(id, new class_3298(contents));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public Stream<class_3262> method_29213() {
        return this.packs.stream();
    }
}
