package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game's item stack (ItemStack): an item, a count and whether a crossbow is loaded. */
public final class class_1799 {

    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    private int count;
    /** The crossbow's charged projectiles component, as loaded or not. */
    boolean charged;
    /** The components set on the stack (a custom name, enchantments, a crossbow's load, an item model). */
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean method_7960() {
        return this.item == null || this.item == class_1802.field_8162 || this.count <= 0;
    }

    /** getCount */
    public int method_7947() {
        return method_7960() ? 0 : this.count;
    }

    /** copyWithCount: empty for no items. */
    public class_1799 method_46651(int count) {
        if (count <= 0 || method_7960()) {
            return field_8037;
        }
        class_1799 copy = method_7972();
        copy.count = count;
        return copy;
    }

    /** getItem */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : this.item;
    }

    /** getHoverName: the item's English name, made from its id ({@code iron_sword} is "Iron Sword"). */
    public class_2561 method_7964() {
        StringBuilder name = new StringBuilder();
        // Always built from the id; the game's stack shows its custom name component first, else
        // the item's translated name.
        for (String word : method_7909().toString().replaceFirst(".*:", "").split("_")) {
            name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_43470(name.toString());
    }

    /** is(Item) */
    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    /** is(TagKey) */
    public boolean method_31573(class_6862<class_1792> tag) {
        return class_7923.field_41178.isInTag(method_7909(), tag);
    }

    /** copy */
    public class_1799 method_7972() {
        if (method_7960()) {
            return field_8037;
        }
        class_1799 copy = new class_1799(this.item, this.count);
        copy.charged = this.charged;
        copy.components.putAll(this.components);
        return copy;
    }

    /** getUseDuration */
    public int method_7935(class_1309 user) {
        return method_7909().method_7881(this, user);
    }

    /** get: the stack's data of that kind, or null; its item model is its item's id unless set. */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        Object value = this.components.get(type);
        if (value == null && type == class_9334.field_54199 && !method_7960()) {
            value = class_7923.field_41178.method_10221(this.item);
        }
        return (T) value;
    }

    /** set: projectiles charged into a crossbow load it. */
    public <T> void method_57379(class_9331<T> type, T value) {
        this.components.put(type, value);
        if (type == class_9334.field_49649) {
            this.charged = value != null && !((class_9278) value).items().isEmpty();
        }
    }

    /** isSameItemSameComponents */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && a.components.equals(b.components);
    }

    @Override
    public String toString() {
        return this.count + " " + method_7909();
    }
}
