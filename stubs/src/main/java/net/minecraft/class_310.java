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
    /** hitResult: what the crosshair is on, set as the player aims; null is air. */
    public class_239 field_1765;
    /** gameMode */
    public final class_636 field_1761 = new class_636(this);
    public final class_315 field_1690 = new class_315();
    public final class_757 field_1773 = new class_757(this);
    /** The selected resource pack folders, bottom to top, above the mods' own resources. */
    public final List<Path> resourcePacks = new ArrayList<>();
    /** The packs the player can choose from; its selection is {@link #resourcePacks}. */
    private final class_3283 packRepository = new class_3283(this.resourcePacks);
    /** The loading overlay while a reload runs, else null. */
    private class_4071 overlay;
    private class_3300 resourceManager = new PackResourceManager(List.of());
    private final class_1144 soundManager = new class_1144();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_824 blockEntityRenderDispatcher = new class_824();
    private final class_10442 itemModelResolver = new class_10442();
    /** screen: the screen open over the game, or null. */
    public class_437 field_1755;
    /** font */
    public final class_327 field_1772 = new class_327();
    /** keyboardHandler */
    public final class_309 field_1774 = new class_309(this);
    /** mouseHandler */
    public final class_312 field_1729 = new class_312(this);
    /**
     * A fixed window, 1280 by 720 at GUI scale 2, where the game takes its size from the real
     * window.
     */
    private final class_1041 window = new class_1041(1280, 720, 2);
    private final class_333 narrator = new class_333();
    private final class_320 user = new class_320("Player");
    private final class_1092 modelManager = new class_1092();
    private final class_1060 textureManager = new class_1060(this);
    private final class_276 mainTarget = new class_6367("Main", this.window.method_4480(), this.window.method_4507(), true);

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

    /** getWindow */
    public class_1041 method_22683() {
        return this.window;
    }

    /** isWindowActive */
    public boolean method_1569() {
        return this.window.focused;
    }

    /** getNarrator */
    public class_333 method_44713() {
        return this.narrator;
    }

    /** getUser */
    public class_320 method_1548() {
        return this.user;
    }

    /** hasShiftDown */
    public boolean method_74187() {
        return (this.field_1774.modifiers() & 1) != 0;
    }

    /** hasControlDown */
    public boolean method_74188() {
        return (this.field_1774.modifiers() & 2) != 0;
    }

    /** isPaused: a pausing screen is open (the game is single-player). */
    public boolean method_1493() {
        // Worked out from the screen on each call; the game stores a pause flag that it updates
        // once per frame.
        return this.field_1755 != null && this.field_1755.method_25421();
    }

    /**
     * setScreen: the open screen is told it is removed, then the new one (or none) is shown at the
     * window's GUI size.
     */
    public void method_1507(class_437 screen) {
        // A null screen stays null here, even with no level loaded; the game opens its title
        // screen instead, or the death screen for a dead player.
        if (this.field_1755 != null) {
            this.field_1755.method_25432();
        }
        this.field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, this.window.method_4486(), this.window.method_4502());
        }
    }

    /** getModelManager */
    public class_1092 method_1554() {
        return this.modelManager;
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return this.textureManager;
    }

    /** getMainRenderTarget: what a frame draws into, the window's size. */
    public class_276 method_1522() {
        return this.mainTarget;
    }

    /** getResourcePackRepository */
    public class_3283 method_1520() {
        return this.packRepository;
    }

    /** getOverlay */
    public class_4071 method_18506() {
        return this.overlay;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return this.resourceManager;
    }

    /**
     * reloadResourcePacks: the mods' resource roots (each folder holding a fabric.mod.json), then
     * the selected packs, become the new resource manager; the loading overlay shows meanwhile.
     */
    public void method_1521() {
        this.overlay = new class_4071();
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
        class_2477.load(this.resourceManager);
        this.modelManager.reload();
        // The overlay is already cleared on return, because the reload runs to its end within this
        // call; the game's reload runs in the background and returns a future.
        this.overlay = null;
    }

    /** tick: the open screen's tick, then the level's unless the game is paused. */
    public void method_1574() {
        if (this.field_1755 != null) {
            this.field_1755.method_25393();
        }
        if (this.field_1687 != null && !method_1493()) {
            handleAttackKey();
            handleUseKey();
            this.field_1687.method_18765();
            this.field_1724.method_5773();
        }
    }

    /**
     * The use key: letting it go releases the item in use; a press starts using the first hand's
     * item (main hand, then off hand) that takes it.
     */
    private void handleUseKey() {
        class_304 use = this.field_1690.field_1904;
        if (this.field_1724.method_6115()) {
            if (!use.method_1434()) {
                this.field_1724.method_6075();
            }
            while (use.method_1436()) {
                // presses while an item is in use do nothing
            }
            return;
        }
        // Only counted presses use an item; the game also repeats use every four ticks while the
        // key is held, and tries the entity aimed at first.
        while (use.method_1436()) {
            for (class_1268 hand : class_1268.values()) {
                if (aimedBlock() != null && this.field_1761.method_2896(this.field_1724, hand, aimedBlock()).method_23665()) {
                    break;
                }
                if (this.field_1724.method_5998(hand).method_7909().method_7836(this.field_1687, this.field_1724, hand)) {
                    break;
                }
            }
        }
    }

    /**
     * The attack key: each press starts an attack; held with no screen open, the block aimed at goes
     * on being destroyed, else destroying stops.
     */
    private void handleAttackKey() {
        class_304 attack = this.field_1690.field_1886;
        while (attack.method_1436()) {
            method_1536();
        }
        if (this.field_1755 == null && attack.method_1434() && aimedBlock() != null) {
            this.field_1761.method_2902(aimedBlock().method_17777(), aimedBlock().method_17780());
        } else {
            this.field_1761.method_2925();
        }
    }

    /** startAttack: hits the entity aimed at, starts destroying the block aimed at, or swings at air. */
    public boolean method_1536() {
        if (this.field_1765 instanceof class_3966 entityHit) {
            this.field_1761.method_2918(this.field_1724, entityHit.method_17782());
        } else if (aimedBlock() != null) {
            this.field_1761.method_2910(aimedBlock().method_17777(), aimedBlock().method_17780());
        } else {
            this.field_1724.method_7350();
        }
        // Always false here, while the game's startAttack gives true when the block aimed at is
        // gone at once.
        return false;
    }

    /** The block hit the crosshair is on, or null. */
    private class_3965 aimedBlock() {
        return this.field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332 ? hit : null;
    }

    /** runTick: draws one frame, the hands and then the open screen; what it drew is in {@link DrawLog}. */
    public void method_1523(boolean renderLevel) {
        // Only draws, where the game's runTick also runs the ticks that are due and swaps the
        // window's buffers.
        DrawLog.clear();
        if (renderLevel) {
            // The partial tick is always 1, where the game passes the fraction of the current tick
            // that has gone by.
            this.field_1773.method_3188(1.0F);
        }
        this.field_1773.method_3172(1.0F, false, new Matrix4f());
        if (this.field_1755 != null) {
            DrawLog.pass("screen");
            class_332 graphics = new class_332(new class_11246());
            int mouseX = (int) this.field_1729.method_68879(this.window);
            int mouseY = (int) this.field_1729.method_68883(this.window);
            this.field_1755.method_25420(graphics, mouseX, mouseY, 1.0F);
            this.field_1755.method_25394(graphics, mouseX, mouseY, 1.0F);
        }
    }
}
