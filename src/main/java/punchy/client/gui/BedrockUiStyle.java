/*
 * Paints a beveled widget style for Minecraft client screens, using static rectangle fills and
 * text draws on a class_332, with no state of its own. There are two parallel sets of methods: the
 * original$ ones use the public palette, and the unprefixed ones use the private U12_ palette.
 * Every shape is built from layered fills painted back to front, so each later fill covers part of
 * an earlier one and reordering them changes the result. Buttons and bevels go through u12Face,
 * which picks colors by state and returns the matching text color; sliders and switches use
 * u12Track, u12Knob and u12Switch. The original$ methods also call the shared raised, so their
 * bevels come out in U12_ colors.
 */
package punchy.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;

public final class BedrockUiStyle {
    /**
     * Public palette as packed ARGB ints; within this class it is read only by the original$
     * methods.
     */
    public static final int GREEN = 0xFF3C8527;
    public static final int GREEN_LIGHT = 0xFF6BC349;
    public static final int GREEN_DARK = 0xFF1D4D13;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int INK = 0xFF202020;
    public static final int MUTED = 0xFFC6C6C6;
    public static final int WINDOW = 0xFF101010;
    public static final int SIDEBAR = 0xFF48494A;
    public static final int CONTENT = 0xFF313233;
    public static final int DIVIDER = 0xFF5D5E60;

    /**
     * Private palette for the unprefixed drawing methods and the u12 helpers; no original$ method
     * reads it.
     */
    private static final int U12_BACKDROP = 0x8C000000;
    private static final int U12_EDGE = 0xFF1E1E1F;
    private static final int U12_RIM = 0xFF5A5B5C;
    private static final int U12_SHADOW = 0x59000000;
    private static final int U12_TITLEBAR = 0xFFE4E6E6;
    private static final int U12_TITLEBAR_EDGE = 0xFFB1B2B5;
    private static final int U12_INK = 0xFF1E1E1F;
    private static final int U12_LETTERPRESS = 0x8CFFFFFF;
    private static final int U12_RAIL = 0xFF313233;
    private static final int U12_PANE = 0xFF48494A;
    private static final int U12_SEP = 0xFF323334;
    private static final int U12_GROOVE_LIGHT = 0xFF5A5B5C;
    private static final int U12_WELL = 0xFF1F2021;
    private static final int U12_OFF_FILL = 0xFF2B2C2D;
    private static final int U12_TRACK = 0xFF2B2C2D;
    private static final int U12_TRACK_LIGHT = 0xFF3A3B3C;
    private static final int U12_TEXT_1 = 0xFFFFFFFF;
    private static final int U12_TEXT_2 = 0xFFD4D4D4;
    private static final int U12_TEXT_DIS = 0xFF7E7F80;
    private static final int U12_GOLD_100 = 0xFFFFE8A3;
    private static final int U12_GOLD_200 = 0xFFFFD866;
    private static final int U12_GOLD_300 = 0xFFFFC93D;
    private static final int U12_GOLD_400 = 0xFFF2B01E;
    private static final int U12_GOLD_500 = 0xFFD99A0C;
    private static final int U12_GOLD_700 = 0xFF7A5207;
    private static final int U12_GOLD_INK = 0xFF1B1405;
    private static final int U12_LIGHT_FACE = 0xFFD0D1D4;
    private static final int U12_LIGHT_HOVER = 0xFFDFE0E2;
    private static final int U12_LIGHT_TOP = 0xFFECEDEE;
    private static final int U12_LIGHT_SHINE = 0xFFF7F7F9;
    private static final int U12_LIGHT_LIP = 0xFF58585A;
    private static final int U12_KNOB_HI = 0xFFE3E4E6;
    private static final int U12_KNOB_LO = 0xFF8E8F92;
    private static final int U12_KNOB_LIP = 0xFF5B5C5F;
    private static final int U12_DISABLED_FACE = 0xFF6E6A5C;
    private static final int U12_DISABLED_INK = 0xFF3A3830;
    private static final int U12_DANGER = 0xFFC23B30;
    private static final int U12_DANGER_HOVER = 0xFFD0453A;
    private static final int U12_DANGER_DEPTH = 0xFF5E1A14;
    private static final int U12_SCROLL_THUMB = 0xFFB9BABD;
    private static final int U12_SCROLL_THUMB_HOVER = 0xFFD0D1D4;

    /**
     * Holds only static helpers, so the private constructor keeps it from being instantiated.
     */
    private BedrockUiStyle() {}

    /**
     * A single fill covering the whole width by height area.
     */
    public static void original$drawBackdrop(class_332 graphics, int width, int height) {
        graphics.method_25294(0, 0, width, height, 0x85000000);
    }

    /**
     * Layers, back to front: a shadow offset by 3 pixels, the window body, the content area from
     * top + 33, then a title bar drawn by raised from top + 1 to top + 32. The title is cut to the
     * window width minus 24 (at least 8) and centered, so a 60-pixel title in a 200-wide window
     * starts at left + 70.
     */
    public static void original$drawWindow(class_332 graphics, class_327 font, String title, int left, int top, int right, int bottom) {
        graphics.method_25294(left + 3, top + 3, right + 3, bottom + 3, 0x99000000);
        graphics.method_25294(left, top, right, bottom, WINDOW);
        graphics.method_25294(left + 2, top + 33, right - 2, bottom - 2, CONTENT);
        raised(graphics, left + 1, top + 1, right - 1, top + 32, false, false);
        String clipped = font.method_27523(title == null ? "" : title, Math.max(8, right - left - 24));
        graphics.method_51433(font, clipped, left + (right - left - font.method_1727(clipped)) / 2, top + 11, INK, false);
    }

    /**
     * An empty or inverted rectangle draws nothing; otherwise the flag picks between the two fill
     * colors.
     */
    public static void original$drawSection(class_332 graphics, int left, int top, int right, int bottom, boolean sidebar) {
        if (right <= left || bottom <= top) return;
        graphics.method_25294(left, top, right, bottom, sidebar ? SIDEBAR : CONTENT);
    }

    /**
     * The dark fill goes first so that the one-pixel outline stays visible on top of it.
     */
    public static void original$drawListWell(class_332 graphics, int left, int top, int right, int bottom) {
        graphics.method_25294(left, top, right, bottom, 0xFF151515);
        outline(graphics, left, top, right, bottom, 0xFF656565);
    }

    /**
     * A null or hidden button draws nothing. The face is chosen in a fixed order: selected, then
     * inactive, then destructive, then the plain or positive bevel.
     */
    public static void original$drawButton(
            class_332 graphics, class_327 font, class_4185 button, int mouseX, int mouseY,
            boolean selected, boolean positive, boolean destructive, boolean alignLeft) {
        if (button == null || !button.field_22764) return;

        int x = button.method_46426();
        int y = button.method_46427();
        int right = x + button.method_25368();
        int bottom = y + button.method_25364();
        // Only an active button counts as hovered, and keyboard focus counts the same as the mouse
        // being over it.
        boolean hovered = button.field_22763 && (button.method_25405(mouseX, mouseY) || button.method_25370());
        if (selected) {
            raised(graphics, x, y, right, bottom, true, hovered);
        } else if (!button.field_22763) {
            raisedDisabled(graphics, x, y, right, bottom);
        } else if (destructive) {
            raisedDestructive(graphics, x, y, right, bottom, hovered);
        } else {
            raised(graphics, x, y, right, bottom, selected || positive, hovered);
        }

        // A null message becomes an empty string; the text is then cut to the button width minus
        // 16, with a floor of 8.
        String text = button.method_25369() == null ? "" : button.method_25369().getString();
        text = font.method_27523(text, Math.max(8, button.method_25368() - 16));
        // Selected buttons, and active buttons that are positive, destructive or hovered, get
        // WHITE text and the rest INK; the next line then overrides inactive, unselected buttons
        // to MUTED.
        int textColor = selected || (button.field_22763 && (positive || destructive || hovered)) ? WHITE : INK;
        if (!button.field_22763 && !selected) textColor = MUTED;
        int textX = alignLeft ? x + 8 : x + (button.method_25368() - font.method_1727(text)) / 2;
        // Centers 9-pixel text and lifts it by one, so a 20-tall button draws its text at y + 4.
        graphics.method_51433(font, text, textX, y + (button.method_25364() - 9) / 2 - 1, textColor, false);
    }

    /**
     * Chooses between two layouts by height: below 28 the label, track and value share one row;
     * otherwise the label and value sit above a wider track.
     */
    public static void original$drawSlider(
            class_332 graphics, class_327 font, int x, int y, int width, int height,
            String label, String value, double position, boolean hovered, boolean active) {
        int right = x + width;
        int pad = 8;

        graphics.method_25294(x - 3, y - 3, right + 3, y + height + 1, CONTENT);
        int labelColor = active ? WHITE : 0xFF777777;

        String shownLabel = label == null ? "" : label;
        // The first cut leaves room for the value text plus 2 pixels. It reads the value's width
        // directly, so value must not be null here.
        shownLabel = font.method_27523(
                shownLabel,
                Math.max(8, right - x - pad * 2 - font.method_1727(value) - 2));

        if (height < 28) {
            // Worked example for x = 0, width 200 and a 20-pixel value: valueX is 172, the label
            // is cut to 134, and a 50-pixel label puts the track from 66 to 164.
            int labelX = x + pad;
            int valueX = right - pad - font.method_1727(value);
            shownLabel = font.method_27523(shownLabel, Math.max(8, valueX - labelX - 30));
            int trackLeft = labelX + font.method_1727(shownLabel) + 8;
            int trackRight = valueX - 8;
            // If fewer than 11 pixels remain between label and value, the track moves to span from
            // the middle of the slider to 28 pixels short of its right edge.
            if (trackRight <= trackLeft + 10) {
                trackLeft = x + width / 2;
                trackRight = right - 28;
            }
            int trackTop = y + height / 2 - 2;
            int trackBottom = trackTop + 4;

            graphics.method_25294(trackLeft, trackTop, trackRight, trackBottom, 0xFF111111);
            graphics.method_25294(trackLeft + 1, trackTop + 1, trackRight - 1, trackBottom - 1, 0xFF666666);
            int knobW = 8;
            // Position is clamped to 0..1 and scaled over the track width minus the 8-pixel knob;
            // a 100-pixel track at 0.5 gives trackLeft + 46.
            int knobLeft = trackLeft + (int) Math.round(Math.max(0.0, Math.min(1.0, position))
                    * Math.max(0, trackRight - trackLeft - knobW));
            // The fill stops at the knob's center, so it meets the knob instead of showing on both
            // sides of it.
            graphics.method_25294(trackLeft + 1, trackTop + 1, knobLeft + knobW / 2, trackBottom - 1,
                    active ? GREEN : 0xFF555555);
            raised(graphics, knobLeft, y + 2, knobLeft + knobW, y + height - 2, false, false);
            if (hovered && active) {
                outline(graphics, knobLeft - 1, y + 1, knobLeft + knobW + 1, y + height - 1, WHITE);
            }

            int textY = y + (height - 8) / 2;
            graphics.method_51433(font, shownLabel, labelX, textY, labelColor, false);
            graphics.method_51433(font, value, valueX, textY, labelColor, false);
            return;
        }

        graphics.method_51433(font, shownLabel, x + pad, y + 1, labelColor, false);
        graphics.method_51433(font, value, right - pad - font.method_1727(value), y + 1, labelColor, false);

        // For height 30 the track runs from y + 16 to y + 24 and the handle from y + 15 to y + 29,
        // so the handle overlaps the track.
        int trackTop = y + Math.max(16, height - 18);
        int trackBottom = y + height - 6;
        int handleTop = y + Math.min(15, height - 13);
        int handleBottom = y + height - 1;
        int trackLeft = x + pad;
        int trackRight = right - pad;

        graphics.method_25294(trackLeft, trackTop, trackRight, trackBottom, 0xFF111111);
        graphics.method_25294(trackLeft + 1, trackTop + 1, trackRight - 1, trackBottom - 1, 0xFF666666);
        // The handle is 16 wide, so its travel is the width minus both pads minus 16; at width 200
        // and position 0.25 it sits at x + 8 + 46.
        int handleLeft = x + pad + (int) Math.round(Math.max(0.0, Math.min(1.0, position)) * Math.max(0, right - x - pad * 2 - 16));
        graphics.method_25294(trackLeft + 1, trackTop + 1, handleLeft + 8, trackBottom - 1, active ? GREEN : 0xFF555555);
        if (active) {
            graphics.method_25294(trackLeft + 1, trackTop + 1, handleLeft + 8, trackTop + 2, GREEN_LIGHT);
        }
        raised(graphics, handleLeft, handleTop, handleLeft + 16, handleBottom, false, false);
        if (hovered && active) {
            outline(graphics, handleLeft - 1, handleTop - 1, handleLeft + 17, handleBottom + 1, WHITE);
        }
        // A one-pixel divider along the bottom edge separates stacked sliders.
        graphics.method_25294(x, y + height - 1, right, y + height, DIVIDER);
    }

    /**
     * Looks only at the first visible class_339 under the mouse, in child order. Its label is
     * shown as a tooltip only if it is wider than the widget minus 16, which is the same margin
     * drawButton uses when it cuts labels.
     */
    public static void drawTooltips(class_332 graphics, class_327 font, Iterable<? extends class_364> children, int mouseX, int mouseY) {
        for (class_364 child : children) {
            if (!(child instanceof class_339 widget) || !widget.field_22764 || !widget.method_25405(mouseX, mouseY)) continue;
            // Only show the tooltip when the label is too wide to fit on the widget.
            if (font.method_27525(widget.method_25369()) > widget.method_25368() - 16) {
                drawTooltip(graphics, font, widget.method_25369(), mouseX, mouseY);
            }
            // Stops after the first hovered widget, whether or not a tooltip was drawn, so
            // overlapping widgets never get two tooltips.
            break;
        }
    }

    public static void drawTooltip(class_332 graphics, class_327 font, class_2561 message, int mouseX, int mouseY) {
        graphics.method_51438(font, message, mouseX, mouseY);
    }

    /**
     * The thumb is clamped to one pixel inside the outlined well and drawn with raised.
     */
    public static void original$drawScrollbar(class_332 graphics, int x, int top, int bottom, int width, int thumbTop, int thumbBottom, boolean dragging) {
        int right = x + width;
        graphics.method_25294(x, top, right, bottom, 0xFF151515);
        outline(graphics, x, top, right, bottom, 0xFF656565);
        raised(graphics, x + 1, Math.max(top + 1, thumbTop), right - 1, Math.min(bottom - 1, thumbBottom), false, false);
    }

    public static void original$drawRawButton(
            class_332 graphics, class_327 font, String text, int left, int top, int right, int bottom,
            boolean hovered, boolean selected, boolean destructive, boolean disabled) {
        // Selected takes priority over disabled, and disabled over destructive, so a selected and
        // disabled button still gets the selected bevel.
        if (selected) raised(graphics, left, top, right, bottom, true, hovered);
        else if (disabled) raisedDisabled(graphics, left, top, right, bottom);
        else if (destructive) raisedDestructive(graphics, left, top, right, bottom, hovered);
        else raised(graphics, left, top, right, bottom, false, hovered);
        text = font.method_27523(text == null ? "" : text, Math.max(8, right - left - 12));
        // Disabled text is always grey, even when selected; otherwise selected, destructive or
        // hovered text is WHITE and the rest INK.
        int color = disabled ? 0xFF777777 : selected || destructive || hovered ? WHITE : INK;
        graphics.method_51433(font, text, left + (right - left - font.method_1727(text)) / 2, top + (bottom - top - 9) / 2 - 1, color, false);
    }

    /**
     * Rows at least 38 tall stack the title, the description and a switch with a state label;
     * shorter rows put the title on the left and the switch at the right edge.
     */
    public static void original$drawToggleRow(
            class_332 graphics, class_327 font, String title, String description, String state,
            int left, int top, int right, int bottom, int statusWidth, boolean enabled, boolean hovered) {
        graphics.method_25294(left, top, right, bottom, CONTENT);
        if (hovered) outline(graphics, left - 1, top - 1, right + 1, bottom + 1, WHITE);
        graphics.method_25294(left, bottom - 1, right, bottom, 0xFF555658);

        int rowHeight = bottom - top;
        if (rowHeight >= 38) {
            // Both text lines share one width limit: the row width minus 16 minus statusWidth,
            // with a floor of 8.
            int maxWidth = Math.max(8, right - left - 16 - statusWidth);
            String shownTitle = font.method_27523(title == null ? "" : title, maxWidth);
            String shownDescription = font.method_27523(description == null ? "" : description, maxWidth);
            graphics.method_51433(font, shownTitle, left + 8, top + 3, WHITE, false);
            graphics.method_51433(font, shownDescription, left + 8, top + 14, MUTED, false);
            int switchLeft = left + 8;
            int switchTop = top + 24;
            int switchRight = switchLeft + 44;
            int switchBottom = switchTop + 14;
            graphics.method_25294(switchLeft, switchTop, switchRight, switchBottom, 0xFF151515);
            graphics.method_25294(switchLeft + 2, switchTop + 2, switchRight - 2, switchBottom - 2,
                    enabled ? GREEN : 0xFF666666);
            // When enabled, the 18-wide knob sits at offset 24 in the 44-wide switch, leaving 2
            // pixels on the right to match the 2-pixel gap on the left when it is off.
            int knobLeft = enabled ? switchLeft + 24 : switchLeft + 2;
            raised(graphics, knobLeft, switchTop - 2, knobLeft + 18, switchTop + 16, false, hovered);
            graphics.method_51433(font, state == null ? "" : state, switchLeft + 54, switchTop + 3, MUTED, false);
            return;
        }

        int switchWidth = 44;
        int available = bottom - top - 4;
        // The switch height is the row height minus 4, clamped to 10..14; a 16-tall row gives 12
        // and centers the switch at top + 2.
        int switchHeight = Math.min(14, Math.max(10, available));
        int switchLeft = right - switchWidth - 4;
        int switchTop = top + (bottom - top - switchHeight) / 2;
        int switchRight = switchLeft + switchWidth;
        int switchBottom = switchTop + switchHeight;
        graphics.method_25294(switchLeft, switchTop, switchRight, switchBottom, 0xFF151515);
        graphics.method_25294(switchLeft + 2, switchTop + 2, switchRight - 2, switchBottom - 2,
                enabled ? GREEN : 0xFF666666);
        int knobW = 18;
        int knobLeft = enabled ? switchLeft + switchWidth - knobW - 2 : switchLeft + 2;
        raised(graphics, knobLeft, switchTop - 2, knobLeft + knobW, switchTop + switchHeight + 2,
                false, hovered);
        String shownTitle = font.method_27523(title == null ? "" : title, Math.max(8, switchLeft - left - 12));
        graphics.method_51433(font, shownTitle, left + 6, top + (bottom - top - 9) / 2 - 1, WHITE, false);
    }

    /**
     * A bevel with an edge, a dark bottom band, the face down to bottom - 4, and a light top row
     * and left column. Hovered always uses the green set, and adds a darker face and a white
     * outline.
     */
    public static void original$raised(class_332 graphics, int left, int top, int right, int bottom, boolean positive, boolean hovered) {
        int face = positive || hovered ? (hovered ? 0xFF459A2C : GREEN) : 0xFFC6C6C6;
        int light = positive || hovered ? GREEN_LIGHT : 0xFFF4F4F4;
        int dark = positive || hovered ? GREEN_DARK : 0xFF656565;
        graphics.method_25294(left, top, right, bottom, 0xFF161616);
        graphics.method_25294(left + 1, top + 1, right - 1, bottom - 1, dark);
        // Math.max keeps the face at least one row tall when the rectangle is only a few pixels
        // high.
        graphics.method_25294(left + 1, top + 1, right - 1, Math.max(top + 2, bottom - 4), face);
        graphics.method_25294(left + 1, top + 1, right - 1, top + 2, light);
        graphics.method_25294(left + 1, top + 1, left + 2, Math.max(top + 2, bottom - 4), light);
        if (hovered) outline(graphics, left - 1, top - 1, right + 1, bottom + 1, WHITE);
    }

    /**
     * A flat bevel with no highlight row or hover outline, used for inactive buttons.
     */
    private static void raisedDisabled(class_332 graphics, int left, int top, int right, int bottom) {
        graphics.method_25294(left, top, right, bottom, 0xFF161616);
        graphics.method_25294(left + 1, top + 1, right - 1, bottom - 1, 0xFF343434);
        graphics.method_25294(left + 1, top + 1, right - 1, Math.max(top + 2, bottom - 4), 0xFF777777);
    }

    /**
     * The same layering as original$raised in red tones, with a lighter top row and a white
     * outline on hover.
     */
    private static void raisedDestructive(class_332 graphics, int left, int top, int right, int bottom, boolean hovered) {
        graphics.method_25294(left, top, right, bottom, 0xFF161616);
        graphics.method_25294(left + 1, top + 1, right - 1, bottom - 1, 0xFF5A1818);
        graphics.method_25294(left + 1, top + 1, right - 1, Math.max(top + 2, bottom - 4), hovered ? 0xFFB43C3C : 0xFF8E2E2E);
        graphics.method_25294(left + 1, top + 1, right - 1, top + 2, 0xFFD17D7D);
        if (hovered) outline(graphics, left - 1, top - 1, right + 1, bottom + 1, WHITE);
    }

    /**
     * Paints four one-pixel strips inside the given bounds, so the outline never reaches beyond
     * right or bottom; callers widen the bounds by 1 to draw a frame around a shape.
     */
    public static void outline(class_332 graphics, int left, int top, int right, int bottom, int color) {
        graphics.method_25294(left, top, right, top + 1, color);
        graphics.method_25294(left, bottom - 1, right, bottom, color);
        graphics.method_25294(left, top, left + 1, bottom, color);
        graphics.method_25294(right - 1, top, right, bottom, color);
    }

    /**
     * One fill in U12_BACKDROP over the whole screen area.
     */
    public static void drawBackdrop(class_332 graphics, int width, int height) {
        graphics.method_25294(0, 0, width, height, U12_BACKDROP);
    }

    /**
     * Two shadow layers at offsets 2 and 4 stack their alpha near the window. The title bar fills
     * rows 1 to 30, its edge rows 30 to 32 and a dark line row 32, and the pane starts at row 33,
     * matching the content offset in original$drawWindow.
     */
    public static void drawWindow(class_332 graphics, class_327 font, String title,
            int left, int top, int right, int bottom) {
        graphics.method_25294(left + 2, top + 2, right + 2, bottom + 2, U12_SHADOW);
        graphics.method_25294(left + 4, top + 4, right + 4, bottom + 4, U12_SHADOW);
        graphics.method_25294(left, top, right, bottom, U12_EDGE);
        outline(graphics, left + 1, top + 1, right - 1, bottom - 1, U12_RIM);
        graphics.method_25294(left + 2, top + 33, right - 2, bottom - 2, U12_PANE);
        graphics.method_25294(left + 1, top + 1, right - 1, top + 30, U12_TITLEBAR);
        graphics.method_25294(left + 1, top + 30, right - 1, top + 32, U12_TITLEBAR_EDGE);
        graphics.method_25294(left + 1, top + 32, right - 1, top + 33, U12_EDGE);
        String clipped = font.method_27523(title == null ? "" : title, Math.max(8, right - left - 24));
        int x = left + (right - left - font.method_1727(clipped)) / 2;
        // The title is drawn one pixel lower in the letterpress color first, so the ink pass on
        // top leaves a one-pixel embossed line below it.
        graphics.method_51433(font, clipped, x, top + 12, U12_LETTERPRESS, false);
        graphics.method_51433(font, clipped, x, top + 11, U12_INK, false);
    }

    /**
     * Same empty-rectangle guard as original$drawSection; the flag picks rail or pane color.
     */
    public static void drawSection(class_332 graphics, int left, int top, int right, int bottom, boolean rail) {
        if (right <= left || bottom <= top) return;
        graphics.method_25294(left, top, right, bottom, rail ? U12_RAIL : U12_PANE);
    }

    public static void drawListWell(class_332 graphics, int left, int top, int right, int bottom) {
        graphics.method_25294(left, top, right, bottom, U12_WELL);
        outline(graphics, left, top, right, bottom, U12_EDGE);
    }

    /**
     * Layout matches original$drawButton, but u12Face paints the bevel and supplies the text
     * color, so the text always matches the face state.
     */
    public static void drawButton(
            class_332 graphics, class_327 font, class_4185 button, int mouseX, int mouseY,
            boolean selected, boolean positive, boolean destructive, boolean alignLeft) {
        if (button == null || !button.field_22764) return;
        int x = button.method_46426(), y = button.method_46427();
        int right = x + button.method_25368(), bottom = y + button.method_25364();
        boolean hovered = button.field_22763 && (button.method_25405(mouseX, mouseY) || button.method_25370());
        // Selection overrides inactivity, so a selected but inactive button still draws as
        // selected.
        boolean disabled = !button.field_22763 && !selected;
        // Selected and positive share the positive face, and destructive is dropped once selected,
        // so a selected destructive button is painted positive.
        int textColor = u12Face(graphics, x, y, right, bottom, selected || positive, hovered,
                destructive && !selected, disabled);
        String text = button.method_25369() == null ? "" : button.method_25369().getString();
        text = font.method_27523(text, Math.max(8, button.method_25368() - 16));
        int textX = alignLeft ? x + 8 : x + (button.method_25368() - font.method_1727(text)) / 2;
        graphics.method_51433(font, text, textX, y + (button.method_25364() - 9) / 2 - 1, textColor, false);
    }

    /**
     * Selected overrides both the destructive and the disabled flags before they reach u12Face.
     */
    public static void drawRawButton(
            class_332 graphics, class_327 font, String text, int left, int top, int right, int bottom,
            boolean hovered, boolean selected, boolean destructive, boolean disabled) {
        int textColor = u12Face(graphics, left, top, right, bottom, selected, hovered,
                destructive && !selected, disabled && !selected);
        // Text is cut to the width minus 12 (at least 8) and centered, with the same vertical
        // offset as drawButton.
        text = font.method_27523(text == null ? "" : text, Math.max(8, right - left - 12));
        graphics.method_51433(font, text, left + (right - left - font.method_1727(text)) / 2,
                top + (bottom - top - 9) / 2 - 1, textColor, false);
    }

    /**
     * A neutral or positive bevel with no destructive or disabled state; the text color u12Face
     * returns is dropped here.
     */
    public static void raised(class_332 graphics, int left, int top, int right, int bottom,
            boolean positive, boolean hovered) {
        u12Face(graphics, left, top, right, bottom, positive, hovered, false, false);
    }

    /**
     * Same two layouts and 28-pixel threshold as original$drawSlider, drawn with u12Track and
     * u12Knob; a null value is treated as empty.
     */
    public static void drawSlider(
            class_332 graphics, class_327 font, int x, int y, int width, int height,
            String label, String value, double position, boolean hovered, boolean active) {
        int right = x + width;
        int pad = 8;
        graphics.method_25294(x - 3, y - 3, right + 3, y + height + 1, U12_PANE);
        int labelColor = active ? U12_TEXT_1 : U12_TEXT_DIS;
        String shownValue = value == null ? "" : value;
        String shownLabel = font.method_27523(label == null ? "" : label,
                Math.max(8, right - x - pad * 2 - font.method_1727(shownValue) - 2));
        // Clamped once here, so out-of-range positions pin the knob to either end in both layouts.
        double pos = Math.max(0.0, Math.min(1.0, position));

        if (height < 28) {
            int labelX = x + pad;
            int valueX = right - pad - font.method_1727(shownValue);
            shownLabel = font.method_27523(shownLabel, Math.max(8, valueX - labelX - 30));
            int trackLeft = labelX + font.method_1727(shownLabel) + 8;
            int trackRight = valueX - 8;
            if (trackRight <= trackLeft + 10) {
                trackLeft = x + width / 2;
                trackRight = right - 28;
            }
            int trackTop = y + height / 2 - 2;
            // knobLeft holds the knob's left x; the knob spans knobLeft to knobLeft + 8. Travel
            // is the track width minus the knob, floored at 0. Example: a 100px track at 0.5 gives
            // trackLeft + round(0.5 × 92) = trackLeft + 46.
            int knobLeft = trackLeft + (int) Math.round(pos * Math.max(0, trackRight - trackLeft - 8));
            // The fill ends at knobLeft + 4, the knob's center.
            u12Track(graphics, trackLeft, trackTop, trackRight, trackTop + 4, knobLeft + 4, active);
            u12Knob(graphics, knobLeft, y + 2, knobLeft + 8, y + height - 2,
                    hovered && active, active);
            int textY = y + (height - 8) / 2;
            graphics.method_51433(font, shownLabel, labelX, textY, labelColor, false);
            graphics.method_51433(font, shownValue, valueX, textY, labelColor, false);
            return;
        }

        graphics.method_51433(font, shownLabel, x + pad, y + 1, labelColor, false);
        graphics.method_51433(font, shownValue, right - pad - font.method_1727(shownValue), y + 1, labelColor, false);
        // For height 40 the track spans y + 22 to y + 34 and the handle y + 15 to y + 39.
        int trackTop = y + Math.max(16, height - 18);
        int trackBottom = y + height - 6;
        int handleTop = y + Math.min(15, height - 13);
        int trackLeft = x + pad;
        int trackRight = right - pad;
        // The handle is 16 wide, so a 184-pixel track gives 168 pixels of travel; position 0.25
        // puts it at trackLeft + 42.
        int handleLeft = trackLeft + (int) Math.round(pos * Math.max(0, trackRight - trackLeft - 16));
        u12Track(graphics, trackLeft, trackTop, trackRight, trackBottom, handleLeft + 8, active);
        u12Knob(graphics, handleLeft, handleTop, handleLeft + 16, y + height - 1,
                hovered && active, active);
        // A dark row and then a lighter row form a two-pixel groove along the bottom edge.
        graphics.method_25294(x, y + height - 2, right, y + height - 1, U12_SEP);
        graphics.method_25294(x, y + height - 1, right, y + height, U12_GROOVE_LIGHT);
    }

    /**
     * The thumb is clamped to one pixel inside the outlined well and filled flat, using the
     * lighter color while dragging.
     */
    public static void drawScrollbar(class_332 graphics, int x, int top, int bottom, int width,
            int thumbTop, int thumbBottom, boolean dragging) {
        int right = x + width;
        graphics.method_25294(x, top, right, bottom, U12_WELL);
        outline(graphics, x, top, right, bottom, U12_EDGE);
        int t = Math.max(top + 1, thumbTop);
        int b = Math.min(bottom - 1, thumbBottom);
        // Skips the thumb when clamping leaves it empty, for example when it lies entirely outside
        // the well.
        if (b > t) {
            graphics.method_25294(x + 1, t, right - 1, b, dragging ? U12_SCROLL_THUMB_HOVER : U12_SCROLL_THUMB);
        }
    }

    /**
     * Same two layouts as original$drawToggleRow, with switches drawn by u12Switch and a
     * U12_GOLD_200 outline on hover.
     */
    public static void drawToggleRow(
            class_332 graphics, class_327 font, String title, String description, String status,
            int left, int top, int right, int bottom, int statusWidth, boolean enabled, boolean hovered) {
        graphics.method_25294(left, top, right, bottom, U12_PANE);
        if (hovered) outline(graphics, left - 1, top - 1, right + 1, bottom + 1, U12_GOLD_200);
        graphics.method_25294(left, bottom - 1, right, bottom, U12_SEP);
        int rowHeight = bottom - top;
        if (rowHeight >= 38) {
            int maxWidth = Math.max(8, right - left - 16 - statusWidth);
            graphics.method_51433(font, font.method_27523(title == null ? "" : title, maxWidth),
                    left + 8, top + 3, U12_TEXT_1, false);
            graphics.method_51433(font, font.method_27523(description == null ? "" : description, maxWidth),
                    left + 8, top + 14, U12_TEXT_2, false);
            // The 44-wide switch runs from left + 8 to left + 52, so the status text at left + 62
            // sits 10 pixels after it.
            u12Switch(graphics, left + 8, top + 24, 14, enabled, hovered);
            graphics.method_51433(font, status == null ? "" : status, left + 62, top + 27,
                    U12_TEXT_2, false);
        } else {
            int available = bottom - top - 4;
            // The same 10..14 clamp as the original: a 20-tall row gives 14 and centers the switch
            // at top + 3.
            int switchHeight = Math.min(14, Math.max(10, available));
            // Puts the 44-wide switch 4 pixels in from the right edge; the title is cut to end 12
            // pixels before the switch.
            int switchLeft = right - 48;
            u12Switch(graphics, switchLeft, top + (bottom - top - switchHeight) / 2, switchHeight,
                    enabled, hovered);
            String shownTitle = font.method_27523(title == null ? "" : title,
                    Math.max(8, switchLeft - left - 12));
            graphics.method_51433(font, shownTitle, left + 6, top + (bottom - top - 9) / 2 - 1,
                    U12_TEXT_1, false);
        }
    }

    /**
     * Picks the face, highlight, shine line, lower band and text colors in priority order:
     * disabled, then destructive, then positive, then neutral. It paints the bevel and returns the
     * text color, so callers draw text that matches the face.
     */
    private static int u12Face(class_332 graphics, int left, int top, int right, int bottom,
            boolean positive, boolean hovered, boolean destructive, boolean disabled) {
        int face;
        int light;
        int pipe;
        int depth;
        int ink;
        if (disabled) {
            face = U12_DISABLED_FACE;
            light = U12_DISABLED_FACE;
            pipe = U12_DISABLED_FACE;
            depth = U12_EDGE;
            ink = U12_DISABLED_INK;
        } else if (destructive) {
            face = hovered ? U12_DANGER_HOVER : U12_DANGER;
            light = U12_DANGER_HOVER;
            pipe = U12_DANGER_HOVER;
            depth = U12_DANGER_DEPTH;
            ink = U12_TEXT_1;
        } else if (positive) {
            face = hovered ? U12_GOLD_300 : U12_GOLD_400;
            light = U12_GOLD_200;
            pipe = U12_GOLD_100;
            depth = U12_GOLD_700;
            ink = U12_GOLD_INK;
        } else {
            face = hovered ? U12_LIGHT_HOVER : U12_LIGHT_FACE;
            light = U12_LIGHT_TOP;
            pipe = U12_LIGHT_SHINE;
            depth = U12_LIGHT_LIP;
            ink = U12_INK;
        }
        // The face stops 3 pixels above the bottom, leaving the lower band visible; for a 20-tall
        // shape at top 0 the shoulder is 17, and the max keeps it at least 2 below the top.
        int shoulder = Math.max(top + 2, bottom - 3);
        graphics.method_25294(left, top, right, bottom, U12_EDGE);
        graphics.method_25294(left + 1, top + 1, right - 1, bottom - 1, depth);
        graphics.method_25294(left + 1, top + 1, right - 1, shoulder, face);
        graphics.method_25294(left + 1, top + 1, right - 1, top + 2, light);
        // The shine line is drawn only if it would land below the top highlight row; with top 0
        // the shoulder must exceed 3, so a 20-tall bevel gets it and a 4-tall one does not.
        if (shoulder - 1 > top + 2) {
            graphics.method_25294(left + 1, shoulder - 1, right - 1, shoulder, pipe);
        }
        // Disabled faces never get the hover outline, even if the caller passes hovered.
        if (hovered && !disabled) outline(graphics, left - 1, top - 1, right + 1, bottom + 1, U12_GOLD_200);
        return ink;
    }

    /**
     * A recessed bar with a lighter top row. The value fill runs from the left inner edge up to
     * fillRight, clamped to the inner right edge, and turns grey when inactive.
     */
    private static void u12Track(class_332 graphics, int left, int top, int right, int bottom,
            int fillRight, boolean active) {
        graphics.method_25294(left, top, right, bottom, U12_EDGE);
        graphics.method_25294(left + 1, top + 1, right - 1, bottom - 1, U12_TRACK);
        graphics.method_25294(left + 1, top + 1, right - 1, top + 2, U12_TRACK_LIGHT);
        int end = Math.min(right - 1, fillRight);
        // Skips the fill when it would be empty, so a fill ending at or before the inner left edge
        // draws nothing.
        if (end > left + 1) {
            graphics.method_25294(left + 1, top + 1, end, bottom - 1, active ? U12_GOLD_500 : U12_KNOB_LO);
        }
    }

    private static void u12Knob(class_332 graphics, int left, int top, int right, int bottom,
            boolean hovered, boolean active) {
        // Inactive knobs always use the dark face, whatever the hover flag.
        int face = !active ? U12_KNOB_LO : hovered ? U12_KNOB_HI : U12_LIGHT_FACE;
        int shoulder = Math.max(top + 2, bottom - 3);
        graphics.method_25294(left, top, right, bottom, U12_EDGE);
        graphics.method_25294(left + 1, top + 1, right - 1, bottom - 1, U12_KNOB_LIP);
        graphics.method_25294(left + 1, top + 1, right - 1, shoulder, face);
        graphics.method_25294(left + 1, top + 1, right - 1, top + 2, U12_LIGHT_TOP);
        // The hover outline comes from the caller's flag; the sliders pass hovered and active
        // together, so inactive sliders get no outline.
        if (hovered) outline(graphics, left - 1, top - 1, right + 1, bottom + 1, U12_GOLD_200);
    }

    /**
     * The well is always 44 wide with a 2-pixel inset fill. The 18-wide knob extends 2 pixels
     * above and below the well and is always drawn as active.
     */
    private static void u12Switch(class_332 graphics, int left, int top, int height, boolean enabled, boolean hovered) {
        int width = 44;
        graphics.method_25294(left, top, left + width, top + height, U12_WELL);
        graphics.method_25294(left + 2, top + 2, left + width - 2, top + height - 2,
                enabled ? U12_GOLD_500 : U12_TRACK);
        // Enabled puts the knob at left + 24, leaving 2 pixels before the right edge to mirror the
        // left + 2 position when disabled.
        int knobLeft = enabled ? left + width - 20 : left + 2;
        u12Knob(graphics, knobLeft, top - 2, knobLeft + 18, top + height + 2, hovered, true);
    }
}
