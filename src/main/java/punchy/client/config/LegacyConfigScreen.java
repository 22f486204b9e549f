/*
 * Builds a fixed-width window of config widgets by reflection. settings() picks the public
 * instance boolean and float fields of PunchyConfig.Data, and each becomes a Toggle or a Slider
 * that reads and writes the field on PunchyConfig.get() directly. The window height is summed from
 * the rows before any widget is placed, so the window, the list well and the Done button are all
 * laid out from the same numbers. Every toggle click or slider move sets the field and saves at
 * once, and closing saves again before returning to parent.
 */
package punchy.client.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.class_11909;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import punchy.client.gui.BedrockUiStyle;
import punchy.config.PunchyConfig;

/**
 * The config's settings on one plain screen, drawn with {@link BedrockUiStyle}: a toggle row for
 * each switch of {@link PunchyConfig.Data} and a slider for each speed. The menu opens it instead
 * of its window after three failures in a row, or when {@code -Dpunchy.menu=classic} asks for it.
 * Each change is saved at once.
 */
public class LegacyConfigScreen extends class_437 {

    private static final int WIDTH = 300;
    private static final int ROW = 20;
    /** A slider's height: from 28 pixels its track spans the whole row. */
    private static final int SLIDER = 28;
    private static final int GAP = 2;
    /** The window's title bar, as {@link BedrockUiStyle#drawWindow} draws it. */
    private static final int TITLE_BAR = 33;
    /** The speeds' range and step (5.5 plays clips as authored). */
    private static final double SPEED_MIN = 1.0;
    private static final double SPEED_MAX = 11.0;
    private static final double SPEED_STEP = 0.5;

    private final class_437 parent;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int listBottom;

    public LegacyConfigScreen(class_437 parent) {
        super(class_2561.method_43471("punchy.menu.title"));
        this.parent = parent;
    }

    /** The settings shown: the config's public switches and speeds, in their order. */
    private static List<Field> settings() {
        List<Field> out = new ArrayList<>();
        for (Field field : PunchyConfig.Data.class.getFields()) {
            // Every public float field is treated as a speed on the 1 to 11 slider; fields of
            // other types are left off the screen.
            if (!Modifier.isStatic(field.getModifiers()) && (field.getType() == boolean.class || field.getType() == float.class)) {
                out.add(field);
            }
        }
        return out;
    }

    @Override
    protected void method_25426() {
        List<Field> settings = settings();
        // The fixed part is the title bar, 8 above the list, 8 below it, the 20-pixel Done button
        // and an 8-pixel margin under it; each setting then adds its height plus GAP. Two toggles
        // and one slider give 77 + 22 + 22 + 30 = 151.
        int height = TITLE_BAR + 8 + 8 + 20 + 8;
        for (Field field : settings) {
            height += (field.getType() == boolean.class ? ROW : SLIDER) + GAP;
        }
        left = (field_22789 - WIDTH) / 2;
        right = left + WIDTH;
        // Centred vertically, but never closer than 4 pixels to the top edge.
        top = Math.max(4, (field_22790 - height) / 2);
        bottom = top + height;
        // The first widget starts 8 pixels below the title bar, matching the first 8 in the height
        // sum.
        int y = top + TITLE_BAR + 8;
        for (Field field : settings) {
            class_339 widget = method_37063(field.getType() == boolean.class ? new Toggle(field, left + 10, y)
                    : new Slider(field, left + 10, y));
            // Widgets advance by their own height, which keeps the layout in step with the
            // per-type sum above.
            y += widget.method_25364() + GAP;
        }
        // The list well ends 2 pixels below the last widget's gap.
        listBottom = y + 2;
        // Done sits 28 pixels above the bottom, leaving the 8-pixel margin under its 20-pixel
        // height; it closes through method_25419, so it saves too.
        method_37063(new class_4185(left + (WIDTH - 100) / 2, bottom - 28, 100, 20, class_2561.method_43471("gui.done"),
                button -> method_25419(), Supplier::get) {
            @Override
            protected void method_75752(class_332 graphics, int mouseX, int mouseY, float partialTick) {
                BedrockUiStyle.drawButton(graphics, field_22793, this, mouseX, mouseY, false, true, false, false);
            }
        });
    }

    @Override
    public void method_25419() {
        // Saves, then passes parent to field_22787.method_1507; each change was saved already, so
        // this save covers closing with nothing changed.
        PunchyConfig.save();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        BedrockUiStyle.drawBackdrop(graphics, field_22789, field_22790);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        BedrockUiStyle.drawWindow(graphics, field_22793, field_22785.getString(), left, top, right, bottom);
        BedrockUiStyle.drawListWell(graphics, left + 6, top + TITLE_BAR + 4, right - 6, listBottom);
        // The window and list well are drawn first so the widgets that super draws sit on top, and
        // the tooltips come last, over everything.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        BedrockUiStyle.drawTooltips(graphics, field_22793, method_25396(), mouseX, mouseY);
    }

    /** One setting's widget: it reads the config's field and saves each change to it. */
    private abstract static class Setting extends class_339 {
        private final Field field;

        Setting(Field field, int x, int y, int height) {
            // Width is WIDTH - 20, which is 280 pixels, matching the 10-pixel inset of x on each
            // side; the label is a translation key built from the field name.
            super(x, y, WIDTH - 20, height, class_2561.method_43471("punchy.menu.settings." + field.getName()));
            this.field = field;
        }

        Object value() {
            try {
                return field.get(PunchyConfig.get());
            } catch (IllegalAccessException e) {
                // Fields come from getFields, so they are public; the wrap keeps the checked
                // exception out of the widget code.
                throw new IllegalStateException(e);
            }
        }

        void set(Object value) {
            try {
                field.set(PunchyConfig.get(), value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            PunchyConfig.save();
        }
    }

    /** A switch: its row flips it. */
    private final class Toggle extends Setting {
        Toggle(Field field, int x, int y) {
            super(field, x, y, ROW);
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            // The unboxing cast relies on settings() giving Toggle only boolean fields.
            boolean on = (Boolean) value();
            BedrockUiStyle.drawToggleRow(graphics, field_22793, method_25369().getString(), null,
                    class_1074.method_4662(on ? "punchy.menu.on" : "punchy.menu.off"), method_46426(), method_46427(),
                    method_46426() + method_25368(), method_46427() + method_25364(), 0, on,
                    method_25405(mouseX, mouseY));
        }

        /**
         * A click flips the stored value and saves; the row draw reads it back next frame, so the
         * widget caches no state.
         */
        @Override
        public void method_25348(class_11909 event, boolean doubleClick) {
            set(!(Boolean) value());
        }
    }

    /** A speed: clicking or dragging along it sets the value under the pointer. */
    private final class Slider extends Setting {
        Slider(Field field, int x, int y) {
            super(field, x, y, SLIDER);
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            float value = (Float) value();
            // The fill fraction maps 1 to 11 onto 0 to 1: a speed of 5.5 draws at 0.45.
            BedrockUiStyle.drawSlider(graphics, field_22793, method_46426(), method_46427(), method_25368(),
                    method_25364(), method_25369().getString(), String.format(Locale.ROOT, "%.1f", value),
                    (value - SPEED_MIN) / (SPEED_MAX - SPEED_MIN), method_25405(mouseX, mouseY), field_22763);
        }

        @Override
        public void method_25348(class_11909 event, boolean doubleClick) {
            // A click and a drag both go through slide with the pointer's x, so clicking jumps the
            // value straight to that point.
            slide(event.comp_4798());
        }

        @Override
        protected void method_25349(class_11909 event, double dragX, double dragY) {
            slide(event.comp_4798());
        }

        /** The value whose 16-pixel handle centres on {@code mouseX} along the 8-pixel-inset track, snapped to the step. */
        private void slide(double mouseX) {
            // The handle's centre spans x + 16 to x + width - 16, and Math.max(1, ...) keeps a
            // narrow widget from dividing by zero. On a 280-pixel row, a pointer 140 pixels in
            // gives t = 124 / 248 = 0.5, which is 10 of the 20 half steps, so the value is 6.0.
            double t = Math.max(0.0, Math.min(1.0, (mouseX - method_46426() - 16) / Math.max(1, method_25368() - 32)));
            set((float) (SPEED_MIN + Math.round(t * (SPEED_MAX - SPEED_MIN) / SPEED_STEP) * SPEED_STEP));
        }
    }
}
