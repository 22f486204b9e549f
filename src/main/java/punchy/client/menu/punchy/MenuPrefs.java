/*
 * Keeps the menu's preferences in one JSON file through Gson. load reads the file once into a Data
 * object; after that the getters read that object. Each setter changes it and rewrites the whole
 * file at once. Read and write failures are only logged, never thrown, so the menu goes on with
 * the defaults or with values that weren't saved.
 */
package punchy.client.menu.punchy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * The menu's own preferences, kept in {@code menu_prefs.json}; every change is written at once. A
 * missing or broken file, or an unknown value, gives the defaults.
 */
public final class MenuPrefs {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing keeps the written file readable and easy to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public enum MenuSize { SMALLER, LARGER, AUTO }

    public enum ReduceMotion { ON, OFF, AUTO }

    /** The file's content. */
    private static final class Data {
        /**
         * These initial values are the defaults, and fields absent from the file keep them, since
         * Gson builds Data through its no-argument constructor.
         */
        MenuSize menuSize = MenuSize.AUTO;
        ReduceMotion reduceMotion = ReduceMotion.AUTO;
        boolean interfaceSounds = true;
        boolean pauseWhileOpen = true;
        /**
         * Has no default: it stays null until a tab is stored.
         */
        String lastTab;
    }

    private final Path file;
    private final Data data;

    private MenuPrefs(Path file, Data data) {
        this.file = file;
        this.data = data;
    }

    public static MenuPrefs load(Path jsonFile) {
        Data read = null;
        // A missing file, or a folder at that path, skips reading; read stays null and the
        // defaults are used.
        if (Files.isRegularFile(jsonFile)) {
            try (Reader in = Files.newBufferedReader(jsonFile, StandardCharsets.UTF_8)) {
                // Gson gives null for an empty file, and that falls back to new defaults below.
                read = GSON.fromJson(in, Data.class);
            } catch (IOException | JsonParseException e) {
                LOGGER.warn("Punchy menu preferences {} could not be read, using the defaults ({})", jsonFile, e.toString());
            }
        }
        // Fixing null enums here means the getters never return null for them, even after a
        // partial or hand-edited file.
        Data data = read != null ? read : new Data();
        // An unknown name reads as null.
        if (data.menuSize == null) {
            data.menuSize = MenuSize.AUTO;
        }
        if (data.reduceMotion == null) {
            data.reduceMotion = ReduceMotion.AUTO;
        }
        return new MenuPrefs(jsonFile, data);
    }

    private void save() {
        try {
            // The folder is created first, so the first save on a fresh setup doesn't fail for
            // lack of it.
            Files.createDirectories(file.getParent());
            // The whole Data object is serialized each time and replaces the file's content.
            Files.writeString(file, GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Punchy menu preferences {} could not be written ({})", file, e.toString());
        }
    }

    public MenuSize menuSize() {
        return data.menuSize;
    }

    public void setMenuSize(MenuSize size) {
        data.menuSize = size;
        save();
    }

    public ReduceMotion reduceMotion() {
        return data.reduceMotion;
    }

    public void setReduceMotion(ReduceMotion motion) {
        data.reduceMotion = motion;
        save();
    }

    public boolean interfaceSounds() {
        return data.interfaceSounds;
    }

    public void setInterfaceSounds(boolean on) {
        data.interfaceSounds = on;
        save();
    }

    public boolean pauseWhileOpen() {
        return data.pauseWhileOpen;
    }

    public void setPauseWhileOpen(boolean on) {
        data.pauseWhileOpen = on;
        save();
    }

    /** The tab shown last, or null. */
    public String lastTab() {
        return data.lastTab;
    }

    public void setLastTab(String tabId) {
        // A null or unchanged tab causes no write, so repeated calls with the same tab stay cheap,
        // and the stored tab can never be cleared back to null.
        if (tabId != null && !tabId.equals(data.lastTab)) {
            data.lastTab = tabId;
            save();
        }
    }
}
