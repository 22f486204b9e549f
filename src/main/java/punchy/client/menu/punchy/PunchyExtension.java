/*
 * Passes the shell's tick and finish on to the menu, so a debounced mix choice settles while
 * ticking and is applied on finish.
 */
package punchy.client.menu.punchy;

import punchy.client.menu.core.ui.ShellExtension;

/** The Punchy menu as the shell's page layer. */
public final class PunchyExtension implements ShellExtension {

    private final PunchyMenu menu;

    public PunchyExtension(PunchyMenu menu) {
        this.menu = menu;
    }

    @Override
    public void tick() {
        menu.tick();
    }

    @Override
    public void finish() {
        menu.finish();
    }
}
