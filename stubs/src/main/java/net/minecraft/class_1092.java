package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game's model manager (ModelManager): one item model object per id, kept until the next reload. */
public class class_1092 {

    private final Map<class_2960, class_10439> itemModels = new HashMap<>();

    /** getItemModel */
    public class_10439 method_65746(class_2960 id) {
        return this.itemModels.computeIfAbsent(id, class_10439::new);
    }

    /** A resource reload bakes the models anew. */
    void reload() {
        this.itemModels.clear();
    }
}
