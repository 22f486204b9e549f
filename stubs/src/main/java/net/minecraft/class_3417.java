package net.minecraft;

/** Stand-in for the game's sound events (SoundEvents), each held by a registry holder. */
public final class class_3417 {

    /** UI_BUTTON_CLICK */
    public static final class_6880<class_3414> field_15015 = new Sound(class_3414.method_47908(class_2960.method_60654("ui.button.click")));

    private class_3417() {
    }

    /** A sound event's holder: the event, with no tags. */
    private record Sound(class_3414 comp_349) implements class_6880<class_3414> {

        @Override
        public boolean method_40220(class_6862<class_3414> tag) {
            // No tag holds this sound here; the game's holder answers from its bound tags.
            return false;
        }

        @Override
        public boolean method_40225(class_5321<class_3414> key) {
            return key.location().equals(this.comp_349.method_14833());
        }
    }
}
