package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the game's texture manager (TextureManager): a texture per id, as big as the PNG
 * the resources hold for it (read from its header, no pixels), else the game's 16x16 missing
 * texture.
 */
public class class_1060 {

    private final class_310 minecraft;
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1060(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** getTexture */
    public class_1044 method_4619(class_2960 id) {
        return this.textures.computeIfAbsent(id, this::load);
    }

    private class_1044 load(class_2960 id) {
        Optional<class_3298> file = this.minecraft.method_1478().method_14486(id);
        if (file.isPresent()) {
            try (DataInputStream in = new DataInputStream(file.get().method_14482())) {
                // The PNG signature (8 bytes), the IHDR chunk's length and type (8), then width and height.
                in.skipNBytes(16);
                return new class_1044(new GpuTexture(id.toString(), in.readInt(), in.readInt()));
            } catch (IOException e) {
                // unreadable: the missing texture
            }
        }
        return new class_1044(new GpuTexture("missing", 16, 16));
    }
}
