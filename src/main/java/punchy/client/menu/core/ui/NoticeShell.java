/*
 * Shows a fixed copy of the notice list one card at a time, where current is the index of the card
 * on screen; dismiss() advances it and sets closed once it passes the end. The host draws with
 * frame(), routes events through input() and removes the screen once closed() is true. Because
 * there is no tick, fade timing and narration start from the first frame in which each card is
 * drawn.
 */
package punchy.client.menu.core.ui;

import java.util.List;

import punchy.client.menu.core.Gfx;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.Layout;
import punchy.client.menu.core.MenuHost;
import punchy.client.menu.core.Theme;

/**
 * The notice cards' window: one card at a time over a dimmed game, with its title, its text, its
 * action when it has one, and OK. OK, the close button and Escape dismiss the card; the action
 * runs and dismisses it too. Once the last card is dismissed the shell is closed. No tick reaches
 * it, so {@link #frame()} animates: the backdrop and each card's border fade in.
 */
public final class NoticeShell {

    /** The smallest screen, in menu pixels, the zoom keeps room for. */
    static final int MIN_WIDTH = 240;
    static final int MIN_HEIGHT = 140;
    static final int WIDTH = 260;
    static final int PAD = 8;
    static final int BUTTON_HEIGHT = 18;
    /** How long the backdrop and a card's border take to fade in. */
    static final float FADE_SECONDS = 0.25f;

    /** A card's action: the translation key of its button's label, and what it does. */
    public record Action(String label, Runnable run) {
    }

    /**
     * One card: the translation keys of its title and body (the body's {@code %s} is
     * {@code subject}), and its action (null: none).
     */
    public record Notice(String title, String body, String subject, Action action) {
    }

    private final MenuHost host;
    private final Ui ui;
    private final List<Notice> notices;

    /**
     * The index of the card on screen; it equals notices.size() once every card is dismissed.
     */
    private int current;
    /** When the shell and the current card were first drawn (NaN: not yet). */
    private float openedAt = Float.NaN;
    private float cardAt = Float.NaN;
    private boolean closed;

    public NoticeShell(MenuHost host, Gfx gfx, List<Notice> notices) {
        this.host = host;
        this.ui = new Ui(host, gfx);
        this.notices = List.copyOf(notices);
        // An empty list leaves the shell closed from the start, so frame() draws nothing and
        // input() ignores everything.
        this.closed = this.notices.isEmpty();
        resize();
    }

    public Ui ui() {
        return ui;
    }

    public void resize() {
        ui.fit(Layout.Size.AUTO, MIN_WIDTH, MIN_HEIGHT);
    }

    /** The screen is gone: it lets go of the pointer and the focus. */
    public void dispose() {
        ui.reset();
    }

    public boolean closed() {
        return closed;
    }

    public int zoom() {
        return ui.zoom();
    }

    /** Dismisses the card shown; after the last one the shell is closed. */
    private void dismiss() {
        current++;
        // Clearing cardAt makes the next card's border fade in again and its text be narrated on
        // its first frame.
        cardAt = Float.NaN;
        closed = current >= notices.size();
    }

    /** How far a fade begun at {@code since} is, 0 to 1. */
    private float fade(float since) {
        // Example: 0.1 s after since, the fade is 0.1 / 0.25 = 0.4. With reduced motion it is
        // always 1.
        return ui.reducedMotion() ? 1f : Math.min(1f, (ui.seconds() - since) / FADE_SECONDS);
    }

    /** Draws the card shown. */
    public void frame() {
        // Reduced motion here follows only the host's distortion-effects setting, since this shell
        // holds no preferences.
        ui.setReducedMotion(host.distortionEffectsOff());
        ui.begin();
        if (!closed) {
            drawCard(notices.get(current));
        }
        ui.end();
    }

    private void drawCard(Notice notice) {
        String title = ui.tr(notice.title());
        if (notices.size() > 1) {
            title += " (" + (current + 1) + "/" + notices.size() + ")";
        }
        String body = ui.tr(notice.body(), notice.subject());
        // Start times are taken on the first draw rather than in the constructor, so time passed
        // before the screen appears does not cut the fade short.
        if (Float.isNaN(openedAt)) {
            openedAt = ui.seconds();
        }
        if (Float.isNaN(cardAt)) {
            cardAt = ui.seconds();
            ui.narrate(title + ". " + body);
        }
        int w = Math.min(WIDTH, ui.width() - 2 * PAD);
        int line = ui.lineHeight() + 2;
        // The body is measured with the same width and the same third argument, 64, that
        // paragraph() uses below, so the scroll content height matches what is drawn. The 4 spare
        // pixels leave room for the scrollbar.
        int text = ui.gfx().wrap(body, w - 2 * PAD - 4, 64).size() * line;
        int bar = ui.titleBar();
        // The card grows to fit its text but never beyond the screen minus PAD on each side; once
        // it is capped, the body viewport shrinks and scrolls. Example: a card 260 pixels wide on
        // a screen 400 pixels wide sits at x = 70.
        int h = Math.min(ui.height() - 2 * PAD, bar + text + BUTTON_HEIGHT + 3 * PAD);
        int x = (ui.width() - w) / 2;
        int y = (ui.height() - h) / 2;
        ui.fill(0, 0, ui.width(), ui.height(), Theme.mulAlpha(Theme.BACKDROP, fade(openedAt)));
        ui.outline(x - 1, y - 1, w + 2, h + 2, Theme.mulAlpha(Theme.ACCENT, fade(cardAt)));
        ui.window(x, y, w, h, title);
        ui.button("notice.close", x + w - bar, y + 1, bar - 1, bar - 1, "x", this::dismiss);
        int top = y + bar + PAD;
        // The viewport is the card height minus the title bar, the button row and three PAD gaps,
        // which are the same parts the height was built from.
        int view = h - bar - 3 * PAD - BUTTON_HEIGHT;
        int offset = ui.scroll("notice.body", x + PAD, top, w - 2 * PAD, view, text);
        ui.clip(x + PAD, top, w - 2 * PAD, view);
        ui.push(0, -offset);
        ui.paragraph(body, x + PAD, top, w - 2 * PAD - 4, Theme.TEXT);
        ui.pop();
        ui.unclip();
        int by = y + h - PAD - BUTTON_HEIGHT;
        String ok = ui.tr("gui.ok");
        if (notice.action() == null) {
            int bw = Math.min(120, w - 2 * PAD);
            ui.button("notice.ok", x + (w - bw) / 2, by, bw, BUTTON_HEIGHT, ok, this::dismiss);
        } else {
            // With an action, the two buttons share the width left after three PAD gaps. The
            // action button is drawn marked, and its action runs before the card is dismissed.
            int bw = (w - 3 * PAD) / 2;
            ui.button("notice.action", x + PAD, by, bw, BUTTON_HEIGHT, ui.tr(notice.action().label()), true, () -> {
                notice.action().run().run();
                dismiss();
            });
            ui.button("notice.ok", x + w - PAD - bw, by, bw, BUTTON_HEIGHT, ok, this::dismiss);
        }
    }

    public void input(InputEvent event) {
        if (closed || ui.input(event)) {
            return;
        }
        // Escape reaches this point only when no widget used it, and it dismisses one card, not
        // the whole stack.
        if (event instanceof InputEvent.Key key && key.code() == InputEvent.KeyCode.ESCAPE) {
            dismiss();
        }
    }
}
