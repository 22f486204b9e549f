package net.minecraft.client.world;

import java.util.Set;

import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/** Part of the game stand-in: a biome of the level with its id and tags. */
public record BiomeHolder(class_2960 id, class_1959 value, Set<class_2960> tags) implements class_6880<class_1959> {

    /**
     * PLAINS has only the is_overworld tag here, while the game's plains biome is in more tags,
     * such as has_structure/village_plains.
     */
    public static final BiomeHolder PLAINS = new BiomeHolder(class_2960.method_60655("minecraft", "plains"),
        new class_1959(), Set.of(class_2960.method_60655("minecraft", "is_overworld")));

    @Override
    public class_1959 comp_349() {
        return this.value;
    }

    @Override
    public boolean method_40220(class_6862<class_1959> tag) {
        return tag.registry().location().equals(class_7924.field_41236.location()) && this.tags.contains(tag.location());
    }

    @Override
    public boolean method_40225(class_5321<class_1959> key) {
        return key.registry().equals(class_7924.field_41236.location()) && key.location().equals(this.id);
    }
}
