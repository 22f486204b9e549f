package punchy.client.glow;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Follows the first-person clip that is playing and tells emitters when its clip time crosses their pulse time,
 * and keeps track of which arms were drawn in recent frames.
 */
public final class ArmClipPulses {

	/** Arm suffixes a clip name may carry on top of the name a script listens for. */
	private static final String[] HAND_SUFFIXES = {"_right", "_left"};

	/** The tick serial on which each emitter last pulsed. Weak-keyed, so a dropped emitter falls out on its own. */
	private static final Map<Object, Long> FIRED = new WeakHashMap<>();
	/** The frame on which each arm was last drawn. */
	private static final long[] DRAWN = new long[2];

	/** The clip currently playing, its playback id, and the time and length last seen for it. */
	private static String clip;
	private static long playback;
	private static float lastTime;
	private static float length;
	/** The stretch of clip time covered by the last tick. */
	private static float from;
	private static float to;
	/** Whether that stretch wrapped past the clip's end back to its start. */
	private static boolean wrapped;
	/** Whether the last tick moved the clip time, so something can be crossed. */
	private static boolean active;
	/** Counts the ticks that moved the clip time; an emitter pulses at most once per value. */
	private static long serial;
	/** The current frame, advanced by {@link #frame()}. */
	private static long frame;

	private ArmClipPulses() {
	}

	/**
	 * Records that the clip {@code name}, in playback {@code playbackId}, is now at clip time {@code time}.
	 *
	 * @param clipLength the clip's length, or {@code 0} when the time should not be clamped to it.
	 */
	public static void tick(String name, long playbackId, float time, float clipLength) {
		// A null name stops following the clip, and the next named tick then counts as a new
		// playback because playback is 0 and clip is null.
		if (name == null) {
			ArmClipPulses.clip = null;
			ArmClipPulses.playback = 0L;
			active = false;
			return;
		}
		// Same playback: the window runs from the last time to this one; going backwards means it wrapped.
		if (playbackId == ArmClipPulses.playback && name.equals(ArmClipPulses.clip)) {
			if (time > lastTime) {
				ArmClipPulses.from = lastTime;
				ArmClipPulses.to = time;
				ArmClipPulses.wrapped = false;
			} else if (time < lastTime) {
				// The window wraps: it covers (lastTime, end] plus [0, time]. For example, 1.8
				// then 0.3 crosses 1.9 and 0.2 but not 1.0.
				ArmClipPulses.from = lastTime;
				ArmClipPulses.to = time;
				ArmClipPulses.wrapped = true;
			} else {
				// A clip time that did not move crosses nothing.
				active = false;
				return;
			}
		} else {
			// A new playback: everything from the start up to the current time counts as crossed.
			ArmClipPulses.from = -1f;
			ArmClipPulses.to = time;
			ArmClipPulses.wrapped = false;
		}
		ArmClipPulses.clip = name;
		ArmClipPulses.playback = playbackId;
		ArmClipPulses.lastTime = time;
		ArmClipPulses.length = clipLength;
		active = true;
		// Only ticks that moved the time advance the serial, so a stalled clip cannot pulse an
		// emitter again.
		serial++;
	}

	/** The playback currently being followed, or 0 when there is none. */
	public static long playback() {
		return clip == null ? 0L : playback;
	}

	/**
	 * Whether {@code emitter} should fire this tick. The emitter is only marked as fired when it truly pulses, and
	 * fires at most once per tick.
	 */
	public static boolean pulse(Object emitter, String listen, float wanted) {
		if (!active || emitter == null || listen == null || listen.isBlank() || !names(clip, listen.trim())
				|| !crosses(wanted)) return false;
		Long last = FIRED.get(emitter);
		// A second call for the same emitter within one tick returns false, even with a different
		// wanted time.
		if (last != null && last == serial) return false;
		FIRED.put(emitter, serial);
		return true;
	}

	/**
	 * Whether {@code wanted}, clamped to the clip, lies in {@code (from, to]} — or, when {@code wrapped}, above
	 * {@code from} or at most {@code to}.
	 */
	private static boolean crosses(float wanted) {
		// With length 0 the time is only clamped below. With length 2, a wanted time of 5 becomes
		// 2 and fires when the window reaches the clip's end.
		float time = length > 0F ? Math.max(0F, Math.min(wanted, length)) : Math.max(0F, wanted);
		return wrapped ? time > from || time <= to : time > from && time <= to;
	}

	/**
	 * Whether the playing clip is {@code listen}, ignoring case, either exactly or with an arm suffix
	 * ({@code _right}, {@code _left}) after it.
	 */
	static boolean names(String playing, String listen) {
		if (playing == null) return false;
		// For example, "Punch_Right" answers to "punch", and so does "PUNCH".
		if (playing.equalsIgnoreCase(listen)) return true;
		// Lower-case for the suffix test only.
		String lower = playing.toLowerCase(Locale.ROOT);
		for (String suffix : HAND_SUFFIXES) {
			if (lower.endsWith(suffix)
					&& playing.substring(0, playing.length() - suffix.length()).equalsIgnoreCase(listen)) return true;
		}
		return false;
	}

	/** Opens a new frame. */
	public static void frame() {
		frame++;
	}

	/** Records that arm {@code which} was drawn in the current frame. */
	public static void drawn(int which) {
		if (which >= 0 && which < DRAWN.length) DRAWN[which] = frame;
	}

	/** Whether arm {@code which} was drawn neither in this frame nor in the one before. */
	public static boolean orphaned(int which) {
		// Example: drawn on frame 5, the arm is orphaned on frame 7 but not on frame 6. Right
		// after reset no arm is orphaned until frame 2.
		return which >= 0 && which < DRAWN.length && DRAWN[which] < frame - 1;
	}

	/**
	 * Clearing FIRED together with the serial keeps a stale entry from matching the restarted
	 * serial 0.
	 */
	public static void reset() {
		clip = null;
		playback = 0L;
		lastTime = 0F;
		from = 0F;
		to = 0F;
		length = 0F;
		wrapped = false;
		active = false;
		serial = 0L;
		frame = 0L;
		FIRED.clear();
		DRAWN[0] = 0L;
		DRAWN[1] = 0L;
	}
}
