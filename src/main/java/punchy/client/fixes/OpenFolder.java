/*
 * Creates the directory if it is absent, then launches an opener chosen from os.name: explorer,
 * open, or xdg-open when DISPLAY or WAYLAND_DISPLAY is set. Every failure becomes false rather
 * than an exception.
 */
package punchy.client.fixes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/** Opens a folder (or file) with the system's file manager, making a missing folder first. */
public final class OpenFolder {

    private OpenFolder() {
    }

    /** False when it can't be made or opened (e.g. with no desktop to open it on). */
    public static boolean open(Path dir) {
        // The empty default keeps a missing property from throwing; it then matches neither name
        // and falls through to the display check.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String> command;
        try {
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
            String path = dir.toAbsolutePath().toString();
            if (os.contains("win")) {
                command = List.of("explorer", path);
            } else if (os.contains("mac")) {
                command = List.of("open", path);
            } else if (System.getenv("DISPLAY") != null || System.getenv("WAYLAND_DISPLAY") != null) {
                command = List.of("xdg-open", path);
            } else {
                return false;
            }
            // start() only spawns the process, so true means it launched, not that a window
            // appeared.
            new ProcessBuilder(command).start();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
