package punchy.client.menu.punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
    void changesAreWrittenAtOnceAndReadBack() {
        Path file = dir.resolve("menu_prefs.json");
        MenuPrefs prefs = MenuPrefs.load(file);
        assertEquals(MenuPrefs.MenuSize.AUTO, prefs.menuSize());
        assertTrue(prefs.pauseWhileOpen());
        assertNull(prefs.lastTab());
        prefs.setMenuSize(MenuPrefs.MenuSize.LARGER);
        prefs.setReduceMotion(MenuPrefs.ReduceMotion.ON);
        prefs.setPauseWhileOpen(false);
        prefs.setLastTab("blacklist");

        MenuPrefs read = MenuPrefs.load(file);
        assertEquals(MenuPrefs.MenuSize.LARGER, read.menuSize());
        assertEquals(MenuPrefs.ReduceMotion.ON, read.reduceMotion());
        assertFalse(read.pauseWhileOpen());
        assertTrue(read.interfaceSounds());
        assertEquals("blacklist", read.lastTab());
    }

    @Test
    void unknownValuesAndABrokenFileGiveTheDefaults() throws IOException {
        Path file = dir.resolve("menu_prefs.json");
        Files.writeString(file, "{\"menuSize\": \"HUGE\", \"interfaceSounds\": false}");
        MenuPrefs prefs = MenuPrefs.load(file);
        assertEquals(MenuPrefs.MenuSize.AUTO, prefs.menuSize());
        assertFalse(prefs.interfaceSounds());
        Files.writeString(file, "{\"interfaceSounds\": ");
        assertTrue(MenuPrefs.load(file).interfaceSounds());
    }
}
