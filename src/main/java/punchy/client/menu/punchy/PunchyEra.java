/*
 * Lets the menu reach the running game through one interface. The era says how mix choices are
 * applied and applies them, takes config values and ticks, and builds the game's screens, which it
 * passes as plain Objects. It also answers questions about the held item, clips, resources and the
 * item catalogue.
 */
package punchy.client.menu.punchy;

import java.util.List;

import punchy.config.PunchyConfig;

/** What the menu's pages ask of the running mod and game. */
public interface PunchyEra {

    /** How mix choices reach the game. */
    enum MixEra {
        /** Each choice is applied at once. */
        M1_IMMEDIATE,
        /** Choices are applied once they stop changing for a moment, and when the menu closes. */
        M2_DEBOUNCED
    }

    /**
     * PunchyMenu applies a choice at once for M1_IMMEDIATE, and MIX_SETTLE_SECONDS after the last
     * choice for M2_DEBOUNCED.
     */
    MixEra mixEra();

    /** Applies the mix choices: the tuning is read again on the next tick. */
    void applyMaps();

    /** Called on the client tick while the menu is open. */
    void tick();

    /** Hands changed config values to what runs. */
    void pushRuntime(PunchyConfig.Data data);

    /** The hand editor's screen, over the menu's screen. */
    Object handEditor(Object menuScreen);

    /** The game's key binds screen, over the menu's screen. */
    Object keyBindsScreen(Object menuScreen);

    /** Which of the slots the item in the main hand falls in, or null. */
    String heldSlot(List<String> slotIds);

    /** The names of the clips the option offers in the slot. */
    List<String> clipNames(String slot, String option);

    /**
     * The clips the option offers in the slot, with the title and type the mix and showcase pages
     * show.
     */
    List<SlotClip> slotClips(String slot, String option);

    /** A resource's text, or null when it can't be read. */
    String readResource(String id);

    /** Every item, for the blacklist. */
    List<CatalogEntry> blacklistCatalog();

    /**
     * Whether the id still names an item; the blacklist lists ids failing this separately.
     */
    boolean itemExists(String id);

    /**
     * The showcase's clip source, asked again on every showcase draw.
     */
    ShowcaseClips showcaseClips();
}
