package net.minecraft;

import java.net.URI;

/**
 * Stand-in for the game's link confirmation (ConfirmLinkScreen): shows the link asked for; the
 * stand-in opens no browser, and closing goes back to the screen it was opened from.
 */
public class class_407 extends class_437 {

    private final class_437 parent;
    private final URI uri;

    private class_407(class_437 parent, URI uri) {
        super(class_2561.method_43471("chat.link.confirmTrusted"));
        this.parent = parent;
        this.uri = uri;
    }

    /** confirmLinkNow: asks over {@code parent} whether to open {@code uri}. */
    public static void method_61033(class_437 parent, URI uri) {
        class_310.method_1551().method_1507(new class_407(parent, uri));
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Only the title and the link are drawn; the game's screen also offers buttons to open,
        // copy or cancel.
        graphics.method_51439(this.field_22793, this.field_22785, 20, 10, 0xFFFFFFFF, true);
        graphics.method_51433(this.field_22793, this.uri.toString(), 20, 30, 0xFFFFFFFF, true);
    }
}
