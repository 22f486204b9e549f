package punchy.client.animation;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;

public class PoseHandler {
    private float variationLoopPreviousTimeOffset;
    private float variationLoopPreviousExpressionOffset;
    /**
     * Reads an optional sign, digits and an optional fraction after a dot or comma at the start of
     * the suffix. Trailing text is ignored, so "1,5x" yields "1,5".
     */
    private static final Pattern ANIM_SPEED_VALUE_PATTERN = Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");
    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    
    private float blendRemaining;
    private float prevBlendRemaining;

    private float blendInRemaining;
    private float prevBlendInRemaining;

    private final Map<String, Sample> blendFrom = new HashMap<>();
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;

    private TimelineCrossfade<Sample> variationBlend;

    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private class_1306 blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = 0.28f;
    private float blendInDuration = 0.20f;
    private boolean forceLoop;
    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    
    private boolean skipClearOnStop;
    
    // Short lived arm overrides: only honoured on the tick they were set, then reset automatically.
    private class_1306 pendingClearArm;
    private int pendingClearArmTick = -1;

    private class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;

    private class_1306 forcedSkipArm;
    private int tickCounter;

    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private class_1306 overlapArm;
    private boolean overlapCompatIdle;
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2f;

    /**
     * The compact constructor copies each vector and matrix, so later changes to the arguments do
     * not reach the pose. A null position or rotation becomes zero, a null scale becomes 1, and a
     * null matrix marks a non-legacy pose.
     */
    public record ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale, Matrix4f legacyTransform) {
        public ExternalPose {
            position = position == null ? new Vector3f() : new Vector3f(position);
            rotationDegrees = rotationDegrees == null ? new Vector3f() : new Vector3f(rotationDegrees);
            scale = scale == null ? new Vector3f(1f, 1f, 1f) : new Vector3f(scale);
            legacyTransform = legacyTransform == null ? null : new Matrix4f(legacyTransform);
        }

        public ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
            this(position, rotationDegrees, scale, null);
        }

        public boolean isLegacy() {
            return legacyTransform != null;
        }
    }

    /**
     * Returns NaN when there is no clip or no usable anim_speed_ effect up to the given time.
     * Every match overwrites the result, so the last one read wins. The value is held within 0.5
     * to 5.5, so "anim_speed_9" yields 5.5 and "anim_speed_0,2" yields 0.5.
     */
    private float original$resolveTimelineSpeed(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float resolved = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            for (String effect : entry.getValue()) {
                if (effect == null || effect.isBlank()) continue;
                String normalized = effect.toLowerCase(Locale.ROOT).trim();
                if (!normalized.startsWith("anim_speed_")) continue;
                String value = normalized.substring("anim_speed_".length());
                if (value.isEmpty()) continue;
                try {
                    Matcher matcher = ANIM_SPEED_VALUE_PATTERN.matcher(value);
                    if (!matcher.find()) continue;
                    // A comma is accepted as the decimal separator, so "1,5" parses as 1.5.
                    String numericToken = matcher.group().replace(',', '.');
                    float parsed = Float.parseFloat(numericToken);
                    // NaN and infinite values are skipped and never reach the result.
                    if (!Float.isFinite(parsed)) continue;
                    resolved = class_3532.method_15363(parsed, 0.5f, 5.5f);
                } catch (NumberFormatException e) {
                    // Malformed speed values are ignored
                }
            }
        }
        return resolved;
    }

    public void releaseHold() {
        if (holdOnLastFrame && currentClip != null) {
            // If the clip is already at or past its end, holding stops at once instead of waiting
            // for a release.
            if (currentTime >= currentClip.getLength()) {
                holdOnLastFrame = false; // Don't allow holding past the end
                return;
            }
            holdReleasePending = true;
        }
    }

    /**
     * Defaults to clearing parts that no clip drives.
     */
    public void applyTransformations(Map<String, class_630> partsMap, float partialTicks) {
        applyTransformations(partsMap, partialTicks, true);
    }

    /**
     * Returns null when the clip, bone, track or sample is missing. A length of zero or less
     * always samples time 0.
     */
    public ExternalPose sampleClipPose(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        float sampleTime = 0f;
        // Wrap the requested time into the clip length
        if (length > 0f) {
            // The remainder keeps the sign of the time, so negative values are moved up by one
            // length. With length 2, a time of -0.5 samples 1.5.
            sampleTime = time % length;
            if (sampleTime < 0f) {
                sampleTime += length;
            }
        }
        Sample sample = sampleTrack(track, sampleTime, sampleTime, clip);
        if (sample == null) {
            return null;
        }
        // An Euler rotation is returned as is. Otherwise the sample is passed on as a legacy
        // matrix with zero rotation.
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, matrixFromSample(sample, false));
    }

    public ExternalPose sampleClipPoseClamped(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        // Times outside the clip hold its first or last frame. With length 2, a time of 3 samples
        // 2.
        float sampleTime = length > 0f ? class_3532.method_15363(time, 0f, length) : 0f;
        Sample sample = sampleTrack(track, sampleTime, sampleTime, clip);
        if (sample == null) {
            return null;
        }
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, matrixFromSample(sample, false));
    }

    public void applyTransformations(Map<String, class_630> partsMap, float partialTicks, boolean clearUnused) {
        // Arm overrides expire unless they were set on the current tick counter, so a stale
        // request never affects a later tick.
        if (pendingClearArm != null && pendingClearArmTick != tickCounter) {
            pendingClearArm = null;
            pendingClearArmTick = -1;
        }

        if (pendingSkipArm != null && pendingSkipArmTick != tickCounter) {
            pendingSkipArm = null;
            pendingSkipArmTick = -1;
        }
        class_1306 pendingClear = pendingClearArm;
        class_1306 pendingSkip = pendingSkipArm;
        class_1306 forcedSkip = forcedSkipArm;

        // With no primary clip and no idle overlap clip there is nothing to draw.
        if (currentClip == null && (!overlapCompatIdle || overlapClip == null)) {
            if (clearUnused) {
                clearTransforms(partsMap);
            }
            return;
        }

        // Allow arm-specific blend-out to keep rendering after stop
        if (currentClip != null && !isPlaying && !hasBlendOutRenderInterval()) {
            boolean hasOverlapClip = overlapCompatIdle && overlapClip != null && overlapArm != null;
            if (!skipClearOnStop && !hasOverlapClip) {
                if (clearUnused) clearTransforms(partsMap);
                else clearTransformsForClipArm(partsMap);
            }
            skipClearOnStop = false;
            currentClip = null;
            activeArm = null;
            clipArm = null;
            clipArmFilter = false;
            blendArm = null;
            blendArmFilter = false;
            if (!overlapCompatIdle || overlapClip == null) {
                return;
            }
        }
        
        if (pendingClear != null) {
            clearTransformsForArm(partsMap, pendingClear);
        }
        
        float renderTime = class_3532.method_16439(partialTicks, prevTime, currentTime);
        float renderEvalTime = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
        
        // Pre-blend-in holds the pose at frame 0, while the expression time still advances.
        if (preBlendInActive) {
            renderTime = 0f;
        }
        
        // Timeline effects may force an arm to be skipped for this frame.
        forcedSkip = resolveTimelineForcedSkipArm(renderTime, forcedSkip);

        // An arm that was already cleared as the pending arm is not cleared a second time.
        if (forcedSkip != null && forcedSkip != pendingClear) {
            clearTransformsForArm(partsMap, forcedSkip);
        }

        float blendT = 0f;
        if (hasBlendOutRenderInterval()) {
            float blendRem = class_3532.method_16439(partialTicks, prevBlendRemaining, blendRemaining);
            // Progress runs from 0 to 1 as the remaining time falls. With 0.07 left of 0.28 it is
            // 0.75 before easing. The floor on the divisor keeps a zero duration from dividing by
            // zero.
            blendT = 1f - (blendRem / Math.max(0.0001f, blendOutDuration));
            blendT = applyBlendOutEasing(blendT);
        }

        float blendInT = 1f;
        if (isPlaying && hasBlendInRenderInterval()) {
            float blendInRem = class_3532.method_16439(partialTicks, prevBlendInRemaining, blendInRemaining);
            blendInT = 1f - (blendInRem / Math.max(0.0001f, blendInDuration));
            blendInT = applyBlendInEasing(blendInT);
        }
        float blendInRenderTime = class_3532.method_16439(partialTicks, blendInPrevTime, blendInTime);

        boolean dualHandedActive = isDualHandedActive(renderTime);

        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        boolean overlapDualHandedActive = isSecondaryDualHandedActive(overlapRenderTime);

        // Overlap blend-out interpolation
        float overlapBlendT = 0f;
        if (overlapBlendRemaining > 0f) {
            float overlapRem = class_3532.method_16439(partialTicks, overlapPrevBlendRemaining, overlapBlendRemaining);
            // Overlap blend-out always uses 0.28 as its duration, independent of blendOutDuration.
            overlapBlendT = 1f - (overlapRem / Math.max(0.0001f, 0.28f));
            overlapBlendT = Easing.easeOutBack(overlapBlendT);
        }

        // Overlap blend-in interpolation
        float overlapBlendInT = 1f;
        if (overlapBlendInRemaining > 0f) {
            float overlapBlendInRem = class_3532.method_16439(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
            overlapBlendInT = 1f - (overlapBlendInRem / Math.max(0.0001f, overlapBlendInDuration));
            overlapBlendInT = applyBlendInEasing(overlapBlendInT);
        }

        // Snapshot every part before any bone is written, so each applySampleToPart call gets the
        // pose from before this frame and not one already altered earlier in this pass.
        Map<String, PartPoseSnapshot> baseSnapshots = capturePartSnapshots(partsMap);
        
        if (currentClip != null) {
            Set<String> tracks = variationBlend != null
                ? variationBlend.tracks()
                : (!isPlaying && hasBlendOutRenderInterval() ? blendFrom.keySet() : currentClip.getTracks().keySet());
            for (String boneName : tracks) {
                // The track can be null when the bone name comes from the variation or the
                // captured blend-from map.
                BoneTrack track = currentClip.getTracks().get(boneName);
                if (isArmTrackSuppressed(boneName)) continue;
                if (pendingClear != null && isBoneForArm(boneName, pendingClear)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                // During a stop blend-out, bones keyed by the idle overlap clip are left to the
                // overlap pass, which crossfades from the captured pose itself.
                if (!isPlaying && hasBlendOutRenderInterval() && overlapCompatIdle && overlapClip != null
                    && overlapClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                // Lets the arm that is blending out keep fading while another arm plays, but only
                // for bones that do not belong to the active arm.
                boolean allowBlendArm = hasBlendOutRenderInterval() && blendArmFilter && isBoneForArm(boneName, blendArm)
                    && (activeArm == null || !isBoneForArm(boneName, activeArm));
                if ((dualHandedActive || !isPlaying || activeArm == null || isBoneForArm(boneName, activeArm) || allowBlendArm)
                    && (dualHandedActive || !hasBlendOutRenderInterval() || isPlaying || !blendArmFilter || isBoneForArm(boneName, blendArm))) {
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                
                Sample sample;
                // The blend-out path only uses the captured pose. A bone that had nothing captured
                // is skipped, not reset.
                if (hasBlendOutRenderInterval() && (!isPlaying || allowBlendArm)) {
                    Sample from = blendFrom.get(boneName);
                    if (from == null) continue;
                    sample = sampleReturn(boneName, from, blendT);
                } else {
                    sample = variationBlend != null
                        ? variationBlend.sample(boneName, renderTime + (variationLoopPreviousTimeOffset * (1f - partialTicks)),
                            renderEvalTime + (variationLoopPreviousExpressionOffset * (1f - partialTicks)), partialTicks)
                        : sampleTrack(track, renderTime, renderEvalTime, currentClip);
                    if (rebaseActive) {
                        Sample from = rebaseFrom.get(boneName);
                        Sample origin = rebaseOrigin.get(boneName);
                        if (from != null && origin != null) {
                            sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, renderEvalTime);
                        }
                    }
                    // A variation crossfade replaces the global blend-in, but per-arm blend-in
                    // below still multiplies in.
                    float combinedBlendInT = variationBlend != null ? 1f : blendInT;
                    
                    // Apply per-arm blend-in progress for this specific bone
                    if (isPlaying) {
                        class_1306 boneArm = resolveBoneArm(boneName);
                        if (boneArm != null) {
                            float armBlendT = resolveArmBlendInT(boneArm, partialTicks);
                            combinedBlendInT *= armBlendT;
                        }
                    }
                    
                    // Blend-in source order: the outgoing clip sampled live at its own time, then
                    // the pose captured at switch time, then identity.
                    if (combinedBlendInT < 1f) {
                        if (blendInDynamic && blendInClip != null) {
                            BoneTrack fromTrack = blendInClip.getTracks().get(boneName);
                            Sample from = fromTrack != null ? sampleTrack(fromTrack, blendInRenderTime, blendInRenderTime, blendInClip) : null;
                            if (from != null) {
                                sample = blendBetweenSamples(from, sample, combinedBlendInT);
                            } else {
                                Sample capturedFrom = blendInFrom.get(boneName);
                                if (capturedFrom != null) {
                                    sample = blendBetweenSamples(capturedFrom, sample, combinedBlendInT);
                                } else {
                                    sample = blendFromIdentity(sample, combinedBlendInT);
                                }
                            }
                        } else {
                            Sample from = blendInFromActive ? blendInFrom.get(boneName) : null;
                            if (from != null) {
                                sample = blendBetweenSamples(from, sample, combinedBlendInT);
                            } else {
                                sample = blendFromIdentity(sample, combinedBlendInT);
                            }
                        }
                    }
                }
                // The overlay arm mask can drop a bone entirely or scale it toward identity by its
                // influence.
                class_1306 overlayArm = resolveBoneArm(boneName);
                if (hasOverlayArmMask() && overlayArm != null) {
                    if (isOverlayArmBlocked(overlayArm, partialTicks)) {
                        continue;
                    }
                    float influence = getOverlayArmInfluence(overlayArm, partialTicks);
                    if (influence <= 0.0001f) {
                        continue;
                    }
                    sample = blendFromIdentity(sample, influence);
                }
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
            }
        }

        // Fade out bones of the outgoing clip that the current clip doesn't key
        if (isPlaying && blendInDynamic && blendInClip != null && hasBlendInRenderInterval()) {
            // Bones keyed only by the outgoing clip fade to identity as the blend-in progresses.
            for (Map.Entry<String, BoneTrack> entry : blendInClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                Sample fromSample = sampleTrack(entry.getValue(), blendInRenderTime, blendInRenderTime, blendInClip);
                Sample sample = blendToIdentity(fromSample, blendInT);
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }

        // Overlap clip, only for bones not controlled by the primary clip.
        if (overlapClip != null && overlapArm != null) {
            for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!overlapDualHandedActive && !isBoneForArm(boneName, overlapArm)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                    // Decides whether the primary clip owns a bone that both clips key. While it
                    // plays, it owns it when dual-handed, with no active arm, or when the bone is
                    // on the active arm. While it blends out, it owns it only without idle compat,
                    // for a non-equip clip, and within the blend arm filter. Otherwise it owns it
                    // for any non-equip clip.
                    boolean primaryCoversBone = false;
                    if (isPlaying) {
                        primaryCoversBone = dualHandedActive || activeArm == null || isBoneForArm(boneName, activeArm);
                    } else if (hasBlendOutRenderInterval()) {
                        primaryCoversBone = !overlapCompatIdle && !isEquipClip(currentClip)
                            && (!blendArmFilter || blendArm == null || isBoneForArm(boneName, blendArm));
                    } else {
                        primaryCoversBone = !isEquipClip(currentClip);
                    }
                    if (primaryCoversBone) continue;
                }
                Sample sample = sampleTrack(entry.getValue(), overlapRenderTime, overlapRenderTime, overlapClip);

                // While the primary clip blends out, hand its last pose over to the overlap clip
                boolean compatIdleHandoff = !isPlaying && hasBlendOutRenderInterval() && overlapCompatIdle && currentClip != null;
                Sample primaryEnd = compatIdleHandoff ? blendFrom.get(boneName) : null;
                if (primaryEnd != null) {
                    sample = blendBetweenSamples(primaryEnd, sample, class_3532.method_15363(blendT, 0f, 1f));
                } else {
                    Sample overlapFrom = overlapBlendFrom.get(boneName);
                    if (overlapFrom != null && overlapBlendInT < 1f) {
                        sample = blendBetweenSamples(overlapFrom, sample, overlapBlendInT);
                    }
                }

                class_1306 boneArm = resolveBoneArm(boneName);
                // Bones with no arm of their own use the overlap arm's blend-in.
                float overlapArmBlendT = resolveArmBlendInT(boneArm != null ? boneArm : overlapArm, partialTicks);
                if (overlapArmBlendT < 1f) {
                    sample = blendFromIdentity(sample, overlapArmBlendT);
                }

                // Overlap blend-out is applied last, after any blend-in, so it always ends at
                // identity.
                if (overlapBlendRemaining > 0f) {
                    sample = blendToIdentity(sample, overlapBlendT);
                }

                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }
        
        // Fade out only the armed target tracks that the current/new clip no longer keys.
        if (isPlaying && hasBlendOutRenderInterval() && blendArmFilter && blendArm != null) {
            for (Map.Entry<String, Sample> entry : blendFrom.entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, blendArm)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                if (currentClip.getTracks().containsKey(boneName)) continue;
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                Sample sample = blendToIdentity(entry.getValue(), blendT);
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }

        if (isPlaying) {
            // With clearUnused false, parts the clip does not drive keep whatever they already
            // had.
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (overlapClip != null && overlapArm != null
                    && (overlapDualHandedActive || isBoneForArm(boneName, overlapArm))) continue;
                if (pendingClear != null && isBoneForArm(boneName, pendingClear)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                if (hasBlendOutRenderInterval() && blendArmFilter && isBoneForArm(boneName, blendArm)) continue;
                // Bones on the other arm are cleared unless a dual-handed phase is active.
                if (!dualHandedActive && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!currentClip.getTracks().containsKey(boneName) && (variationBlend == null || !variationBlend.tracks().contains(boneName))) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (hasBlendOutRenderInterval()) {
            // Clear bones that take no part in the blend-out
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (overlapClip != null && overlapArm != null
                    && (overlapDualHandedActive || isBoneForArm(boneName, overlapArm))) continue;
                if (pendingClear != null && isBoneForArm(boneName, pendingClear)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                if (!dualHandedActive && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                // Preserve tracks currently blending out, clear tracks that had no interpolation plan
                if (!blendFrom.containsKey(boneName)) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (overlapCompatIdle && overlapClip != null && overlapArm != null) {
            // Only the overlap clip is left: clear every bone it doesn't drive
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (pendingClear != null && isBoneForArm(boneName, pendingClear)) continue;
                if (pendingSkip != null && isBoneForArm(boneName, pendingSkip)) continue;
                if (forcedSkip != null && isBoneForArm(boneName, forcedSkip)) continue;
                if ((overlapDualHandedActive || isBoneForArm(boneName, overlapArm))
                    && overlapClip.getTracks().containsKey(boneName)) continue;
                clearPartTransform(entry.getValue());
            }
        }
    }

    /**
     * Only for a non-looping clip whose current time crossed its length this tick; this call
     * mutates state. It snaps current time to the end and pulls expression time back by the same
     * overshoot, so the gap between the two clocks is kept. With length 2, current 2.1 and
     * expression 5.1, the result is 2 and 5.0. It needs a non-null current clip.
     */
    private boolean holdFinalRenderInterval() {
        if (currentClip.isLoop() || forceLoop) {
            return false;
        }
        float len = currentClip.getLength();
        if (len <= 0f || prevTime >= len || currentTime < len) {
            return false;
        }
        expressionTime -= (currentTime - len);
        currentTime = len;
        return true;
    }
}
