/*
 * Checks that the mod's config file in Fabric's config folder round-trips and that a missing or
 * broken file gives the defaults; each test ends by deleting the file and reloading, so the next
 * one starts from defaults.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PunchyConfigTest {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("punchy/config.json");

    @AfterEach
    void removeFile() throws IOException {
        Files.deleteIfExists(FILE);
        PunchyConfig.load();
    }

    @Test
    void defaultsWithoutAFileAndSavedValuesComeBack() throws IOException {
        Files.deleteIfExists(FILE);
        // No file: particles on and an animation speed of 5.5.
        PunchyConfig.load();
        assertTrue(PunchyConfig.enableParticles());
        assertEquals(5.5f, PunchyConfig.getAnimationSpeed());

        PunchyConfig.get().enableParticles = false;
        PunchyConfig.get().itemBlacklist.add("minecraft:fishing_rod");
        PunchyConfig.save();
        PunchyConfig.load();

        assertFalse(PunchyConfig.enableParticles());
        class_746 player = new class_746(new class_1937());
        player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8378));
        // The main hand holds the listed item, so it is blacklisted; the empty off hand is not.
        assertTrue(PunchyConfig.isHandBlacklisted(player, class_1268.field_5808));
        assertFalse(PunchyConfig.isHandBlacklisted(player, class_1268.field_5810));
    }

    @Test
    void brokenFileGivesTheDefaults() throws IOException {
        Files.createDirectories(FILE.getParent());
        // JSON cut off mid-value fails to parse, so nothing of it is kept, not even the false
        // written before the break.
        Files.writeString(FILE, "{\"enableParticles\": false, \"animationSpeed\": ");
        PunchyConfig.load();
        assertTrue(PunchyConfig.enableParticles());
    }
}
