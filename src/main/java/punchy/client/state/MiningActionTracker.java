/*
 * Keeps process-wide static state about the block being mined, fed by the recordStart,
 * recordContinue and recordAttempt calls and read back through the peek and query methods. The
 * current target (position, face, hit location and a mud flag) is cleared by recordStop, but a
 * second cached copy with its own timestamp is left in place so peekRecentTarget can still return
 * it for a short time afterwards. Start and attempt calls also raise a one-shot trigger flag, bump
 * an epoch counter and capture the input gesture from AttackActionTracker; continue calls do none
 * of these three.
 */
package punchy.client.state;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;

import punchy.client.fixes.ScreenOpen;
import punchy.client.gui.MissingAnimationPackWarnings;

/**
 * Tracks the block the player is mining, the face and hit location, and a
 * short-lived cache of the last target that could be tracked.
 */
public final class MiningActionTracker {

    /**
     * Set by recordStart and recordContinue; cleared only by recordStop, which isMiningActive also
     * calls when a screen is open.
     */
    private static boolean miningActive;
    /**
     * One-shot flag raised by recordStart and recordAttempt and lowered by consumeTrigger or
     * isMiningActive.
     */
    private static boolean triggered;
    private static boolean miningMud;
    private static class_2338 miningPos;
    /**
     * Left unchanged when a record call passes a null face, so the previous face carries over;
     * recordStop resets it to this default.
     */
    private static class_2350 miningFace = class_2350.field_11043;
    private static class_243 miningHitLocation;
    private static long triggerEpoch;
    /**
     * Stays -1 until the first start or attempt, so belongsToCurrentInputGesture can only match
     * once a gesture id has been captured.
     */
    private static long inputGesture = -1L;
    /**
     * Zero means nothing has been recorded yet; wasRecentMining treats any value at or below zero
     * as no record.
     */
    private static long lastRecordNano;
    /**
     * These lastTrackable fields are written only by cacheTrackableTarget and are never cleared,
     * not even by recordStop.
     */
    private static class_2338 lastTrackablePos;
    private static class_2350 lastTrackableFace = class_2350.field_11043;
    private static class_243 lastTrackableHitLocation;
    private static class_2680 lastTrackableState;
    private static long lastTrackableNano;

    private MiningActionTracker() {
    }

    public static void recordStart() {
        recordStart(null, null);
    }

    public static void recordContinue() {
        recordContinue(null, null);
    }

    public static void recordStart(class_2338 pos) {
        recordStart(pos, null);
    }

    public static void recordStart(class_2338 pos, class_2350 face) {
        recordStart(pos, face, null);
    }

    /**
     * The other recordStart overloads pass null for what they omit; the block state is read from
     * the world at call time, so the mud flag and the cache reflect the block as it is now.
     */
    public static void recordStart(class_2338 pos, class_2350 face, class_243 hitLocation) {
        MissingAnimationPackWarnings.recordAction();
        miningActive = true;
        triggered = true;
        triggerEpoch++;
        inputGesture = AttackActionTracker.peekInputGesture();
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        class_2680 state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    public static void recordContinue(class_2338 pos) {
        recordContinue(pos, null);
    }

    public static void recordContinue(class_2338 pos, class_2350 face) {
        recordContinue(pos, face, null);
    }

    /**
     * Unlike recordStart, this leaves the trigger flag, the epoch and the input gesture alone, so
     * repeated continue calls do not look like new triggers.
     */
    public static void recordContinue(class_2338 pos, class_2350 face, class_243 hitLocation) {
        MissingAnimationPackWarnings.recordAction();
        miningActive = true;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        class_2680 state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    /**
     * Records a destroy attempt without marking mining as active. The target
     * stays available through peekRecentTarget(...).
     */
    public static void recordAttempt(class_2338 pos, class_2350 face, class_243 hitLocation) {
        MissingAnimationPackWarnings.recordAction();
        triggered = true;
        triggerEpoch++;
        inputGesture = AttackActionTracker.peekInputGesture();
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        class_2680 state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    /**
     * Leaves the trigger flag, the epoch, lastRecordNano and the trackable cache untouched.
     */
    public static void recordStop() {
        miningActive = false;
        miningMud = false;
        miningPos = null;
        miningFace = class_2350.field_11043;
        miningHitLocation = null;
    }

    public static boolean isMiningRecorded() {
        return miningActive;
    }

    /** Reports mining as inactive, and clears it, while a screen is open. */
    public static boolean isMiningActive() {
        boolean active = isMiningRecorded();
        // Also clears the pending trigger, so a trigger raised before the screen opened is not
        // consumed later.
        if (active && ScreenOpen.any()) {
            recordStop();
            consumeTrigger();
            return false;
        }
        return active;
    }

    public static boolean isMiningMud() {
        return miningMud;
    }

    /**
     * Returns true at most once per raised flag: two recordStart calls followed by two
     * consumeTrigger calls give true, then false.
     */
    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    public static Target peekTarget() {
        if (!miningActive) {
            return null;
        }
        // The state is read again on every call, so the target becomes null once the block turns
        // into a state for which method_26215 is true.
        class_2680 state = resolveState(miningPos);
        if (miningPos == null || state == null || state.method_26215()) {
            return null;
        }
        return new Target(miningPos, miningFace, state, miningHitLocation);
    }

    /**
     * With a window of 200_000_000 ns, a target cached 150 ms ago is returned and one cached 250
     * ms ago is not; the stored state is returned as it was and not read again.
     */
    public static Target peekRecentTarget(long windowNanos) {
        if (windowNanos <= 0L || lastTrackableNano <= 0L) {
            return null;
        }
        long elapsed = System.nanoTime() - lastTrackableNano;
        if (elapsed > windowNanos) {
            return null;
        }
        if (lastTrackablePos == null || lastTrackableState == null || lastTrackableState.method_26215()) {
            return null;
        }
        return new Target(lastTrackablePos, lastTrackableFace, lastTrackableState, lastTrackableHitLocation);
    }

    public static class_2338 peekPos() {
        return miningPos;
    }

    public static class_2350 peekFace() {
        return miningFace;
    }

    public static class_2680 peekState() {
        return resolveState(miningPos);
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    public static boolean belongsToCurrentInputGesture() {
        return inputGesture == AttackActionTracker.peekInputGesture();
    }

    /**
     * Counts start, continue and attempt calls, since each of them sets lastRecordNano.
     */
    public static boolean wasRecentMining(long windowNanos) {
        if (windowNanos <= 0L || lastRecordNano <= 0L) {
            return false;
        }
        return System.nanoTime() - lastRecordNano <= windowNanos;
    }

    /**
     * Returns null while there is no client instance or field_1687 is null, for example before a
     * world is loaded.
     */
    private static class_2680 resolveState(class_2338 pos) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || pos == null) {
            return null;
        }
        return mc.field_1687.method_8320(pos);
    }

    /**
     * True for any of four listed block types.
     */
    private static boolean isMudBlock(class_2680 state) {
        if (state == null) {
            return false;
        }
        return state.method_27852(class_2246.field_37576)
            || state.method_27852(class_2246.field_37556)
            || state.method_27852(class_2246.field_37557)
            || state.method_27852(class_2246.field_37547);
    }

    private static void cacheTrackableTarget(class_2338 pos, class_2350 face, class_243 hitLocation, class_2680 state) {
        // Targets with no position or no state, or whose state satisfies method_26215, are not
        // cached, so the previous cached target stays in place.
        if (pos == null || state == null || state.method_26215()) {
            return;
        }
        lastTrackablePos = pos.method_10062();
        // Callers set miningFace before calling this, so a null face falls back to the face
        // recorded on an earlier call.
        lastTrackableFace = face != null ? face : miningFace;
        lastTrackableHitLocation = hitLocation;
        lastTrackableState = state;
        lastTrackableNano = System.nanoTime();
    }

    public record Target(class_2338 pos, class_2350 face, class_2680 state, class_243 hitLocation) {
    }
}
