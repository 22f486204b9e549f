/*
 * Drives a three-phase mining animation from MiningActionTracker, polled once per tick. While no
 * entry is held, a fresh trigger from the current press calls begin, which resolves the start,
 * loop and end clips and plays the start through AttackStateMachine. On later ticks the machine
 * lets go if the pose handler shows some other clip, runs end if mining stopped, and otherwise
 * asks the handler to hand the start clip off to the loop. Loop speed is applied on entering the
 * loop and reset to null whenever the machine lets go.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2680;
import net.minecraft.class_310;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Plays the main-hand item's mining entry while the attack key destroys a block: its start clip,
 * then its looping clip for as long as the block is mined, then its end clip when mining stops.
 * Blocks of the mud family play none of them; their press punches.
 */
public class MiningStateMachine {

    private static final String KEY_MINING = "mining";
    /** Seconds in one client tick, as the handler advances. */
    private static final float TICK_SECONDS = 0.05f;

    /** The entry being played, or null while not mining. */
    private PunchyTuningConfig.CustomAnimationEntry entry;
    private AnimationClip startClip;
    private AnimationClip loopClip;
    private AnimationClip endClip;
    /**
     * False while the start clip plays and true once the loop runs; it chooses which clip tick
     * expects the handler to be showing.
     */
    private boolean looping;

    /** Called each tick, before the handler advances. */
    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            this.entry = null;
            return;
        }
        // Read on every tick, even while an entry plays; a start that arrives mid-clip is ignored
        // rather than beginning a second run.
        boolean started = MiningActionTracker.consumeTrigger();
        class_2680 mined = MiningActionTracker.peekState();
        // No mined state, a state for which method_26215 is true, or a mud block all count as not
        // mining.
        boolean mining = MiningActionTracker.isMiningActive() && !MiningActionTracker.isMiningMud()
                && mined != null && !mined.method_26215();
        if (this.entry == null) {
            // Only a start made by the press still held begins the clips; a new block mined in the
            // same hold while they play keeps them going.
            if (started && mining && MiningActionTracker.belongsToCurrentInputGesture()) {
                begin(client);
            }
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // Compared by identity with the clip this phase expects, so any other clip on the handler
        // counts as a takeover.
        if (!handler.isPlaying() || handler.getCurrentClip() != (this.looping ? this.loopClip : this.startClip)) {
            // Another action took the handler over.
            stopped();
        } else if (!mining) {
            end(client, handler);
        } else if (!this.looping && handler.handoffToLoopAtCurrentTick(this.loopClip,
                PunchyAnimationManager.clipSpeedMultiplier(this.loopClip), TICK_SECONDS,
                1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED))) {
            loop(handler);
        }
    }

    private void begin(class_310 client) {
        class_1799 stack = client.field_1724.method_5998(class_1268.field_5808);
        PunchyTuningConfig.CustomAnimationEntry found = CustomAnimationResolver.findEntry(stack, KEY_MINING);
        if (found == null) {
            return;
        }
        String option = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, found);
        AnimationClip start = clip(client, CustomAnimationResolver.resolveStartName(found), option);
        AnimationClip loop = clip(client, CustomAnimationResolver.resolveLoopingName(found), option);
        this.endClip = clip(client, CustomAnimationResolver.resolveEndName(found), option);
        // Each missing clip falls back to the other. An entry with only a loop plays that loop
        // from the start, and one with only a start repeats the start. When both are null, begin
        // stops below.
        this.loopClip = loop != null ? loop : start;
        this.startClip = start != null ? start : loop;
        // Nothing is kept when the start cannot play, so the next trigger tries again from
        // scratch.
        if (this.startClip == null || !AttackStateMachine.playAction(client, class_1268.field_5808, found, this.startClip)) {
            return;
        }
        this.entry = found;
        this.looping = false;
        // When one clip serves both phases there is no handoff to wait for, so it loops at once.
        if (this.startClip == this.loopClip) {
            loop(PunchyAnimationManager.POSE_HANDLER);
        }
    }

    private void loop(PoseHandler handler) {
        handler.setLooping(true);
        CustomAnimationResolver.applyLoopSpeed(this.entry);
        this.looping = true;
    }

    /**
     * Mining stopped: an entry that stops immediately blends out at once; else the end clip plays,
     * or without its own end clip the loop finishes its round.
     */
    private void end(class_310 client, PoseHandler handler) {
        // Turned off first, so that in every branch below the current clip does not restart.
        handler.setLooping(false);
        if (CustomAnimationResolver.shouldStopImmediately(this.entry)) {
            CustomAnimationResolver.applySkipBlendOut(this.entry);
            handler.stopImmediateWithBlendOut();
        } else if (this.endClip != null && this.endClip != this.loopClip) {
            AttackStateMachine.playAction(client, class_1268.field_5808, this.entry, this.endClip);
        } else {
            CustomAnimationResolver.applySkipBlendOut(this.entry);
            handler.requestStopAfterCurrent();
        }
        // The machine lets go in every branch; an end clip keeps playing on the handler without
        // being tracked here.
        stopped();
    }

    private void stopped() {
        // Undoes the loop speed that loop applied for this entry.
        CustomAnimationResolver.applyLoopSpeed(null);
        this.entry = null;
    }

    private static AnimationClip clip(class_310 client, String name, String option) {
        return PunchyAnimationManager.resolveNamedClip(name, client, class_1268.field_5808, option);
    }
}
