package net.minecraft.client.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_7367;

/**
 * Part of the game stand-in: a resource pack read from a folder (or a mod's resource root), with
 * files at {@code assets/<namespace>/<path>}.
 */
public final class FolderPack implements class_3262 {

    private final String id;
    private final Path root;

    public FolderPack(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    @Override
    public Set<String> method_14406(class_3264 type) {
        Set<String> namespaces = new TreeSet<>();
        Path dir = this.root.resolve(type.method_14413());
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                // Every subdirectory name becomes a namespace in this stub, while the game skips
                // names that are not valid namespaces and logs them.
                list.filter(Files::isDirectory).forEach(p -> namespaces.add(p.getFileName().toString()));
            } catch (IOException e) {
                // A listing error is thrown here, while the game logs it and keeps what it found.
                throw new UncheckedIOException(e);
            }
        }
        return namespaces;
    }

    @Override
    public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
        Path file = this.root.resolve(type.method_14413()).resolve(id.method_12836()).resolve(id.method_12832());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void method_14408(class_3264 type, String namespace, String path,
            BiConsumer<class_2960, class_7367<InputStream>> output) {
        Path base = this.root.resolve(type.method_14413()).resolve(namespace);
        Path dir = base.resolve(path);
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                class_2960 id = class_2960.method_12829(namespace + ":" + base.relativize(file).toString().replace('\\', '/'));
                if (id != null) {
                    output.accept(id, () -> Files.newInputStream(file));
                }
            });
        } catch (IOException e) {
            // A failed walk is thrown here, while the game logs the error and returns no further
            // entries.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String method_14409() {
        return this.id;
    }
}
