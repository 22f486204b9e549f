package net.minecraft;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.DrawLog;
import net.minecraft.client.resource.FolderPack;
import net.minecraft.client.resource.PackResourceManager;

/**
 * Stand-in for the game client (Minecraft): the running instance, its level and local player,
 * and the loop's two steps, a tick and a frame, as plain methods a run or a test calls.
 */
public class class_310 {

    private static class_310 instance;

    public class_1937 field_1687;
    public class_746 field_1724;
    public final class_757 field_1773 = new class_757(this);
    /** The selected resource pack folders, bottom to top, above the mods' own resources. */
    public final List<Path> resourcePacks = new ArrayList<>();
    private class_3300 resourceManager = new PackResourceManager(List.of());
    private final class_1144 soundManager = new class_1144();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_824 blockEntityRenderDispatcher = new class_824();
    private final class_10442 itemModelResolver = new class_10442();

    public class_310() {
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** Puts a new local player into a new level. */
    public void joinLevel() {
        this.field_1687 = new class_1937();
        this.field_1724 = new class_746(this.field_1687);
    }

    /** getSoundManager */
    public class_1144 method_1483() {
        return this.soundManager;
    }

    /** getEntityRenderDispatcher */
    public class_898 method_1561() {
        return this.entityRenderDispatcher;
    }

    /** getBlockEntityRenderDispatcher */
    public class_824 method_31975() {
        return this.blockEntityRenderDispatcher;
    }

    /** getItemModelResolver */
    public class_10442 method_65386() {
        return this.itemModelResolver;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return this.resourceManager;
    }

    /**
     * reloadResourcePacks: the mods' resource roots (each folder holding a fabric.mod.json), then
     * the selected packs, become the new resource manager.
     */
    public void method_1521() {
        List<class_3262> packs = new ArrayList<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json"))) {
                if (url.getProtocol().equals("file")) {
                    Path root = Path.of(url.toURI()).getParent();
                    packs.add(new FolderPack("mod/" + root.getFileName(), root));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the mods' resources", e);
        }
        for (Path pack : this.resourcePacks) {
            if (Files.isDirectory(pack)) {
                packs.add(new FolderPack("file/" + pack.getFileName(), pack));
            }
        }
        this.resourceManager = new PackResourceManager(packs);
    }

    /** tick */
    public void method_1574() {
        if (this.field_1687 != null) {
            this.field_1687.method_18765();
            this.field_1724.method_5773();
        }
    }

    /** runTick: draws one frame; what it drew is in {@link DrawLog}. */
    public void method_1523(boolean renderLevel) {
        DrawLog.clear();
        if (renderLevel) {
            this.field_1773.method_3188(1.0F);
        }
        this.field_1773.method_3172(1.0F, false, new Matrix4f());
    }
}
