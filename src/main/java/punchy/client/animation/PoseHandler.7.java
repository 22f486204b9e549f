package punchy.client.animation;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.class_1306;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {
	private static final float DEFAULT_BLEND_OUT = 0.28f;
	private static final float DEFAULT_BLEND_OUT_SLOW = 1.8f;
	private static final float SMOOTH_BLEND_OUT = 1.0f;
	private static final float DEFAULT_REBASE_RETURN_SPEED = 1.7f;
	private static final float POSITION_SNAP_EPSILON = 0.0001f;
	private static final float DEFAULT_AUTO_OFFHAND_RETURN_DURATION = 0.25f;
	private static final float DEFAULT_OVERLAP_BLEND_IN = 0.2f;
	private final boolean automaticEmptyOffhandWithdrawal;

	// ─── Runtime state ──────────────────────────────────────────────────────
	private AnimationClip currentClip;
	private float currentTime;
	private float prevTime;
	private float expressionTime;
	private boolean isPlaying;
	private boolean currentClipFinishedNaturally;
	private float blendRemaining;
	private float prevBlendRemaining;
	private float blendInRemaining;
	private float prevBlendInRemaining;
	private final Map<String, Sample> blendFrom = new HashMap<>();
	private final Map<String, Sample> blendInFrom = new HashMap<>();
	private final Map<String, Sample> rebaseFrom = new HashMap<>();
	private final Map<String, Sample> rebaseOrigin = new HashMap<>();
	private boolean rebaseActive;
	private boolean rebaseReturnToOrigin;
	private float rebaseStartTime;
	private float rebaseReturnSpeedMultiplier = DEFAULT_REBASE_RETURN_SPEED;
	private boolean blendInFromActive;
	private TimelineCrossfade<Sample> variationBlend;
	private net.minecraft.class_1306 activeArm;
	private net.minecraft.class_1306 clipArm;
	private boolean clipArmFilter;
	private net.minecraft.class_1306 blendArm;
	private boolean blendArmFilter;
	private float blendOutDuration = DEFAULT_BLEND_OUT;
	private float blendOutSlow = DEFAULT_BLEND_OUT_SLOW;
	private boolean smoothBlendOut;
	private net.minecraft.class_1306 withdrawingArm;
	private Float smoothBlendOutOnFinish;
	private Float nextBlendOutDuration;
	private Float nextBlendOutSlow;
	private float speedMultiplier = 1.0f;
	private float timelineSpeedScale = 1.0f;
	private boolean preBlendInActive;
	private boolean holdOnLastFrame;
	private boolean holdReleasePending;
	private net.minecraft.class_1306 pendingSkipArm;
	private net.minecraft.class_1306 forcedSkipArm;

	// Clip preserved as an overlap alongside the current one
	private AnimationClip overlapClip;
	private float overlapTime;
	private float overlapPrevTime;
	private float overlapSpeedMultiplier = 1.0f;
	private float overlapBlendRemaining;
	private float overlapPrevBlendRemaining;
	private net.minecraft.class_1306 overlapArm;
	private boolean overlapPaused;
	private boolean overlapCompatIdle;
	private boolean overlapDualHandedSuppressed;
	private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
	private float overlapBlendInRemaining;
	private float overlapPrevBlendInRemaining;
	private float overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
	private PunchyTuningConfig.CustomFlags overlapCustomFlags;

	/**
	 * Snapshots the visible pose into blendFrom and starts the return. The tuning capture,
	 * withdrawingArm reset and smoothBlendOut flag run before the null-clip return, so they apply
	 * even with no clip.
	 */
	private void beginBlendOut() {
		captureBlendOutTuning();
		this.withdrawingArm = null;
		// Smooth blend-out only when the clip finished naturally and a finish duration is set.
		this.smoothBlendOut = this.currentClipFinishedNaturally && this.smoothBlendOutOnFinish != null;
		if (this.currentClip == null) return;
		net.minecraft.class_1306 disappearingArm = this.resolveDisappearingEmptyOffhand();
		// Must be read before the pending duration is consumed below. Afterwards
		// nextBlendOutDuration is already null and the test would always see no configured return.
		boolean hasConfiguredReturnDuration = this.nextBlendOutDuration != null || this.smoothBlendOutOnFinish != null;

		this.isPlaying = false;
		this.blendInRemaining = 0.0f;
		this.prevBlendInRemaining = 0.0f;
		if (this.nextBlendOutDuration != null) {
			this.blendOutDuration = this.nextBlendOutDuration;
			this.nextBlendOutDuration = null;
		} else {
			this.blendOutDuration = DEFAULT_BLEND_OUT;
		}
		if (this.nextBlendOutSlow != null) {
			this.blendOutSlow = this.nextBlendOutSlow;
			this.nextBlendOutSlow = null;
		} else {
			this.blendOutSlow = DEFAULT_BLEND_OUT_SLOW;
		}
		// A natural finish with a finish duration overrides any pending one-shot duration and slow
		// value.
		if (this.smoothBlendOut) {
			this.blendOutDuration = this.smoothBlendOutOnFinish;
			this.blendOutSlow = SMOOTH_BLEND_OUT;
		}
		// The finish duration is one-shot. It is cleared whether or not it was used.
		this.smoothBlendOutOnFinish = null;
		// Previous and current start equal, so the first interpolated frame is at the full
		// remaining time.
		this.prevBlendRemaining = this.blendOutDuration;
		this.blendRemaining = this.blendOutDuration;

		// Capture as blendFrom
		this.blendFrom.clear();
		net.minecraft.class_1306 arm = this.activeArm != null ? this.activeArm : (this.clipArmFilter ? this.clipArm : null);
		boolean dualHandedActive = this.isDualHandedActive(this.currentTime);
		this.blendArm = arm;
		// Bones are filtered to one arm only when an arm is known and the clip is not dual-handed.
		// Dual-handed clips capture both arms.
		this.blendArmFilter = arm != null && !dualHandedActive;

		Set<String> tracks = this.variationBlend != null ? this.variationBlend.tracks() : this.currentClip.getTracks().keySet();
		for (String boneName : tracks) {
			if (this.blendArmFilter && !this.isBoneForArm(boneName, this.blendArm)) continue;
			Sample sample = this.variationBlend != null ? this.variationBlend.sample(boneName, this.currentTime, this.expressionTime, 1.0f) : this.sampleTrack(this.currentClip.getTracks().get(boneName), this.currentTime, this.expressionTime, this.currentClip);
			// Rebased bones are captured as rebased, so the blend-out starts from the pose
			// actually shown, not the raw clip pose.
			if (this.rebaseActive) {
				Sample from = this.rebaseFrom.get(boneName);
				Sample origin = this.rebaseOrigin.get(boneName);
				if (from != null && origin != null) {
					sample = this.rebaseSampleForCurrentClip(boneName, from, origin, sample, this.expressionTime);
				}
			}
			this.blendFrom.put(boneName, sample);
		}
		// blendFrom now holds the snapshot, so the variation crossfade is no longer sampled.
		this.variationBlend = null;
		// A naturally finished clip whose bones overlap the idle overlap clip returns smoothly
		// instead of on the default curve.
		if (this.currentClipFinishedNaturally && this.isSecondaryCompatIdle() && this.overlapClip.getTracks().keySet().stream().anyMatch(this.blendFrom::containsKey)) {
			this.smoothBlendOut = true;
		}
		// A zero duration means an instant cut, so no withdrawal is set up.
		if (disappearingArm != null && this.blendOutDuration > 0.0f) {
			this.smoothBlendOut = true;
			// The 0.25 s automatic return applies only when neither a pending nor a finish
			// duration was given.
			if (!hasConfiguredReturnDuration) {
				this.blendOutDuration = DEFAULT_AUTO_OFFHAND_RETURN_DURATION;
			}
			this.blendOutSlow = SMOOTH_BLEND_OUT;
			// The duration may differ from the value set above, so both counters are reset to it.
			this.prevBlendRemaining = this.blendRemaining = this.blendOutDuration;
			this.configureArmWithdrawal(disappearingArm);
		}
		// Per-clip playback modifiers never carry over into the blend-out.
		this.speedMultiplier = 1.0f;
		this.timelineSpeedScale = 1.0f;
		this.preBlendInActive = false;
		this.holdOnLastFrame = false;
		this.holdReleasePending = false;
		this.clearArmBlend();
		this.debugCompatIdle("beginPrimaryBlendOut", "time=" + this.currentTime + " activeArm=" + this.activeArm + " dual=" + dualHandedActive);
	}

	/**
	 * Returns an arm only when every guard passes, otherwise null. It is null whenever the arm is
	 * skipped, has no tracks in the clip, is owned by the overlap clip, or is animated by the swim
	 * handler.
	 */
	private net.minecraft.class_1306 resolveDisappearingEmptyOffhand() {
		if (!this.automaticEmptyOffhandWithdrawal) return null;
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null) return null;
		if (!client.field_1724.method_6079().method_7960() || client.field_1724.method_31549().field_7479 || client.field_1724.method_6128() || client.field_1724.method_5765() || HandEquipStateMachine.isEquipInProgress()) return null;
		net.minecraft.class_1306 arm = client.field_1724.method_6068().method_5928();
		if (this.isOffhandHiddenIfEmptyActiveAtTime(this.currentTime) || arm == this.forcedSkipArm || arm == this.pendingSkipArm || !this.clipHasTracksForArm(this.currentClip, arm)) return null;
		// The arm must be driven by this clip, either through dual-handed play or as the active
		// arm, with overlay influence above 0.0001.
		if (!(this.isDualHandedActive(this.currentTime) || this.activeArm == arm) || this.getOverlayArmInfluence(arm, 1.0f) <= 0.0001f) return null;
		if (this.overlapClip != null && (this.overlapArm == arm || this.isSecondaryDualHandedActive(this.overlapTime))) return null;
		// The swim handler's own check skips itself, so it never suppresses its own withdrawal.
		PoseHandler swim = PunchyAnimationManager.SWIM_HANDLER;
		if (swim != this && swim.isPlaying() && this.clipHasTracksForArm(swim.getCurrentClip(), arm)) return null;
		return arm;
	}

	/**
	 * Overlap blend-out always uses the default duration and never the smooth curve. It leaves
	 * isPlaying, blend-in and variationBlend untouched.
	 */
	private void beginOverlapBlendOut(net.minecraft.class_1306 arm) {
		captureBlendOutTuning();
		this.smoothBlendOut = false;
		if (this.currentClip == null || arm == null) return;
		this.blendOutDuration = DEFAULT_BLEND_OUT;
		this.prevBlendRemaining = this.blendOutDuration;
		this.blendRemaining = this.blendOutDuration;

		this.blendFrom.clear();
		boolean dualHandedActive = this.isDualHandedActive(this.currentTime);
		this.blendArm = arm;
		this.blendArmFilter = arm != null && !dualHandedActive;
		for (Map.Entry<String, BoneTrack> entry : this.currentClip.getTracks().entrySet()) {
				if (this.blendArmFilter && !this.isBoneForArm(entry.getKey(), this.blendArm)) continue;
			Sample sample = this.sampleTrack(entry.getValue(), this.currentTime, this.expressionTime, this.currentClip);
			if (this.rebaseActive) {
				Sample from = this.rebaseFrom.get(entry.getKey());
				Sample origin = this.rebaseOrigin.get(entry.getKey());
				if (from != null && origin != null) {
					sample = this.rebaseSampleForCurrentClip(entry.getKey(), from, origin, sample, this.expressionTime);
				}
			}
			this.blendFrom.put(entry.getKey(), sample);
		}
	}

	/**
	 * Keeps the current clip running as an overlap on one arm. Blend counters are zeroed so it
	 * starts fully weighted, and custom flags are cleared for the caller to set.
	 */
	private void preserveOverlapClip(net.minecraft.class_1306 arm, boolean suppressDualHanded) {
		if (this.currentClip == null || arm == null) return;
		this.overlapClip = this.currentClip;
		this.overlapTime = this.currentTime;
		this.overlapPrevTime = this.prevTime;
		this.overlapSpeedMultiplier = this.speedMultiplier;
		this.overlapBlendRemaining = 0.0f;
		this.overlapPrevBlendRemaining = 0.0f;
		this.overlapArm = arm;
		this.overlapPaused = false;
		this.overlapCompatIdle = false;
		this.overlapDualHandedSuppressed = suppressDualHanded;
		this.overlapCustomFlags = null;
		this.overlapBlendFrom.clear();
		this.overlapBlendInRemaining = 0.0f;
		this.overlapPrevBlendInRemaining = 0.0f;
		this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN;
	}

	/**
	 * With no current clip, an idle overlap on the same arm serves as source. It uses overlapTime
	 * for both time and expression time, and no rebase or variation.
	 */
	private void captureCurrentArmSamplesInto(Map<String, Sample> target, net.minecraft.class_1306 arm) {
		if (target == null) return;
		if (arm == null) return;
		AnimationClip sourceClip = this.currentClip;
		float sourceTime = this.currentTime;
		float sourceEvalTime = this.expressionTime;
		boolean sourceIsOverlap = false;
		if (sourceClip == null && this.overlapCompatIdle && this.overlapClip != null && this.overlapArm == arm) {
			sourceClip = this.overlapClip;
			sourceTime = this.overlapTime;
			sourceEvalTime = this.overlapTime;
			sourceIsOverlap = true;
		}
		if (sourceClip == null) return;
		// During a smooth blend-out the clip is no longer shown. The return pose at full partial
		// progress is captured instead.
		if (!sourceIsOverlap && !this.isPlaying && this.smoothBlendOut && this.hasBlendOutRenderInterval()) {
			for (Map.Entry<String, Sample> entry : this.blendFrom.entrySet()) {
				if (this.isBoneForArm(entry.getKey(), arm)) {
					target.put(entry.getKey(), this.sampleReturn(entry.getKey(), entry.getValue(), this.getBlendOutProgress(1.0f)));
				}
			}
			return;
		}
		for (Map.Entry<String, BoneTrack> entry : sourceClip.getTracks().entrySet()) {
			String boneName = entry.getKey();
			if (!this.isBoneForArm(boneName, arm)) continue;
			Sample sample = !sourceIsOverlap && this.variationBlend != null
				? this.variationBlend.sample(boneName, sourceTime, sourceEvalTime, 1.0f)
				: this.sampleTrack(entry.getValue(), sourceTime, sourceEvalTime, sourceClip);
			if (!sourceIsOverlap && this.rebaseActive) {
				Sample from = this.rebaseFrom.get(boneName);
				Sample origin = this.rebaseOrigin.get(boneName);
				if (from != null && origin != null) {
					sample = this.rebaseSampleForCurrentClip(boneName, from, origin, sample, this.expressionTime);
				}
			}
			target.put(boneName, sample);
		}
	}

	/**
	 * A null arm with a dual-handed incoming clip picks the arm opposite the offhand. It falls
	 * back to field_6183 when the offhand arm resolves to null.
	 */
	private void captureVisibleArmSamplesForBlendIn(net.minecraft.class_1306 arm, AnimationClip incomingClip) {
		this.blendInFrom.clear();
		this.blendInFromActive = false;
		boolean incomingDual = incomingClip != null && this.isDualHandedActive(incomingClip, 0.0f);
		if (arm == null && incomingDual) {
			net.minecraft.class_1306 offArm = this.resolvePlayerOffhandArm();
			arm = offArm == null ? class_1306.field_6183 : (offArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182);
		}
		if (arm == null) return;
		// clearTarget is false here because blendInFrom was cleared above and both arms accumulate
		// into it.
		this.captureVisibleArmSamplesInto(this.blendInFrom, arm, false);
		if (incomingDual) {
			net.minecraft.class_1306 otherArm = arm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
			this.captureVisibleArmSamplesInto(this.blendInFrom, otherArm, false);
			this.seedHiddenEmptyOffhandFromIncomingClip(this.blendInFrom, incomingClip);
		}
		// Blend-in from captured samples is enabled only if at least one bone was captured.
		this.blendInFromActive = !this.blendInFrom.isEmpty();
	}

	private void captureVisibleArmSamplesInto(Map<String, Sample> target, net.minecraft.class_1306 arm) {
		this.captureVisibleArmSamplesInto(target, arm, true);
	}

	/**
	 * The idle overlap clip is tried first when it owns the arm. If it added no new bones, the
	 * current clip is sampled instead.
	 */
	private void captureVisibleArmSamplesInto(Map<String, Sample> target, net.minecraft.class_1306 arm, boolean clearTarget) {
		if (target == null) return;
		if (clearTarget) target.clear();
		if (arm == null) return;
		boolean overlapOwnsArm = this.overlapCompatIdle && this.overlapClip != null && this.overlapArm != null && (this.overlapArm == arm || this.isSecondaryDualHandedActive(this.overlapTime));
		if (overlapOwnsArm) {
			int initialSize = target.size();
			for (Map.Entry<String, BoneTrack> entry : this.overlapClip.getTracks().entrySet()) {
				String boneName = entry.getKey();
				if (!this.isBoneForArm(boneName, arm)) continue;
				target.put(boneName, this.sampleTrack(entry.getValue(), this.overlapTime, this.overlapTime, this.overlapClip));
			}
			if (target.size() > initialSize) return;
		}
		this.captureCurrentArmSamplesInto(target, arm);
	}

	/**
	 * putIfAbsent fills only bones no visible source supplied. They are sampled at the incoming
	 * clip's conditional dual start time, so those bones start where the clip does.
	 */
	private void seedHiddenEmptyOffhandFromIncomingClip(Map<String, Sample> target, AnimationClip incomingClip) {
		if (target == null || incomingClip == null || !this.isRealOffhandEmpty()) return;
		net.minecraft.class_1306 offArm = this.resolvePlayerOffhandArm();
		if (offArm == null) return;
		float startTime = this.resolveConditionalDualStartTime(incomingClip);
		for (Map.Entry<String, BoneTrack> entry : incomingClip.getTracks().entrySet()) {
			String boneName = entry.getKey();
			if (!this.isBoneForArm(boneName, offArm)) continue;
			target.putIfAbsent(boneName, this.sampleTrack(entry.getValue(), startTime, startTime, incomingClip));
		}
	}

	private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, net.minecraft.class_1306 arm, AnimationClip targetClip) {
		this.captureVisibleSamplesForTargetClip(target, arm, targetClip, false);
	}

	/**
	 * Keys come from the target clip's bones, not the source's. The source rebase state is passed
	 * as arguments, so no fields are changed.
	 */
	private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, net.minecraft.class_1306 arm, AnimationClip targetClip, boolean armPoseOnlyBlend) {
		if (target == null) return;
		target.clear();
		if (arm == null || targetClip == null) return;

		AnimationClip previousClip = this.currentClip;
		float previousTime = this.currentTime;
		float previousExpressionTime = this.expressionTime;
		Map<String, Sample> previousRebaseFrom = this.rebaseFrom;
		Map<String, Sample> previousRebaseOrigin = this.rebaseOrigin;
		boolean previousRebaseActive = this.rebaseActive;
		boolean previousRebaseReturnToOrigin = this.rebaseReturnToOrigin;
		float previousRebaseStartTime = this.rebaseStartTime;
		float previousRebaseReturnSpeedMultiplier = this.rebaseReturnSpeedMultiplier;
		// The overlap source gets empty rebase maps and default rebase values, so no rebase is
		// applied to it.
		if (previousClip == null && this.overlapCompatIdle && this.overlapClip != null && this.overlapArm == arm) {
			previousClip = this.overlapClip;
			previousTime = this.overlapTime;
			previousExpressionTime = this.overlapTime;
			previousRebaseFrom = Map.of();
			previousRebaseOrigin = Map.of();
			previousRebaseActive = false;
				previousRebaseReturnToOrigin = false;
				previousRebaseStartTime = 0.0f;
				previousRebaseReturnSpeedMultiplier = DEFAULT_REBASE_RETURN_SPEED;
			}

			boolean targetDual = this.isDualHandedActive(targetClip, 0.0f);
			for (Map.Entry<String, BoneTrack> entry : targetClip.getTracks().entrySet()) {
				String boneName = entry.getKey();
				// Arm-pose-only blends leave item and item-grip bones out.
				if (armPoseOnlyBlend && this.isItemGripOrHeldItemBone(boneName)) continue;
				net.minecraft.class_1306 boneArm = this.resolveBoneArm(boneName);
				// Bones of the other arm are skipped unless the target is dual-handed. Bones with
				// no arm are always kept.
				if (boneArm != null && boneArm != arm && !targetDual) continue;
				Sample sample = this.sampleVisibleSourceForRebase(
					boneName,
					boneArm,
					previousClip,
					previousTime,
					previousExpressionTime,
					previousRebaseFrom,
					previousRebaseOrigin,
					previousRebaseActive,
					previousRebaseReturnToOrigin,
					previousRebaseStartTime,
					previousRebaseReturnSpeedMultiplier
				);
				target.put(boneName, sample);
			}
			if (targetDual) this.seedHiddenEmptyOffhandFromIncomingClip(target, targetClip);
		}

    private boolean isItemGripOrHeldItemBone(String boneName) {
        if (boneName == null) return false;
        // Matching ignores case and surrounding space with Locale.ROOT. For example, " ItemGrip_R"
        // becomes "itemgrip_r" and matches.
        String normalized = boneName.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("item_")
            || normalized.endsWith("_item")
            || normalized.startsWith("itemgrip_")
            || normalized.endsWith("_itemgrip")
            || normalized.contains("itemgrip");
    }

	private boolean shouldForceBlendInFromVisibleSource() {
		// True when stopped, with no blend-out showing, while an idle overlap still owns an arm.
		return !this.isPlaying && !this.hasBlendOutRenderInterval() && this.overlapCompatIdle && this.overlapClip != null && this.overlapArm != null;
	}

	// Debug hook; does nothing.
	private void debugCompatIdle(String phase, String extra) {}

        private boolean isDualIdleTraceRelevant() {
                return this.currentClip != null && this.isDualHandedActive(this.currentClip, this.currentTime)
                        || this.isSecondaryDualHandedActive(this.overlapTime);
        }

        private String clipName(AnimationClip clip) {
                return clip == null ? "null" : clip.getName();
        }

	/**
	 * Priority order: active arm, then the filtered clip arm, then the idle overlap arm.
	 */
	private net.minecraft.class_1306 resolveVisibleSourceArm() {
		if (this.activeArm != null) return this.activeArm;
		if (this.clipArmFilter && this.clipArm != null) return this.clipArm;
		if (this.overlapCompatIdle && this.overlapArm != null) return this.overlapArm;
		return null;
	}

	/** Compute the matrix for a single bone at the given time. */
	private Matrix4f calculateMatrix(BoneTrack track, float time) {
		Sample sample = this.sampleTrack(track, time, time, this.currentClip);
		return this.matrixFromSample(sample, this.currentClip != null && this.currentClip.isEffectActive("use_keyframes_v2", time));
	}

    private Matrix4f matrixFromKeyframe(Keyframe kf) {
        Vector3f pos = kf.sampledPosition(this.expressionTime);
        Vector3f euler = kf.sampledRotationEuler(this.expressionTime);
        Vector3f scl = kf.sampledScale(this.expressionTime);
        Quaternionf rot = this.quatFromEuler(euler, this.currentClip, this.currentTime);
        // Matrix is T·R·S, so vertices are scaled first, then rotated, then translated.
        return new Matrix4f().translate(pos).rotate(rot).scale(scl);
    }

	private Sample sampleTrack(BoneTrack track, float time, AnimationClip clip) {
		return this.sampleTrack(track, time, time, clip);
	}

        /**
         * Each channel searches its own neighbours, so keyframes that lack a channel do not break
         * that channel's interpolation. The v2 flag is checked at time, not evalTime.
         */
        private Sample sampleTrack(BoneTrack track, float time, float evalTime, AnimationClip clip) {
                TreeMap<Float, Keyframe> index = track.getTimeIndex();
                boolean useKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);

                Keyframe prevPos = this.findPrevWithPosition(index, time);
                Keyframe nextPos = this.findNextWithPosition(index, time);
                Vector3f pos = this.sampleVectorChannel(
                        prevPos,
                        nextPos,
                        prevPos == null ? null : this.findPrevWithPosition(index, prevPos.timeStamp() - POSITION_SNAP_EPSILON),
                        nextPos == null ? null : this.findNextWithPosition(index, nextPos.timeStamp() + POSITION_SNAP_EPSILON),
                        time,
                        evalTime,
                        new Vector3f(0.0f, 0.0f, 0.0f),
                        useKeyframesV2 ? ((kf, t) -> kf.sampledPositionV2(t)) : (kf, t) -> kf.sampledPosition(t)
                );

                Keyframe prevRot = this.findPrevWithRotation(index, time);
                Keyframe nextRot = this.findNextWithRotation(index, time);
                Quaternionf rot = this.sampleRotationChannel(index, prevRot, nextRot, time, evalTime, clip);
                Vector3f rotEulerV2 = useKeyframesV2
                        ? this.sampleRotationEulerChannelV2(index, prevRot, nextRot, time, evalTime)
                        : null;
                // Under v2 the Euler sample is never null.
                if (useKeyframesV2 && rotEulerV2 == null) rotEulerV2 = new Vector3f();

                Keyframe prevScale = this.findPrevWithScale(index, time);
                Keyframe nextScale = this.findNextWithScale(index, time);
                Vector3f scl = this.sampleVectorChannel(
                        prevScale,
                        nextScale,
                        prevScale == null ? null : this.findPrevWithScale(index, prevScale.timeStamp() - POSITION_SNAP_EPSILON),
                        nextScale == null ? null : this.findNextWithScale(index, nextScale.timeStamp() + POSITION_SNAP_EPSILON),
                        time,
                        evalTime,
                        new Vector3f(1.0f, 1.0f, 1.0f),
                        (kf, t) -> kf.sampledScale(t)
                );

                return new Sample(pos, rot, scl, rotEulerV2);
        }

	private static String fmt(Vector3f v) {
		if (v == null) return "null";
		// Locale.ROOT keeps '.' as the decimal separator in every locale.
		return String.format(Locale.ROOT, "[%.3f, %.3f, %.3f]", v.x, v.y, v.z);
	}

	private static String fmt(Quaternionf q) {
		if (q == null) return "null";
		return String.format(Locale.ROOT, "[%.5f, %.5f, %.5f, %.5f]", q.x, q.y, q.z, q.w);
	}

	private static String fmt(float value) {
		return String.format(Locale.ROOT, "%.3f", value);
	}

	/**
	 * Walks backwards from the inclusive floor, skipping keyframes with no position value or
	 * expression. A keyframe exactly at time is both prev and next. Returns null when none exists.
	 */
	private Keyframe findPrevWithPosition(TreeMap<Float, Keyframe> index, float time) {
		for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
			Keyframe kf = index.get(key);
			if (kf != null && (kf.position() != null || kf.positionExpression() != null)) return kf;
		}
		return null;
	}

	private Keyframe findNextWithPosition(TreeMap<Float, Keyframe> index, float time) {
		// Same as the backward search, walking forwards from the inclusive ceiling.
		for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
			Keyframe kf = index.get(key);
			if (kf != null && (kf.position() != null || kf.positionExpression() != null)) return kf;
		}
		return null;
	}

	private Keyframe findPrevWithRotation(TreeMap<Float, Keyframe> index, float time) {
		for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
			Keyframe kf = index.get(key);
			if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) return kf;
		}
		return null;
	}

	private Keyframe findNextWithRotation(TreeMap<Float, Keyframe> index, float time) {
		for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
			Keyframe kf = index.get(key);
			if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) return kf;
		}
		return null;
	}
	}
