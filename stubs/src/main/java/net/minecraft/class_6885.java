package net.minecraft;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the game's holder set (HolderSet); only its named form, a tag and its members. */
public interface class_6885<T> {

    /** Named: the members of a tag, in a fixed order. */
    final class class_6888<T> implements class_6885<T>, Iterable<class_6880<T>> {

        private final class_6862<T> key;
        private final List<class_6880<T>> members;

        public class_6888(class_6862<T> key, List<class_6880<T>> members) {
            this.key = key;
            this.members = List.copyOf(members);
        }

        /** size */
        public int method_40247() {
            return this.members.size();
        }

        /** key */
        public class_6862<T> method_40251() {
            return this.key;
        }

        @Override
        public Iterator<class_6880<T>> iterator() {
            return this.members.iterator();
        }
    }
}
