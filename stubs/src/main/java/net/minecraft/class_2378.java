package net.minecraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stand-in for the game's registry (Registry, DefaultedRegistry): values by id, in order of
 * registration, and the tags bound to them. A missing id gives the default value, if any.
 */
public class class_2378<T> implements Iterable<T> {

    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new HashMap<>();
    private final Map<class_2960, Set<T>> tags = new HashMap<>();
    private final class_2960 defaultId;
    /** The key naming this registry (its tags' registry), or null. */
    private final class_5321<? extends class_2378<T>> key;

    public class_2378(class_2960 defaultId) {
        this(null, defaultId);
    }

    public class_2378(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public <V extends T> V register(class_2960 id, V value) {
        // Overwrites on a duplicate id; the game's registry throws there, and refuses registering
        // once frozen.
        this.byId.put(id, value);
        this.ids.put(value, id);
        return value;
    }

    /** Binds {@code values} to the tag {@code tag} (adds to what it held). */
    public void bindTag(class_2960 tag, Collection<? extends T> values) {
        // Adds to the tag; the game's registry binds all tags together, replacing earlier
        // bindings.
        this.tags.computeIfAbsent(tag, t -> new HashSet<>()).addAll(values);
    }

    public boolean isInTag(T value, class_6862<T> tag) {
        return this.tags.getOrDefault(tag.location(), Set.of()).contains(value);
    }

    /** getKey */
    public class_2960 method_10221(T value) {
        class_2960 id = this.ids.get(value);
        return id != null ? id : this.defaultId;
    }

    /** getValue */
    public T method_63535(class_2960 id) {
        T value = id == null ? null : this.byId.get(id);
        return value != null || this.defaultId == null ? value : this.byId.get(this.defaultId);
    }

    /** getOptional */
    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(this.byId.get(id));
    }

    /** containsKey */
    public boolean method_10250(class_2960 id) {
        return this.byId.containsKey(id);
    }

    /** getTags: each bound tag with its members, sorted by id. */
    public Stream<class_6885.class_6888<T>> method_40272() {
        return this.tags.entrySet().stream().map(e -> new class_6885.class_6888<>(new class_6862<>(this.key, e.getKey()),
            e.getValue().stream().sorted((a, b) -> method_10221(a).compareTo(method_10221(b)))
                .<class_6880<T>>map(Entry::new).toList()));
    }

    /** A registered value as a holder (Holder.Reference). */
    private final class Entry implements class_6880<T> {

        private final T value;

        Entry(T value) {
            this.value = value;
        }

        @Override
        public T comp_349() {
            return this.value;
        }

        @Override
        public boolean method_40220(class_6862<T> tag) {
            return isInTag(this.value, tag);
        }

        @Override
        public boolean method_40225(class_5321<T> key) {
            return (class_2378.this.key == null || key.registry().equals(class_2378.this.key.location()))
                && key.location().equals(method_10221(this.value));
        }
    }

    @Override
    public Iterator<T> iterator() {
        return this.byId.values().iterator();
    }
}
