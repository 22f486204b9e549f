package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for the game's item enchantments component (ItemEnchantments): the enchantments on a stack. */
public final class class_9304 {

    private final Set<class_6880<class_1887>> enchantments = new LinkedHashSet<>();

    /** The enchantments of those ids. */
    public class_9304(class_2960... ids) {
        for (class_2960 id : ids) {
            this.enchantments.add(new Holder(id));
        }
    }

    /** keySet */
    public Set<class_6880<class_1887>> method_57534() {
        return this.enchantments;
    }

    /** An enchantment of the registry, by its id. */
    private record Holder(class_2960 id) implements class_6880<class_1887> {

        @Override
        public class_1887 comp_349() {
            return new class_1887();
        }

        @Override
        public boolean method_40220(class_6862<class_1887> tag) {
            // Every tag check fails here, unlike the game, where a holder is in the tags bound to
            // it.
            return false;
        }

        @Override
        public boolean method_40225(class_5321<class_1887> key) {
            return key.registry().equals(class_7924.field_41265.location()) && key.location().equals(this.id);
        }
    }
}
