/*
 * Keeps per-frame widget rectangles and per-id interaction state side by side. Drawing calls in a
 * frame add regions to building, end() swaps them in as regions, and input() reads only regions,
 * so hit tests always match what is on screen. Offsets and clips are tracked alongside the Gfx
 * matrix and clip stacks, so region rectangles share the pointer's menu-pixel space. Hover, press
 * and focus are held as ids and looked up in regions on each event, while edits and scroll offsets
 * persist across frames by id.
 */
package punchy.client.menu.core.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import punchy.client.menu.core.Gfx;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.Layout;
import punchy.client.menu.core.MenuHost;
import punchy.client.menu.core.Theme;

/**
 * The shells' UI toolkit: draws through {@link Gfx} in menu pixels and makes what it draws
 * reachable by the pointer and the keyboard.
 *
 * <p>Each frame runs between {@link #begin()} and {@link #end()}. Every widget drawn in it
 * ({@link #button}, {@link #toggle}, {@link #cycle}, {@link #slider}, {@link #field},
 * {@link #scroll} or a custom {@link #area}) registers its rectangle under an id, clipped to the
 * open {@link #clip} and moved by the open {@link #push}es. {@link #input} routes each event to
 * the last finished frame's rectangles: the topmost one under the pointer takes a press and keeps
 * it until the release, the focused one takes the keys, Tab moves the focus. Actions run from
 * {@link #input}, never while drawing, so a frame draws one consistent state and the next frame
 * shows what an action changed. Ids only need to be unique within a frame and stable across
 * frames; pointer, focus, scroll and text-editing state is kept by id.
 */
public final class Ui {

    /**
     * What an {@link #area} does with the input it is given. Coordinates are relative to the
     * area's top-left corner; every method does nothing by default.
     */
    public interface Handler {

        /** The pointer was pressed in the area. */
        default void press(float x, float y, InputEvent.Button button) {
        }

        /** The pointer moved while the press that began in the area is held. */
        default void drag(float x, float y) {
        }

        /** The press that began in the area ended; {@code inside} when the pointer is over it. */
        default void release(float x, float y, InputEvent.Button button, boolean inside) {
        }

        /** The wheel turned over the area ({@code amount} > 0: up); true when it was used. */
        default boolean scroll(double amount) {
            return false;
        }

        /** A key while the area has the focus; true when it was used. */
        default boolean key(InputEvent.Key key) {
            return false;
        }

        /** Typed or pasted text while the area has the focus; true when it was used. */
        default boolean text(String text) {
            return false;
        }

        /** Enter or Space while the area has the focus. */
        default void activate() {
        }
    }

    /** One frame's widget: its id, its clipped rectangle in menu pixels, its handler. */
    private record Region(String id, int x0, int y0, int x1, int y1, int left, int top, int width, int height,
            Handler handler, String label) {

        /**
         * The test is half-open, so a point exactly on x1 or y1 belongs to the neighbouring
         * widget, not this one.
         */
        boolean contains(float x, float y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    /** A text field's state while it has the focus. */
    private static final class Edit {
        /**
         * A private copy of the field's value; every change goes out through the field's setter,
         * and the copy lives only while the field keeps the focus.
         */
        final StringBuilder text;
        /**
         * A char index into text from 0 to text.length(), starting at the end.
         */
        int caret;
        /** Everything is selected: the next edit replaces it. */
        boolean all;

        Edit(String value) {
            text = new StringBuilder(value == null ? "" : value);
            caret = text.length();
        }
    }

    /** Pixels one wheel notch scrolls. */
    private static final int SCROLL_STEP = 14;
    /** Width of a scrollbar. */
    private static final int BAR = 4;

    private final MenuHost host;
    private final Gfx gfx;
    /**
     * The clock origin for seconds(), in the host's nanoseconds.
     */
    private final long start;

    /**
     * Never null, because setNarrator swaps null for a no-op.
     */
    private Consumer<String> narrator = text -> { };
    private boolean sounds = true;
    private boolean reducedMotion;

    /**
     * Stays 1 until fit() runs.
     */
    private int zoom = 1;
    private int width;
    private int height;

    /** The last finished frame's regions, in drawing order; and the ones the current frame adds. */
    private List<Region> regions = new ArrayList<>();
    /**
     * Regions are collected in drawing order, so widgets drawn later lie on top for hit tests.
     */
    private List<Region> building = new ArrayList<>();
    /** The offsets of the open pushes and the open clips, in menu pixels. */
    private final List<int[]> offsets = new ArrayList<>();
    /**
     * Each entry is an absolute rectangle {x0, y0, x1, y1}, already intersected with the one
     * beneath it.
     */
    private final List<int[]> clips = new ArrayList<>();
    /**
     * The sum of all open pushes, applied to every area and clip so that region coordinates match
     * pointer coordinates.
     */
    private int offsetX;
    private int offsetY;

    /**
     * NaN until the pointer is first seen. No region contains a NaN position, so hover stays null
     * until then.
     */
    private float mouseX = Float.NaN;
    private float mouseY = Float.NaN;
    private String hover;
    private String pressed;
    /**
     * The button that began the press; release() reports this one, not the button that went up.
     */
    private InputEvent.Button pressedButton;
    /**
     * An id looked up in the last frame's regions; end() clears it when that widget was not drawn.
     */
    private String focus;
    /**
     * Only the focused field's Edit survives end(), whereas scroll offsets stay for every id that
     * was ever scrolled.
     */
    private final Map<String, Edit> edits = new HashMap<>();
    private final Map<String, Integer> scrolls = new HashMap<>();

    public Ui(MenuHost host, Gfx gfx) {
        this.host = host;
        this.gfx = gfx;
        this.start = host.nanos();
    }

    public MenuHost host() {
        return host;
    }

    public Gfx gfx() {
        return gfx;
    }

    // ──────────────────────────── settings ────────────────────────────

    /** Where {@link #narrate} and focus changes are spoken. */
    public void setNarrator(Consumer<String> narrator) {
        this.narrator = narrator == null ? text -> { } : narrator;
    }

    public void narrate(String text) {
        // Null and empty text is never spoken, so focusing a region with no label says nothing.
        if (text != null && !text.isEmpty()) {
            narrator.accept(text);
        }
    }

    /** Whether widgets click when used. */
    public void setSounds(boolean on) {
        sounds = on;
    }

    /** Plays the interface click, when sounds are on. */
    public void click() {
        if (sounds) {
            host.click(1f);
        }
    }

    public void setReducedMotion(boolean on) {
        reducedMotion = on;
    }

    /** True when animations should jump to their end. */
    public boolean reducedMotion() {
        return reducedMotion;
    }

    /** Seconds since this toolkit was made, from the host's clock. */
    public float seconds() {
        // Measured from construction, so each toolkit's clock starts at zero and the shells'
        // animation timestamps are compared against it.
        return (host.nanos() - start) / 1e9f;
    }

    public String tr(String key, Object... args) {
        return host.tr(key, args);
    }

    // ──────────────────────────── size ────────────────────────────

    /**
     * Picks the zoom for {@code size} that leaves at least {@code minWidth} by {@code minHeight}
     * menu pixels where it can (see {@link Layout#zoom}), and sets {@link #width()} and
     * {@link #height()} from the GUI size. Call it on open and on resize.
     */
    public int fit(Layout.Size size, int minWidth, int minHeight) {
        zoom = Layout.zoom(size, host.guiScale(), host.guiWidth(), host.guiHeight(), minWidth, minHeight);
        // Integer division: a GUI 854 pixels wide at zoom 2 gives 427 menu pixels.
        width = host.guiWidth() / zoom;
        height = host.guiHeight() / zoom;
        return zoom;
    }

    /** GUI pixels per menu pixel. */
    public int zoom() {
        return zoom;
    }

    /** The screen's width in menu pixels. */
    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    // ──────────────────────────── frame ────────────────────────────

    /** Starts a frame: the widgets drawn from now on replace the last frame's on {@link #end()}. */
    public void begin() {
        // A new list is made rather than clearing the old one, because regions still refers to the
        // last frame's list, which input() keeps reading until end().
        building = new ArrayList<>();
        offsets.clear();
        clips.clear();
        offsetX = 0;
        offsetY = 0;
    }

    /** Ends the frame: closes what it left open and makes its widgets the ones input reaches. */
    public void end() {
        // Closing leftover clips and pushes through unclip() and pop() keeps the Gfx stacks
        // balanced even when a frame leaves one open.
        while (!clips.isEmpty()) {
            unclip();
        }
        while (!offsets.isEmpty()) {
            pop();
        }
        regions = building;
        // Hover is recomputed against the new regions, because widgets may have moved under a
        // pointer that did not move.
        hover = hit(mouseX, mouseY);
        if (focus != null && find(focus) == null) {
            focus = null;
        }
        // Dropping the Edits of unfocused fields makes a field that loses the focus show its value
        // again, and start a fresh copy from that value when next focused.
        edits.keySet().removeIf(id -> !id.equals(focus));
    }

    /** Forgets the pointer, the press and the focus (e.g. while another screen covers the window). */
    public void reset() {
        mouseX = mouseY = Float.NaN;
        hover = pressed = focus = null;
        edits.clear();
    }

    /** Moves what is drawn next by {@code dx, dy}, until {@link #pop()}. */
    public void push(int dx, int dy) {
        // The Gfx matrix and the offsets stack move together, so every push needs its own pop.
        gfx.push();
        gfx.translate(dx, dy);
        offsets.add(new int[] {dx, dy});
        offsetX += dx;
        offsetY += dy;
    }

    public void pop() {
        if (!offsets.isEmpty()) {
            int[] last = offsets.remove(offsets.size() - 1);
            offsetX -= last[0];
            offsetY -= last[1];
            gfx.pop();
        }
    }

    /** Clips what is drawn next, and the widgets' reach, to the rectangle, until {@link #unclip()}. */
    public void clip(int x, int y, int w, int h) {
        // Stored in absolute menu pixels with the open offset applied. Nested clips intersect, so
        // an inner clip can only shrink the area: inside a clip from 0 to 100, clip(80, 0, 50, 10)
        // spans x from 80 to 100. An empty intersection leaves areas inside it unregistered.
        int[] c = {offsetX + x, offsetY + y, offsetX + x + w, offsetY + y + h};
        if (!clips.isEmpty()) {
            int[] top = clips.get(clips.size() - 1);
            c = new int[] {Math.max(c[0], top[0]), Math.max(c[1], top[1]), Math.min(c[2], top[2]), Math.min(c[3], top[3])};
        }
        clips.add(c);
        gfx.clipPush(c[0], c[1], c[2], c[3]);
    }

    public void unclip() {
        if (!clips.isEmpty()) {
            clips.remove(clips.size() - 1);
            gfx.clipPop();
        }
    }

    // ──────────────────────────── drawing ────────────────────────────

    public void fill(int x, int y, int w, int h, int argb) {
        gfx.fill(x, y, x + w, y + h, argb);
    }

    public void outline(int x, int y, int w, int h, int argb) {
        // Four 1-pixel strips: the top and bottom span the full width, and the sides fill only
        // between them, so no corner is painted twice with a translucent colour.
        gfx.fill(x, y, x + w, y + 1, argb);
        gfx.fill(x, y + h - 1, x + w, y + h, argb);
        gfx.fill(x, y + 1, x + 1, y + h - 1, argb);
        gfx.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** The border colour: brighter in high contrast. */
    public int border() {
        return host.highContrast() ? Theme.TEXT : Theme.BORDER;
    }

    /** A panel: filled, with a border. */
    public void panel(int x, int y, int w, int h) {
        fill(x, y, w, h, Theme.PANEL);
        outline(x, y, w, h, border());
    }

    /** A panel with a title bar; the content starts {@link #titleBar()} pixels below {@code y}. */
    public void window(int x, int y, int w, int h, String title) {
        panel(x, y, w, h);
        // The bar's background covers rows 1 to titleBar() - 1, and the separator line sits on row
        // titleBar().
        fill(x + 1, y + 1, w - 2, titleBar() - 1, Theme.PANEL_LIGHT);
        fill(x + 1, y + titleBar(), w - 2, 1, border());
        // The title is cut to leave 6 pixels at each side and is centred vertically in the bar,
        // one pixel low.
        text(ellipsize(title, w - 12, Gfx.TITLE), x + 6, y + (titleBar() - lineHeight()) / 2 + 1, Theme.TEXT, Gfx.TITLE);
    }

    /** Height of a {@link #window}'s title bar. */
    public int titleBar() {
        return lineHeight() + 8;
    }

    public void text(String s, int x, int y, int argb) {
        gfx.text(s, x, y, argb, 0);
    }

    /** Text with {@link Gfx} flags ({@code BOLD}, {@code SHADOW}, {@code TITLE}). */
    public void text(String s, int x, int y, int argb, int flags) {
        gfx.text(s, x, y, argb, flags);
    }

    /** Text centred in {@code width}, cut to fit. */
    public void textCentered(String s, int x, int y, int width, int argb, int flags) {
        String shown = ellipsize(s, width, flags);
        // Centring uses the width of the cut text, so a shortened label still sits in the middle.
        gfx.text(shown, x + (width - gfx.textWidth(shown, flags)) / 2f, y, argb, flags);
    }

    public int textWidth(String s, int flags) {
        return gfx.textWidth(s, flags);
    }

    public int lineHeight() {
        return gfx.lineHeight();
    }

    /** {@code s} cut with "..." to at most {@code width} pixels. */
    public String ellipsize(String s, int width, int flags) {
        if (s == null) {
            return "";
        }
        // Text that fits is returned unchanged. Otherwise characters come off the end one at a
        // time until the rest plus "..." fits; when even "..." alone is too wide, the loop stops
        // at 0 and "..." is returned anyway.
        if (gfx.textWidth(s, flags) <= width) {
            return s;
        }
        int end = s.length();
        while (end > 0 && gfx.textWidth(s.substring(0, end) + "...", flags) > width) {
            end--;
        }
        return s.substring(0, end) + "...";
    }

    /** Draws {@code s} wrapped to {@code width}; returns the height it took. */
    public int paragraph(String s, int x, int y, int width, int argb) {
        int line = lineHeight() + 2;
        int dy = 0;
        // Uses the same third argument, 64, that NoticeShell measures with. Each line advances
        // lineHeight() + 2, so three lines return 3 × (lineHeight() + 2).
        for (String text : gfx.wrap(s, width, 64)) {
            gfx.text(text, x, y + dy, argb, 0);
            dy += line;
        }
        return dy;
    }

    // ──────────────────────────── widgets ────────────────────────────

    /**
     * Makes the rectangle reachable: the pointer and (with a {@code label}) the keyboard reach
     * {@code handler} from the next input on. The label is what the narrator says on focus; an
     * area without one can't take the focus.
     */
    public void area(String id, int x, int y, int w, int h, String label, Handler handler) {
        // The rectangle is moved by the open pushes and then cut by the open clip. A rectangle
        // clipped away entirely is not registered, so a hidden widget is neither hit nor
        // focusable.
        int x0 = offsetX + x;
        int y0 = offsetY + y;
        int x1 = x0 + w;
        int y1 = y0 + h;
        if (!clips.isEmpty()) {
            int[] c = clips.get(clips.size() - 1);
            x0 = Math.max(x0, c[0]);
            y0 = Math.max(y0, c[1]);
            x1 = Math.min(x1, c[2]);
            y1 = Math.min(y1, c[3]);
        }
        if (x1 > x0 && y1 > y0) {
            // left and top keep the unclipped corner, so handler coordinates stay relative to the
            // widget's own corner even when its top or left edge is clipped.
            building.add(new Region(id, x0, y0, x1, y1, offsetX + x, offsetY + y, w, h, handler, label));
        }
    }

    public void button(String id, int x, int y, int w, int h, String label, Runnable action) {
        button(id, x, y, w, h, label, false, action);
    }

    /** A button; a {@code selected} one is drawn marked (a chosen tab or option). */
    public void button(String id, int x, int y, int w, int h, String label, boolean selected, Runnable action) {
        // The button is drawn before area() registers it, styled from the last frame's hover,
        // press and focus, which are all keyed by the same id.
        fill(x, y, w, h, background(id, selected));
        if (selected) {
            fill(x, y + h - 2, w, 2, Theme.ACCENT);
        }
        if (focused(id)) {
            outline(x, y, w, h, Theme.ACCENT);
        }
        textCentered(label, x + 3, y + (h - lineHeight()) / 2 + 1, w - 6, Theme.TEXT, 0);
        area(id, x, y, w, h, label, clickable(action));
    }

    /** A handler that clicks and runs {@code action} on a left click or on Enter. */
    private Handler clickable(Runnable action) {
        return new Handler() {
            @Override
            public void release(float px, float py, InputEvent.Button button, boolean inside) {
                // A release counts only while the pointer is still over this button with nothing
                // on top of it, so dragging off cancels the click. Right and middle clicks do
                // nothing.
                if (inside && button == InputEvent.Button.LEFT) {
                    activate();
                }
            }

            @Override
            public void activate() {
                click();
                action.run();
            }
        };
    }

    /** A row with a label and an on/off switch; using it hands the flipped value to {@code set}. */
    public void toggle(String id, int x, int y, int w, int h, String label, boolean on, Consumer<Boolean> set) {
        // on is captured from this frame. Using the row hands !on to the setter once, and the
        // narration names the new state, derived from the same captured value.
        String state = tr(on ? "punchy.menu.on" : "punchy.menu.off");
        row(id, x, y, w, h, label);
        int sw = 22;
        int sx = x + w - sw - 4;
        int sy = y + (h - 10) / 2;
        fill(sx, sy, sw, 10, on ? Theme.ON : Theme.OFF);
        // The knob sits at the right end when on and at the left end when off.
        fill(on ? sx + sw - 9 : sx + 1, sy + 1, 8, 8, Theme.TEXT);
        int tw = textWidth(state, 0);
        text(state, sx - tw - 4, y + (h - lineHeight()) / 2 + 1, on ? Theme.TEXT : Theme.TEXT_DIM);
        area(id, x, y, w, h, label + ": " + state, clickable(() -> {
            set.accept(!on);
            narrate(label + ": " + tr(on ? "punchy.menu.off" : "punchy.menu.on"));
        }));
    }

    /**
     * A row with a label and one of {@code options}; a left click or Enter picks the next one, a
     * right click or Left the one before, and hands its index to {@code set}.
     */
    public void cycle(String id, int x, int y, int w, int h, String label, List<String> options, int index,
            IntConsumer set) {
        // floorMod maps any index into range, so index -1 with three options shows the third. With
        // no options the value is empty and using the row does nothing.
        String value = options.isEmpty() ? "" : options.get(Math.floorMod(index, options.size()));
        row(id, x, y, w, h, label);
        String shown = "< " + value + " >";
        text(shown, x + w - textWidth(shown, 0) - 4, y + (h - lineHeight()) / 2 + 1, Theme.ACCENT);
        // Example: at index 2 of three options, stepping +1 gives floorMod(3, 3) = 0, which wraps
        // to the first option.
        IntConsumer step = by -> {
            if (!options.isEmpty()) {
                int next = Math.floorMod(index + by, options.size());
                click();
                set.accept(next);
                narrate(label + ": " + options.get(next));
            }
        };
        area(id, x, y, w, h, label + ": " + value, new Handler() {
            @Override
            public void release(float px, float py, InputEvent.Button button, boolean inside) {
                if (inside) {
                    // A right click steps back; any other button steps forward.
                    step.accept(button == InputEvent.Button.RIGHT ? -1 : 1);
                }
            }

            @Override
            public boolean key(InputEvent.Key key) {
                if (key.code() == InputEvent.KeyCode.LEFT || key.code() == InputEvent.KeyCode.RIGHT) {
                    step.accept(key.code() == InputEvent.KeyCode.LEFT ? -1 : 1);
                    return true;
                }
                return false;
            }

            @Override
            public void activate() {
                step.accept(1);
            }
        });
    }

    /**
     * A slider from {@code min} to {@code max} in steps of {@code step}, with its label and value;
     * dragging or Left/Right/Home/End hand the new value to {@code set}.
     */
    public void slider(String id, int x, int y, int w, int h, String label, double value, double min, double max,
            double step, DoubleConsumer set) {
        double span = max - min;
        // t is the clamped fraction across the range. A zero or negative span draws the knob at
        // the left.
        float t = span > 0 ? (float) ((Math.max(min, Math.min(max, value)) - min) / span) : 0f;
        fill(x, y, w, h, background(id, false));
        if (focused(id)) {
            outline(x, y, w, h, Theme.ACCENT);
        }
        fill(x + 2, y + h - 4, w - 4, 2, Theme.OFF);
        fill(x + 2, y + h - 4, Math.round((w - 4) * t), 2, Theme.ACCENT);
        // The knob travels over w - 8 pixels so that its 4-pixel width stays inside the track.
        fill(x + 2 + Math.round((w - 8) * t), y + h - 6, 4, 6, Theme.TEXT);
        String shown = label + ": " + format(value, step);
        textCentered(shown, x + 2, y + 2, w - 4, Theme.TEXT, 0);
        DoubleConsumer put = v -> {
            // Snapping counts steps from min: with min 0.1 and step 0.25, an input of 0.4 becomes
            // 0.1 + round(1.2) × 0.25 = 0.35. A step of 0 or less leaves v as given, and the
            // setter is called only when the clamped result differs from the value drawn.
            double snapped = step > 0 ? min + Math.round((v - min) / step) * step : v;
            double clamped = Math.max(min, Math.min(max, snapped));
            if (clamped != value) {
                set.accept(clamped);
            }
        };
        area(id, x, y, w, h, shown, new Handler() {
            @Override
            public void press(float px, float py, InputEvent.Button button) {
                drag(px, py);
            }

            @Override
            public void drag(float px, float py) {
                // px is relative to the widget, and the 2-pixel inset and w - 4 width match the
                // track, so on a slider 104 pixels wide px = 52 gives the midpoint. Math.max keeps
                // a very narrow slider from dividing by zero or less.
                put.accept(min + span * Math.max(0f, Math.min(1f, (px - 2) / Math.max(1f, w - 4f))));
            }

            @Override
            public boolean key(InputEvent.Key key) {
                switch (key.code()) {
                    // Every key goes through put(), so stepped values are snapped and clamped like
                    // dragged ones.
                    case LEFT, DOWN -> put.accept(value - step);
                    case RIGHT, UP -> put.accept(value + step);
                    case HOME -> put.accept(min);
                    case END -> put.accept(max);
                    default -> {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * A one-line text field showing {@code value} (or the dim {@code hint} when empty). While it
     * has the focus it edits its own copy and hands every change to {@code set}; Enter or Escape
     * gives the focus up.
     */
    public void field(String id, int x, int y, int w, int h, String value, String hint, Consumer<String> set) {
        boolean editing = focused(id);
        // The Edit copy is made on the first frame drawn while the field is focused, seeded from
        // value. From then on the field shows the copy rather than value.
        Edit edit = editing ? edits.computeIfAbsent(id, k -> new Edit(value)) : null;
        String text = edit != null ? edit.text.toString() : value == null ? "" : value;
        fill(x, y, w, h, Theme.BUTTON_PRESSED);
        outline(x, y, w, h, editing ? Theme.ACCENT : hovered(id) ? Theme.TEXT_DIM : border());
        int ty = y + (h - lineHeight()) / 2 + 1;
        clip(x + 2, y, w - 4, h);
        if (text.isEmpty() && !editing) {
            text(hint == null ? "" : hint, x + 4, ty, Theme.TEXT_DIM);
        } else {
            int caretX = edit == null ? 0 : textWidth(text.substring(0, edit.caret), 0);
            // Shifting keeps the caret in view: with w = 100 and the caret 120 pixels into the
            // text, shift = 120 - 90 = 30, so the text starts 30 pixels further left.
            int shift = Math.max(0, caretX - (w - 10));
            if (edit != null && edit.all) {
                fill(x + 4 - shift, ty - 1, textWidth(text, 0), lineHeight() + 1, Theme.ACCENT);
            }
            text(text, x + 4 - shift, ty, Theme.TEXT);
            // The caret blinks with a one-second cycle and shows during the first half; with
            // reduced motion it stays on.
            if (edit != null && (reducedMotion || (int) (seconds() * 2) % 2 == 0)) {
                fill(x + 4 - shift + caretX, ty - 1, 1, lineHeight() + 1, Theme.TEXT);
            }
        }
        unclip();
        // While the field is empty the narrated label is the hint; otherwise it is the text.
        area(id, x, y, w, h, hint != null && text.isEmpty() ? hint : text, new Handler() {
            @Override
            public boolean key(InputEvent.Key key) {
                return editKey(id, value, key, set);
            }

            @Override
            public boolean text(String typed) {
                Edit e = edits.computeIfAbsent(id, k -> new Edit(value));
                // Control characters become spaces, so pasted text with line breaks stays on one
                // line.
                String clean = typed.replaceAll("[\\p{Cntrl}]", " ");
                if (e.all) {
                    e.text.setLength(0);
                    e.caret = 0;
                    e.all = false;
                }
                e.text.insert(e.caret, clean);
                e.caret += clean.length();
                set.accept(e.text.toString());
                return true;
            }
        });
    }

    private boolean editKey(String id, String value, InputEvent.Key key, Consumer<String> set) {
        // The Edit is also created here, because a key can arrive before the frame that would have
        // made it.
        Edit e = edits.computeIfAbsent(id, k -> new Edit(value));
        int length = e.text.length();
        switch (key.code()) {
            // Enter and Escape end the edit by dropping the focus, and end() then discards the
            // Edit. Because this returns true, Escape in a field is used up and goes no further.
            case ENTER, ESCAPE -> focus(null);
            // With everything selected, Left and Right collapse the selection to the start or the
            // end.
            case LEFT -> e.caret = e.all ? 0 : Math.max(0, e.caret - 1);
            case RIGHT -> e.caret = e.all ? length : Math.min(length, e.caret + 1);
            case HOME -> e.caret = 0;
            case END -> e.caret = length;
            case BACKSPACE, DELETE -> {
                if (e.all) {
                    e.text.setLength(0);
                    e.caret = 0;
                } else if (key.code() == InputEvent.KeyCode.BACKSPACE && e.caret > 0) {
                    e.text.deleteCharAt(--e.caret);
                } else if (key.code() == InputEvent.KeyCode.DELETE && e.caret < length) {
                    e.text.deleteCharAt(e.caret);
                }
                // The setter hears only of deletions that changed something, so Backspace at the
                // start stays silent.
                if (e.text.length() != length) {
                    set.accept(e.text.toString());
                }
            }
            case A, C, X -> {
                // Plain A, C and X are still taken so that the Key event stops here; the letter
                // itself follows as a Char.
                if (!key.ctrl()) {
                    return true;
                }
                if (key.code() == InputEvent.KeyCode.A) {
                    e.all = true;
                    return true;
                }
                // Ctrl+C and Ctrl+X copy the whole text wherever the caret is, and Ctrl+X then
                // clears it.
                host.copy(e.text.toString());
                if (key.code() == InputEvent.KeyCode.X) {
                    e.text.setLength(0);
                    e.caret = 0;
                    set.accept("");
                }
            }
            // These keys are left unused so that Tab and the arrows still move the focus and Page
            // Up and Page Down reach the shell.
            case TAB, UP, DOWN, PAGE_UP, PAGE_DOWN -> {
                return false;
            }
            // Other keys that type a character are taken here; the character follows as text.
            default -> {
                // Combinations with Ctrl or Alt are left for others.
                return (key.mods() & (InputEvent.CTRL | InputEvent.ALT)) == 0;
            }
        }
        // Any key other than Ctrl+A, which returned above, or Ctrl+C ends a select-all.
        e.all = e.all && key.code() == InputEvent.KeyCode.C;
        return true;
    }

    /**
     * A scrolling viewport for {@code contentHeight} pixels of content: draws its scrollbar,
     * takes the wheel and bar drags, and returns the current offset. Draw the content between
     * {@code clip(x, y, w, h); push(0, -offset)} and {@code pop(); unclip()}.
     */
    public int scroll(String id, int x, int y, int w, int h, int contentHeight) {
        // max is how far the content can move. Content no taller than the view gives 0, no
        // scrollbar and an offset pinned at 0.
        int max = Math.max(0, contentHeight - h);
        int offset = Math.max(0, Math.min(max, scrolls.getOrDefault(id, 0)));
        // Writing the clamped offset back keeps it in range when the content shrinks.
        scrolls.put(id, offset);
        area(id, x, y, w, h, null, new Handler() {
            @Override
            public boolean scroll(double amount) {
                // One notch up (amount 1) moves the offset 14 pixels toward the top. Returning
                // false at either end lets the wheel pass to an area beneath, such as an outer
                // scroll.
                int next = Math.max(0, Math.min(max, offset - (int) Math.round(amount * SCROLL_STEP)));
                scrolls.put(id, next);
                return next != offset;
            }
        });
        if (max > 0) {
            // The thumb takes the visible fraction of the bar, at least 10 pixels. With h = 100
            // over 300 pixels of content it is 33 pixels tall, and an offset of 100 out of a max
            // of 200 puts it 67 × 100 / 200 = 33 pixels down.
            int thumb = Math.max(10, h * h / contentHeight);
            int ty = y + (h - thumb) * offset / max;
            fill(x + w - BAR, y, BAR, h, Theme.BUTTON_PRESSED);
            fill(x + w - BAR, ty, BAR, thumb, hovered(id + ".bar") || pressed(id + ".bar") ? Theme.TEXT : Theme.TEXT_DIM);
            // The bar is registered after the viewport, so it lies above the viewport for hits and
            // takes presses on its own strip.
            area(id + ".bar", x + w - BAR, y, BAR, h, null, new Handler() {
                @Override
                public void press(float px, float py, InputEvent.Button button) {
                    drag(px, py);
                }

                @Override
                public void drag(float px, float py) {
                    // Dragging centres the thumb on the pointer: py is relative to the bar, and
                    // its fraction of the free track h - thumb maps onto 0 to max.
                    float t = (py - thumb / 2f) / Math.max(1f, h - thumb);
                    scrolls.put(id, Math.round(Math.max(0f, Math.min(1f, t)) * max));
                }
            });
        }
        return offset;
    }

    private void row(String id, int x, int y, int w, int h, String label) {
        if (hovered(id) || focused(id)) {
            fill(x, y, w, h, Theme.BUTTON_HOVER);
        }
        if (focused(id)) {
            outline(x, y, w, h, Theme.ACCENT);
        }
        // The label gets at most three fifths of the row, leaving the right side for the value or
        // the switch.
        text(ellipsize(label, w * 3 / 5, 0), x + 4, y + (h - lineHeight()) / 2 + 1, Theme.TEXT);
    }

    private int background(String id, boolean selected) {
        // A widget shows as pressed only while the pointer stays on it; once the pointer is
        // dragged off, it looks normal again.
        if (pressed(id) && hovered(id)) {
            return Theme.BUTTON_PRESSED;
        }
        if (hovered(id) || focused(id)) {
            return Theme.BUTTON_HOVER;
        }
        return selected ? Theme.PANEL_LIGHT : Theme.BUTTON;
    }

    /** Formats a value with as many decimals as {@code step} has (up to three). */
    public static String format(double value, double step) {
        int decimals = 0;
        // Counts decimals until step × 10^n is whole: step 0.25 gives 2.5 and then 25, so two
        // decimals. Step 1 or 0 gives none, and finer steps stop at three. Locale.ROOT keeps a
        // point as the separator.
        for (double s = step; decimals < 3 && Math.abs(s - Math.rint(s)) > 1e-6; s *= 10) {
            decimals++;
        }
        return String.format(java.util.Locale.ROOT, "%." + decimals + "f", value);
    }

    // ──────────────────────────── state ────────────────────────────

    /** True when the pointer is over the widget (and over nothing drawn above it). */
    public boolean hovered(String id) {
        return id.equals(hover);
    }

    /** True while a press that began on the widget is held. */
    public boolean pressed(String id) {
        return id.equals(pressed);
    }

    public boolean focused(String id) {
        return id.equals(focus);
    }

    /** True while a text field has the focus (it takes the typing keys). */
    public boolean editing() {
        // A field counts as editing once its Edit exists, which is from the first frame drawn
        // after it gains the focus, or from its first key.
        return focus != null && edits.containsKey(focus);
    }

    /** Gives the focus to the widget {@code id} (null: to none) and says its label. */
    public void focus(String id) {
        // Focusing the id that already has the focus, or null when nothing has it, says nothing.
        if (id == null ? focus == null : id.equals(focus)) {
            return;
        }
        focus = id;
        // The label comes from the last frame, so focusing an id that has not been drawn yet sets
        // the focus silently, and end() clears it if the next frame does not draw that id either.
        Region region = id == null ? null : find(id);
        if (region != null) {
            narrate(region.label());
        }
    }

    public float mouseX() {
        return mouseX;
    }

    public float mouseY() {
        return mouseY;
    }

    // ──────────────────────────── input ────────────────────────────

    /** Routes an event to the last frame's widgets; true when one of them took it. */
    public boolean input(InputEvent event) {
        if (event instanceof InputEvent.MouseMove move) {
            mouseX = move.x();
            mouseY = move.y();
            hover = hit(mouseX, mouseY);
            // While a press is held, moves go to the pressed widget wherever the pointer is, and
            // they count as used even outside it.
            Region held = pressed == null ? null : find(pressed);
            if (held != null) {
                held.handler().drag(mouseX - held.left(), mouseY - held.top());
                return true;
            }
            return false;
        }
        if (event instanceof InputEvent.MouseDown down) {
            mouseX = down.x();
            mouseY = down.y();
            // Only the topmost region under the pointer gets the press. Clicking empty space
            // clears the focus, and so does clicking an unlabelled region such as a scroll
            // viewport.
            Region region = top(mouseX, mouseY);
            hover = region == null ? null : region.id();
            if (region == null) {
                focus(null);
                return false;
            }
            focus(region.label() != null ? region.id() : null);
            pressed = region.id();
            pressedButton = down.button();
            region.handler().press(mouseX - region.left(), mouseY - region.top(), down.button());
            return true;
        }
        if (event instanceof InputEvent.MouseUp up) {
            Region held = pressed == null ? null : find(pressed);
            // pressed is cleared before release() runs, so an action that checks pressed() sees no
            // press.
            pressed = null;
            if (held == null) {
                return false;
            }
            // inside requires the pointer to be over the held region with no other region on top
            // of it at that point.
            held.handler().release(up.x() - held.left(), up.y() - held.top(), pressedButton, held.contains(up.x(), up.y())
                    && held.id().equals(hit(up.x(), up.y())));
            return true;
        }
        if (event instanceof InputEvent.Scroll scroll) {
            // The wheel walks from the topmost region downward and stops at the first handler that
            // uses it, so nested scroll areas pass the wheel outward once they reach an end.
            for (int i = regions.size() - 1; i >= 0; i--) {
                Region region = regions.get(i);
                if (region.contains(scroll.x(), scroll.y()) && region.handler().scroll(scroll.scrollY())) {
                    return true;
                }
            }
            return false;
        }
        Region focused = focus == null ? null : find(focus);
        if (event instanceof InputEvent.Char typed) {
            // Control codepoints (below 32, and 127) are dropped. The rest reach the focused
            // handler as a string, supplementary characters included.
            return focused != null && typed.codepoint() >= 32 && typed.codepoint() != 127
                    && focused.handler().text(new String(Character.toChars(typed.codepoint())));
        }
        if (event instanceof InputEvent.Paste paste) {
            return focused != null && paste.text() != null && focused.handler().text(paste.text());
        }
        if (event instanceof InputEvent.Key key) {
            // The focused widget sees each key first, which is how a text field takes Enter,
            // Escape and plain typing keys.
            if (focused != null && focused.handler().key(key)) {
                return true;
            }
            switch (key.code()) {
                case TAB -> {
                    // Tab also works with nothing focused, starting at the first focusable widget,
                    // or at the last one with Shift.
                    moveFocus((key.mods() & InputEvent.SHIFT) != 0 ? -1 : 1);
                    return true;
                }
                case UP, DOWN -> {
                    if (focused == null) {
                        return false;
                    }
                    moveFocus(key.code() == InputEvent.KeyCode.UP ? -1 : 1);
                    return true;
                }
                case ENTER, SPACE -> {
                    if (focused == null) {
                        return false;
                    }
                    focused.handler().activate();
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
        return false;
    }

    /** Moves the focus to the next ({@code by} 1) or previous (-1) widget that can take it. */
    private void moveFocus(int by) {
        List<Region> focusable = new ArrayList<>();
        // Focus order is drawing order, limited to the labelled regions of the last frame.
        for (Region region : regions) {
            if (region.label() != null) {
                focusable.add(region);
            }
        }
        if (focusable.isEmpty()) {
            return;
        }
        int at = -1;
        for (int i = 0; i < focusable.size(); i++) {
            if (focusable.get(i).id().equals(focus)) {
                at = i;
            }
        }
        // The focus wraps around: with three focusable widgets, Tab from the last one (at = 2)
        // gives floorMod(3, 3) = 0.
        int next = at < 0 ? (by > 0 ? 0 : focusable.size() - 1) : Math.floorMod(at + by, focusable.size());
        focus(focusable.get(next).id());
    }

    private Region top(float x, float y) {
        // The walk goes backwards because later regions were drawn on top.
        for (int i = regions.size() - 1; i >= 0; i--) {
            if (regions.get(i).contains(x, y)) {
                return regions.get(i);
            }
        }
        return null;
    }

    private String hit(float x, float y) {
        Region region = top(x, y);
        return region == null ? null : region.id();
    }

    private Region find(String id) {
        // When an id appears twice in a frame, the one drawn last wins.
        for (int i = regions.size() - 1; i >= 0; i--) {
            if (regions.get(i).id().equals(id)) {
                return regions.get(i);
            }
        }
        return null;
    }
}
