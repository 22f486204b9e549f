package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's resource pack repository (PackRepository): the pack folders the player
 * can choose from, by id ({@code file/<folder name>}), and the selected ones, which are the
 * client's {@code resourcePacks} the next reload reads.
 */
public class class_3283 {

    private final Map<String, Path> available = new LinkedHashMap<>();
    private final List<Path> selected;

    class_3283(List<Path> selected) {
        this.selected = selected;
    }

    /** Offers the pack folder without selecting it; returns its id. */
    public String add(Path folder) {
        String id = id(folder);
        this.available.put(id, folder);
        return id;
    }

    private static String id(Path folder) {
        return "file/" + folder.getFileName();
    }

    /** getAvailableIds: the offered packs and the selected ones. */
    public Collection<String> method_29206() {
        List<String> ids = new ArrayList<>(this.available.keySet());
        for (String id : method_29210()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** getSelectedIds, bottom to top. */
    public Collection<String> method_29210() {
        List<String> ids = new ArrayList<>();
        for (Path pack : this.selected) {
            ids.add(id(pack));
        }
        return ids;
    }

    /** setSelected: the known packs among {@code ids}, in that order; unknown ids are dropped. */
    public void method_14447(Collection<String> ids) {
        for (Path pack : this.selected) {
            this.available.putIfAbsent(id(pack), pack);
        }
        this.selected.clear();
        for (String id : ids) {
            if (this.available.containsKey(id)) {
                this.selected.add(this.available.get(id));
            }
        }
    }
}
