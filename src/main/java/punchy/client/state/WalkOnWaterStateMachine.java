/*
 * Each tick turns the player's water state into a wanted flag, then starts or stops a looping clip
 * on the shared pose handler to match. The trigger refills a six-tick gap counter, and the wanted
 * flag holds through that gap unless a swim handoff blocks it. beginSurfaceSwimHandoff sets the
 * handoff, which clears only once the gap has run out. Ownership is tracked by keeping the started
 * clip and comparing it by identity with the handler's current one. A persistent type tag on the
 * main hand is also set by start and cleared by stop.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/**
 * Walking on the water's surface: while the player touches water without being under it or
 * swimming, the {@code walk_on_water} clip loops on the action handler. A short gap after
 * leaving the surface keeps it, so a splash does not restart it; a surface swim takes over.
 */
public final class WalkOnWaterStateMachine {
    private static final String TYPE = "walk_on_water_v2";
    /** Ticks the state outlives its trigger. */
    private static final int GAP_TICKS = 6;

    /**
     * Counts down once the trigger drops; for example, a trigger lost for four ticks leaves 2, so
     * the clip keeps playing.
     */
    private int gapTicks;
    private boolean handoff;
    private AnimationClip clip;

    /** Client tick: starts, keeps or stops the walk-on-water clip. */
    public void tick(class_310 client) {
        boolean trigger = isTriggerActive(client);
        if (trigger) {
            this.gapTicks = GAP_TICKS;
        } else if (this.gapTicks > 0) {
            this.gapTicks--;
        } else {
            // Reached only with the trigger off and the gap spent, so a swim handoff lasts until
            // the player has been out of the water state for the whole gap.
            this.handoff = false;
        }
        boolean wanted = (trigger || this.gapTicks > 0) && !this.handoff;
        // Restarts whenever the clip is wanted but not owned, for example after another action
        // took the handler and finished.
        if (wanted && !isCurrentPoseOwnedByWalkOnWater()) {
            start(client);
        } else if (!wanted && this.clip != null) {
            stop();
        }
    }

    private static boolean isTriggerActive(class_310 client) {
        class_746 player = client == null ? null : client.field_1724;
        return player != null && player.method_5799() && !player.method_5869() && !player.method_5681();
    }

    private void start(class_310 client) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip next = PunchyAnimationManager.resolveHandedClip("walk_on_water", client, class_1268.field_5808);
        // Does not cut off another playing clip unless an equip animation is in progress; the next
        // tick tries again.
        if (next == null || (handler.isPlaying() && !HandEquipStateMachine.isEquipInProgress())) {
            return;
        }
        handler.play(next);
        handler.setLooping(true);
        // The clip counts as started only when the handler actually switched to it.
        if (handler.getCurrentClip() == next) {
            this.clip = next;
            ItemAnimationManager.setPersistentType(class_1268.field_5808, TYPE, Boolean.TRUE, true);
        }
    }

    private void stop() {
        // Stops the handler only while it still shows this clip, so another action's clip is left
        // alone.
        if (isCurrentPoseOwnedByWalkOnWater()) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopWithBlendOut();
        }
        this.clip = null;
        ItemAnimationManager.clearPersistentType(class_1268.field_5808, TYPE);
    }

    /** The walk-on-water pose is what the arms show, and no swim has taken over. */
    public boolean isRenderLocomotionActive() {
        return !this.handoff && isCurrentPoseOwnedByWalkOnWater();
    }

    /** A surface swim takes over until the player leaves the water. */
    public void beginSurfaceSwimHandoff() {
        this.handoff = true;
        stop();
    }

    public boolean isTriggerActiveOrInGap(class_310 client) {
        return isTriggerActive(client) || this.gapTicks > 0;
    }

    /** The action handler plays or blends out the clip this machine started. */
    public boolean isCurrentPoseOwnedByWalkOnWater() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        return this.clip != null && handler.getCurrentClip() == this.clip
                && (handler.isPlaying() || handler.isBlendOutActive());
    }
}
