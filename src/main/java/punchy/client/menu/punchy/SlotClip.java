package punchy.client.menu.punchy;

/** A clip a mix option offers in a slot: its name, the entry type and field it fills, its title. */
public record SlotClip(String name, String type, String field, String title) {
}
