/*
 * Screen event hooks call the on- methods; each filters its event and then calls play. play checks
 * again that a container screen is open and the mod is on, then resolves the clip. It sets the
 * source hand to the main hand and restarts the clip on the player's main arm through the shared
 * pose handler. Every accepted event restarts the clip from its start, so quick clicks cut each
 * other off.
 */
package punchy.compat;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_481;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.state.CustomAnimationResolver;
import punchy.config.PunchyConfig;

/**
 * Hands animating over inventory screens: while a container screen is open, what the player does
 * on it (a control or the recipe book clicked, a slot click that changes the stack on the cursor,
 * each new slot of a drag, a creative tab picked) plays the spatial-GUI clip on the main arm.
 */
public final class SpatialGuiCompat {

    private SpatialGuiCompat() {
    }

    /** Whether the hand animates over the open screen: the mod is on and a container screen is open. */
    public static boolean isHandlingScreen(class_310 client) {
        return client != null && client.field_1724 != null && client.field_1755 instanceof class_465
            && PunchyConfig.isModEnabled();
    }

    public static void onInterfaceControlClicked() {
        play();
    }

    /** A drag passed a new slot; only a drag that carries something plays. */
    public static void onDragSlotAdded(class_465 screen, class_1799 cursorStack) {
        if (!cursorStack.method_7960()) {
            play();
        }
    }

    /**
     * A slot was clicked; it plays when the stack on the cursor changed. The clicks that end a drag
     * play nothing, its slots having played as they were added.
     */
    public static void onCursorChanged(class_465 screen, class_1735 slot, class_1799 before, class_1799 after, class_1713 clickType) {
        // Same means an equal count and method_31577 true. For example, taking half of a cursor
        // stack of 16 leaves 8, and that count change plays.
        boolean same = before.method_7947() == after.method_7947() && class_1799.method_31577(before, after);
        if (clickType != class_1713.field_7789 && !same) {
            play();
        }
    }

    public static void onTabClicked(class_481 screen) {
        play();
    }

    /** Plays the spatial-GUI clip from its start on the main arm, while the screen is handled. */
    private static void play() {
        class_310 client = class_310.method_1551();
        if (!isHandlingScreen(client)) {
            return;
        }
        AnimationClip clip = CustomAnimationResolver.resolveSpatialGuiCompatClip(client);
        if (clip == null) {
            return;
        }
        class_1306 arm = client.field_1724.method_6068();
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // The source hand and arm are set before play, so the clip starts on the main arm.
        PunchyAnimationManager.setSourceHand(client, class_1268.field_5808);
        handler.setActiveArm(arm);
        // Cleared so that a looping flag left by an earlier clip does not repeat this one.
        handler.setLooping(false);
        handler.play(clip, PunchyAnimationManager.clipSpeedMultiplier(clip), false, clip.isHoldOnLastFrame());
    }
}
