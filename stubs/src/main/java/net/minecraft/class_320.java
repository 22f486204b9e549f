package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for the game's signed-in user (User): an offline player's profile id, made from the name. */
public class class_320 {

    private final UUID profileId;

    public class_320(String name) {
        // The game takes the profile id as it is given; this stub derives it from the name.
        this.profileId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** getProfileId */
    public UUID method_44717() {
        return this.profileId;
    }
}
