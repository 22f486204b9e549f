package net.minecraft;

/** Stand-in for the game's resource id (ResourceLocation): {@code namespace:path}. */
public final class class_2960 implements Comparable<class_2960> {

    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** fromNamespaceAndPath; throws on characters an id may not hold. */
    public static class_2960 method_60655(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            // Throws IllegalArgumentException, where the game throws its own
            // ResourceLocationException, a RuntimeException but not an IllegalArgumentException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id " + namespace + ":" + path);
        }
        return new class_2960(namespace, path);
    }

    /** parse; a text without a namespace is in {@code minecraft}. */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? method_60655("minecraft", id)
            : method_60655(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    /** tryParse: null for an invalid id. */
    public static class_2960 method_12829(String id) {
        try {
            return method_60654(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** getNamespace */
    public String method_12836() {
        return this.namespace;
    }

    /** getPath */
    public String method_12832() {
        return this.path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 id && id.namespace.equals(this.namespace) && id.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }

    @Override
    public int compareTo(class_2960 other) {
        // Orders by the whole "namespace:path" text, while the game's ResourceLocation compares
        // the paths first and the namespaces only on a tie.
        return toString().compareTo(other.toString());
    }
}
