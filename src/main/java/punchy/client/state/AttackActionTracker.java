/*
 * Keeps static state that links attack input to punch animations. recordAttack sets the trigger
 * flag, advances triggerEpoch on the first call of a run, and stores a hand and a critical flag;
 * consumers read these with the peek methods or reset them with consumeTrigger, consumeHand and
 * consumeCritical. Separate counters track input gestures and visual playbacks, and
 * recordVisualPlayback ties each playback to the current PunchyAnimationManager playback id. A
 * critical result captured earlier by recordCriticalCandidate is OR-ed into the next attack and
 * then dropped.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_310;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.gui.MissingAnimationPackWarnings;

public final class AttackActionTracker {
  private static boolean triggered;
  private static class_1268 lastHand = class_1268.field_5808;
  private static boolean lastCritical;
  /**
   * Set by recordCriticalCandidate and cleared at the end of every recordAttack, so one candidate
   * counts for at most one attack.
   */
  private static boolean pendingCritical;
  /**
   * Advances only when an attack arrives while triggered is false, so repeated attacks before a
   * consume share one epoch; clear() leaves it unchanged.
   */
  private static long triggerEpoch;
  private static long inputGesture;
  private static long visualEpoch;
  private static long visualPlaybackId = -1L;
  private static class_1268 visualHand = class_1268.field_5808;

  private AttackActionTracker() {
  }

  public static void beginInputGesture() {
    inputGesture++;
  }

  public static long peekInputGesture() {
    return inputGesture;
  }

  public static void recordVisualPlayback(class_1268 hand) {
    visualEpoch++;
    visualHand = hand;
    // clear() resets only this id to -1; visualEpoch and visualHand keep their values.
    visualPlaybackId = PunchyAnimationManager.POSE_HANDLER.getPlaybackId();
  }

  public static long peekVisualEpoch() {
    return visualEpoch;
  }

  public static class_1268 peekVisualHand() {
    return visualHand;
  }

  // Playback id captured at the last recorded visual punch, or -1 after clear().
  public static long peekVisualPlaybackId() {
    return visualPlaybackId;
  }

  public static void recordCriticalCandidate(class_310 client) {
    if (client == null || client.field_1724 == null) {
      pendingCritical = false;
      return;
    }
    pendingCritical = isCriticalHit(client);
  }

  public static void clearPendingCritical() {
    pendingCritical = false;
  }

  public static void recordAttack() {
    MissingAnimationPackWarnings.recordAction();
    boolean wasTriggered = triggered;
    triggered = true;
    // A critical counts if it is found now or was found by the earlier candidate check.
    boolean criticalNow = resolveCriticalAtTrigger() || pendingCritical;
    if (!wasTriggered) {
      triggerEpoch++;
      // Without an explicit hand, assume the main hand.
      lastHand = class_1268.field_5808;
      lastCritical = criticalNow;
    } else if (criticalNow) {
      lastCritical = true;
    }
    pendingCritical = false;
  }

  public static void recordAttack(class_1268 hand) {
    MissingAnimationPackWarnings.recordAction();
    boolean wasTriggered = triggered;
    triggered = true;
    boolean criticalNow = resolveCriticalAtTrigger() || pendingCritical;
    // A null hand keeps the previously recorded hand instead of falling back to field_5808 as the
    // no-argument overload does.
    if (hand != null) {
      lastHand = hand;
    }
    if (!wasTriggered) {
      triggerEpoch++;
      lastCritical = criticalNow;
    } else if (criticalNow) {
      lastCritical = true;
    }
    pendingCritical = false;
  }

  public static boolean isTriggered() {
    return triggered;
  }

  public static boolean consumeTrigger() {
    if (!triggered) {
      return false;
    }
    triggered = false;
    return true;
  }

  public static class_1268 peekHand() {
    if (!triggered) {
      return null;
    }
    return lastHand;
  }

  public static long peekEpoch() {
    return triggerEpoch;
  }

  public static class_1268 peekLastRecordedHand() {
    return lastHand;
  }

  /**
   * Clears the trigger and returns the hand in one step; lastHand itself is kept for
   * peekLastRecordedHand.
   */
  public static class_1268 consumeHand() {
    if (!triggered) {
      return null;
    }
    triggered = false;
    return lastHand;
  }

  public static boolean consumeCritical() {
    // Does not depend on triggered: reading resets the flag even with no trigger pending, so a
    // second call returns false.
    boolean critical = lastCritical;
    lastCritical = false;
    return critical;
  }

  public static void clear() {
    triggered = false;
    lastHand = class_1268.field_5808;
    lastCritical = false;
    pendingCritical = false;
    visualPlaybackId = -1L;
  }

  /**
   * Returns true only if every check below passes; any failing check, a null client or a null
   * field_1724 yields false.
   */
  private static boolean isCriticalHit(class_310 client) {
    if (client == null || client.field_1724 == null) {
      return false;
    }
    // Conditions under which the player's attack counts as a critical hit.
    if (client.field_1724.method_7261(1.0F) < 0.9F) {
      return false;
    }
    if (client.field_1724.method_24828()) {
      return false;
    }
    if (client.field_1724.field_6017 <= 0.0) {
      return false;
    }
    if (client.field_1724.method_5799() || client.field_1724.method_5771()) {
      return false;
    }
    if (client.field_1724.method_6101()) {
      return false;
    }
    if (client.field_1724.method_5765()) {
      return false;
    }
    if (client.field_1724.method_5624()) {
      return false;
    }
    if (client.field_1724.method_6059(class_1294.field_5919)) {
      return false;
    }
    return true;
  }

  private static boolean resolveCriticalAtTrigger() {
    // Uses the instance from class_310.method_1551() rather than a client passed in by the caller.
    class_310 client = class_310.method_1551();
    return isCriticalHit(client);
  }
}
