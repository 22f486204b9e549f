/*
 * Checks MenuPrefs.load's fallbacks on a file in a JUnit temporary folder. A value outside an enum
 * falls back for that field alone, while a file that is not complete JSON gives every default.
 */
package punchy.client.menu.punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuPrefsTest {

    @TempDir
    Path dir;

    @Test
    void unknownValuesAndABrokenFileGiveTheDefaults() throws IOException {
        Path file = dir.resolve("menu_prefs.json");
        Files.writeString(file, "{\"menuSize\": \"HUGE\", \"interfaceSounds\": false}");
        MenuPrefs prefs = MenuPrefs.load(file);
        // HUGE is no MenuSize constant, so menuSize falls back to AUTO, yet interfaceSounds false
        // from the same file is kept.
        assertEquals(MenuPrefs.MenuSize.AUTO, prefs.menuSize());
        assertFalse(prefs.interfaceSounds());
        // Truncated JSON, so nothing in the file is used.
        Files.writeString(file, "{\"interfaceSounds\": ");
        // interfaceSounds comes back true, its default, showing the whole broken file was ignored.
        assertTrue(MenuPrefs.load(file).interfaceSounds());
    }
}
