/*
 * Checks how MenuShell picks its first tab and routes clicks, digit and page keys, and Escape.
 * Preferences are a stub whose last tab lives in a test field, so a tab change is visible through
 * setLastTab. Each page logs when it is shown, hidden or pressed, and the extension logs finish,
 * so one ordered event list records the whole lifecycle. The registry is filled only when the
 * shell calls the factory it is given.
 */
package punchy.client.menu.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import punchy.client.menu.api.MenuProvider;
import punchy.client.menu.api.MenuRegistry;
import punchy.client.menu.core.FakeGfx;
import punchy.client.menu.core.FakeHost;
import punchy.client.menu.core.InputEvent;
import punchy.client.menu.core.Layout;

class MenuShellTest {

    private final List<String> events = new ArrayList<>();
    private String lastTab = "b";

    /**
     * Only lastTab and setLastTab carry state; the other preferences are fixed so layout and
     * behaviour stay the same in every test.
     */
    private final ShellPrefs prefs = new ShellPrefs() {
        @Override
        public Layout.Size menuSize() {
            return Layout.Size.AUTO;
        }

        @Override
        public Motion reduceMotion() {
            return Motion.ON;
        }

        @Override
        public boolean interfaceSounds() {
            return true;
        }

        @Override
        public boolean pauseWhileOpen() {
            return true;
        }

        @Override
        public String lastTab() {
            return lastTab;
        }

        @Override
        public void setLastTab(String tabId) {
            lastTab = tabId;
        }
    };

    /** A page that offers one button and says when it is shown and hidden. */
    private MenuProvider.Page page(String id) {
        return new MenuProvider.Page() {
            @Override
            public void draw(Ui ui, int x, int y, int width, int height) {
                ui.button(id + ".button", x, y, 60, 18, id, () -> events.add("pressed " + id));
            }

            @Override
            public void shown() {
                events.add("shown " + id);
            }

            @Override
            public void hidden() {
                events.add("hidden " + id);
            }
        };
    }

    private MenuShell shell(String initialTab) {
        MenuRegistry registry = new MenuRegistry();
        // The provider is registered inside the factory, so the tabs a, b and c only exist once
        // the shell has run it.
        return new MenuShell(new FakeHost(), new FakeGfx(), prefs, registry, ui -> {
            registry.register(new MenuProvider() {
                @Override
                public String id() {
                    return "test";
                }

                @Override
                public List<Tab> tabs() {
                    return List.of(new Tab("a", "A", page("a")), new Tab("b", "B", page("b")), new Tab("c", "C", page("c")));
                }
            });
            return new ShellExtension() {
                @Override
                public void finish() {
                    events.add("finish");
                }
            };
        }, initialTab);
    }

    private static void click(MenuShell shell, float x, float y) {
        shell.input(new InputEvent.MouseDown(x, y, InputEvent.Button.LEFT, 0));
        shell.input(new InputEvent.MouseUp(x, y, InputEvent.Button.LEFT, 0));
    }

    @Test
    void opensOnTheAskedTabElseTheLastOne() {
        assertEquals("b", shell(null).selectedTab());
        assertEquals("c", shell("c").selectedTab());
        // An unknown tab falls back to the last one; that gives c, not the initial b, because
        // opening on c above also stored it as the last tab.
        assertEquals("c", shell("nope").selectedTab());
    }

    @Test
    void tabsPagesAndKeysTakeTheirInput() {
        MenuShell shell = shell(null);
        // A frame must be drawn first, since clicks are matched against widgets from the last
        // frame.
        shell.frame();
        // The window fills the 480 by 270 GUI at zoom 1, less 4 pixels round; the tabs start below the title bar.
        int tabTop = 4 + shell.ui().titleBar() + 4;
        // Clicking the first tab selects a and also saves it as the last tab.
        click(shell, 20, tabTop + 5);
        assertEquals("a", shell.selectedTab());
        assertEquals("a", lastTab);
        // A second frame draws page a's button so the next click can hit it.
        shell.frame();
        // The x adds the window inset, the tab column and the further spacing shown, then 5 pixels
        // into page a's button.
        click(shell, 4 + MenuShell.TAB_WIDTH + 10 + 5, tabTop + 5);
        // Digit 3 jumps straight to the third tab, c; Page Up then steps back to b.
        shell.input(new InputEvent.Key(InputEvent.KeyCode.DIGIT_3, 0, false, 0, 0));
        shell.input(new InputEvent.Key(InputEvent.KeyCode.PAGE_UP, 0, false, 0, 0));
        shell.input(new InputEvent.Key(InputEvent.KeyCode.ESCAPE, 0, false, 0, 0));
        assertTrue(shell.closed());
        // Each switch hides the old page before showing the new one, and closing ends with finish
        // from the extension.
        assertEquals(List.of("shown b", "hidden b", "shown a", "pressed a", "hidden a", "shown c", "hidden c",
                "shown b", "finish"), events);
    }
}
