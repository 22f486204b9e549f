package net.minecraft;

/** Stand-in for the game's PackType: client resources ({@code assets/}) or server data. */
public enum class_3264 {
    field_14188("assets"),
    field_14190("data");

    private final String directory;

    class_3264(String directory) {
        this.directory = directory;
    }

    /** getDirectory */
    public String method_14413() {
        return this.directory;
    }
}
