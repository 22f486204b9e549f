package net.minecraft;

import java.util.List;

/** Stand-in for the game's creative tab (CreativeModeTab): the items it shows, by id. */
public class class_1761 {

    private final List<String> items;

    class_1761(String... items) {
        this.items = List.of(items);
    }

    /** getDisplayItems */
    public List<class_1799> method_47313() {
        return this.items.stream().map(id -> new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id)))).toList();
    }
}
