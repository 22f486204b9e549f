/*
 * Checks MenuRegistry ordering and opening with providers built inline. Each provider has an id
 * and one tab whose id and label are both the given name, and the helper reads those names back in
 * registry order.
 */
package punchy.client.menu.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MenuRegistryTest {

    private static MenuProvider provider(String id, String tab) {
        return new MenuProvider() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public List<Tab> tabs() {
                // Tab id and label are both the name, and the draw callback does nothing.
                return List.of(new Tab(tab, tab, (ui, x, y, w, h) -> { }));
            }
        };
    }

    private static List<String> tabs(MenuRegistry registry) {
        // The first tab's id of each provider, in the order providers() returns them.
        return registry.providers().stream().map(p -> p.tabs().get(0).id()).toList();
    }

    @Test
    void registeringAgainReplacesInPlaceAndFallbacksGiveWayToTheirId() {
        MenuRegistry registry = new MenuRegistry();
        registry.register(provider("punchy", "mix"));
        registry.register(provider("addon", "camera"));
        registry.registerFallback(provider("studio", "studio_missing"));
        registry.registerFallback(provider("addon", "addon_missing"));
        registry.register(provider("punchy", "mix_again"));
        // Registering punchy again replaces it in its first slot. The addon fallback is dropped
        // because addon is already registered, and the studio fallback stays until a real studio
        // provider takes its place.
        assertEquals(List.of("mix_again", "camera", "studio_missing"), tabs(registry));

        registry.register(provider("studio", "studio"));
        assertEquals(List.of("mix_again", "camera", "studio"), tabs(registry));
    }

    @Test
    void opensThroughTheOpenerOnceOneIsSet() {
        MenuRegistry registry = new MenuRegistry();
        // With no opener set, open returns false; once one is set, it gets the tab id and its
        // result is returned.
        assertFalse(registry.open(null, "mix"));
        String[] asked = new String[1];
        registry.setOpener((parent, tab) -> {
            asked[0] = tab;
            return true;
        });
        assertTrue(registry.open(null, "mix"));
        assertEquals("mix", asked[0]);
    }
}
