package punchy.client.modelparts;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.glow.ArmClipPulses;
import punchy.client.glow.GlowRender;
import punchy.config.PunchyConfig;

/**
 * Per-arm render particles and render roots live in static EnumMaps keyed by class_1306, so all
 * state is shared across calls. renderForArm draws the model-space particles for one arm;
 * renderReleasedParticlesInWorld draws the world-pass ones for every arm.
 */
public final class ModelPartsParticleSystem {
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT = new EnumMap<>(class_1306.class);
    /**
     * Used whenever a particle carries no texture of its own.
     */
    private static final class_2960 DEFAULT_PARTICLE_TEXTURE = class_2960.method_60655("minecraft", "textures/particle/flame.png");

    /**
     * Draws one arm's particles into the queue. A null arm, client, level, queue, pose or camera
     * means nothing is drawn.
     */
    public static void renderForArm(class_310 client, class_1306 arm, class_11659 queue, class_4587 partPose, int light) {
        // This runs before the config and null checks, so it happens on every call with a non-null
        // arm, even when nothing gets drawn.
        if (arm != null) {
            ArmClipPulses.drawn(arm.ordinal());
        }
        // With particles disabled the arm is reset rather than only skipped, so nothing stale is
        // left when they are turned back on.
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (isParticleSuppressedByActiveItemAnimation(arm)) {
            resetArm(arm);
            return;
        }
        // These checks come after the config and suppression checks, so a reset can still happen
        // when the client, queue or pose is missing.
        if (client == null || client.field_1687 == null || arm == null || queue == null || partPose == null) {
            return;
        }
        // The arm's list is ticked before it is read, so the list fetched below already reflects
        // this frame.
        tickRenderParticles(client, arm);
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || particles.isEmpty()) {
            return;
        }

        class_4184 camera = client.field_1773 == null ? null : client.field_1773.method_19418();
        if (camera == null || camera.method_71156() == null || camera.method_23767() == null) {
            return;
        }
        Quaternionf faceCamera = new Quaternionf(camera.method_23767());
        class_243 cameraPos = camera.method_71156();
        boolean shaderPackInUse = isShaderPackInUse();
        invalidateParticleSimulationOnShaderModeChange(shaderPackInUse);

        // When no root has been stored for this arm, the current part pose's matrix stands in for
        // it.
        Matrix4f root = RENDER_ROOT.get(arm);
        if (root == null) {
            root = partPose.method_23760().method_23761();
        }

        int drawn = 0;
        int skippedScale = 0;
        int skippedNaN = 0;
        int localPendingCount = 0;
        int localReleasedWaitingCount = 0;
        int worldCount = 0;
        for (RenderParticle particle : particles) {
            if (particle == null) {
                continue;
            }
            // Bright-at-dark and menu-glow particles exist only while the blur-glow-at-dark option
            // is on.
            if ((particle.brightAtDark || particle.glowTargetMenu) && !PunchyConfig.enableBlurGlowAtDark()) {
                continue;
            }
            // World-pass particles that are not local are drawn by renderReleasedParticlesInWorld.
            // Skipping them here keeps them from being drawn twice.
            if (particle.renderInWorldPass && !particle.localSpace) {
                continue;
            }
            // Particles waiting for release are only used to capture their emission point from the rendered pose.
            if (particle.pendingWorldRelease) {
                // Pending particles only hand their transformed point to the release step. They
                // are never drawn or counted in this pass.
                Vector3f pendingClientPos = transformRenderPoint(root, particle.position);
                tryReleaseParticleFromRenderedPose(client, arm, particle, root, cameraPos, faceCamera, pendingClientPos, shaderPackInUse);
                continue;
            }

            if (particle.localSpace) {
                if (particle.pendingWorldRelease) {
                    localPendingCount++;
                } else {
                    localReleasedWaitingCount++;
                }
            } else {
                worldCount++;
            }

            // A totalTicks of 1 or less pins p to 1, which also avoids a zero or negative divisor.
            // Otherwise the age fraction is bounded to 0..1 before easing.
            float p = particle.totalTicks <= 1 ? 1.0f : class_3532.method_15363(particle.ageTicks / particle.totalTicks, 0.0f, 1.0f);
            float e = applyEase(particle.ease, p);
            float size = class_3532.method_16439(e, particle.sizeStart, particle.sizeEnd);
            float a = class_3532.method_16439(e, particle.alphaStart, particle.alphaEnd);
            // Particles that are near zero in size or alpha are skipped before any texture or
            // light work is done.
            if (size <= 0.0001f || a <= 0.001f) {
                skippedScale++;
                continue;
            }

            class_4587 stack = new class_4587();
            Vector3f clientCenter;
            if (particle.localSpace) {
                clientCenter = particle.ignoreItemRotationForLayer
                    ? renderPointIgnoringPoseRotation(root, particle.position, faceCamera, shaderPackInUse)
                    : transformRenderPoint(root, particle.position);
                stack.method_46416(clientCenter.x, clientCenter.y, clientCenter.z);
                if (!shaderPackInUse || particle.pendingWorldRelease) {
                    stack.method_22907(faceCamera);
                }
            } else {
                // World-space particles hidden by blocks between them and the camera are dropped
                // before a quad is built.
                if (isParticleOccludedByWorld(client, cameraPos, particle.position)) {
                    continue;
                }
                // The offset from the camera is taken in double precision and only then narrowed
                // to float. Narrowing large absolute world coordinates first would lose precision.
                class_243 worldDelta = particle.position.method_1020(cameraPos);
                clientCenter = new Vector3f((float) worldDelta.field_1352, (float) worldDelta.field_1351, (float) worldDelta.field_1350);
                stack.method_46416(clientCenter.x, clientCenter.y, clientCenter.z);
                // With a shader pack in use, world-space quads are not turned to face the camera.
                if (!shaderPackInUse) {
                    stack.method_22907(faceCamera);
                }
            }
            // A non-finite center, from a bad root matrix or position, would corrupt the quad, so
            // it is skipped and counted separately.
            if (!isFinite(clientCenter)) {
                skippedNaN++;
                continue;
            }

            class_2960 baseTex = particle.texture == null ? DEFAULT_PARTICLE_TEXTURE : particle.texture;
            class_2960 tex = resolveAnimatedParticleTexture(client, particle, baseTex);
            GlowRender.ParticleStyle glowStyle = GlowRender.particleStyle(particle.glowItem, baseTex, tex, particle.additive, particle.lockInModel);
            // The light passed in by the caller is given as the fallback here. The world pass
            // passes 0 instead.
            int sampledLight = resolveParticleWorldLight(client, particle, arm, cameraPos, clientCenter, light);
            float brightAtDarkGlowFactor = resolveBrightAtDarkGlowFactor(client, particle, sampledLight);
            // Alpha is checked again because the light-based adjustment can push a visible
            // particle below the threshold.
            a = resolveParticleRenderAlpha(client, particle, sampledLight, a);
            if (a <= 0.001f) {
                skippedScale++;
                continue;
            }
            int litLight = resolveParticleLight(client, particle, sampledLight);
            float cr = class_3532.method_15363(particle.red, 0.0f, 1.0f);
            float cg = class_3532.method_15363(particle.green, 0.0f, 1.0f);
            float cb = class_3532.method_15363(particle.blue, 0.0f, 1.0f);
            float litA = a;
            boolean emissiveEnabled = isParticleEmissiveActive(client, particle) || brightAtDarkGlowFactor > 0.001f;
            // Lock-in-model particles with emission draw one emissive quad at order 2000 and then
            // continue. They never get the lit quad or the blur.
            if (particle.lockInModel && emissiveEnabled) {
                class_1921 lockType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, false, particle.emissiveClamp), false, particle.emissiveClamp);
                // For bright-at-dark particles, alpha is scaled by the glow factor and capped at
                // 1. Example: litA 0.6 with factor 2 gives 1.0.
                float lockAlpha = particle.brightAtDark ? Math.min(1.0f, litA * brightAtDarkGlowFactor) : litA;
                maybeLogGlowRender(client, arm, particle, root, clientCenter, stack.method_23760().method_23761(), faceCamera, shaderPackInUse, tex, String.valueOf(lockType), size, lockAlpha, 0.0f);
                queue.method_73529(2000).method_73483(
                    stack,
                    lockType,
                    (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, lockAlpha, 0xF000F0, cr, cg, cb)
                );
                drawn++;
                continue;
            }
            // The overlay needs a lightPercent that is either negative or effectively 100.
            // Anything in between gets only the lit quad.
            boolean allowEmissiveOverlay = emissiveEnabled && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f) && !particle.lockInModel;
            // At strength 100 or more without blur, the emissive quad replaces the lit quad
            // instead of sitting on top of it.
            boolean emissiveOnlyPass = allowEmissiveOverlay && !particle.emissiveBlur && particle.emissiveStrength >= 100;
            if (!emissiveOnlyPass) {
                queue.method_73483(
                    stack,
                    glowStyle.lit(particleLitRenderType(tex)),
                    (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, litA, litLight, cr, cg, cb)
                );
            }
            if (allowEmissiveOverlay) {
                float emissionBase = emissionToBaseIntensity(particle.emissiveStrength);
                float emissionGlow = emissionToExtraGlow(particle.emissiveStrength);
                if (emissionBase > 0.0f || emissionGlow > 0.0f) {
                    float emissionIntensity = Math.min(1.0f, emissionBase);
                    float emissR = class_3532.method_15363(cr * emissionIntensity, 0.0f, 1.0f);
                    float emissG = class_3532.method_15363(cg * emissionIntensity, 0.0f, 1.0f);
                    float emissB = class_3532.method_15363(cb * emissionIntensity, 0.0f, 1.0f);
                    // On top of a lit quad, the emissive quad uses 55% of alpha. Example: a 0.8
                    // gives 0.44. When it stands alone it keeps the full a.
                    float emissiveAlpha = emissiveOnlyPass ? a : Math.min(1.0f, a * 0.55f);
                    if (particle.brightAtDark) {
                        emissiveAlpha *= brightAtDarkGlowFactor;
                    }
                    float emissiveRenderAlpha = emissiveAlpha;
                    class_1921 emissiveRenderType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, particle.emissiveBlur, particle.emissiveClamp), particle.emissiveBlur, particle.emissiveClamp);
                    // The emissive quad is submitted at 1000 and the blur at 1001, so the blur
                    // always comes one step after it.
                    queue.method_73529(1000).method_73483(
                        stack,
                        emissiveRenderType,
                        (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, emissiveRenderAlpha, 0xF000F0, emissR, emissG, emissB)
                    );
                }
                if (particle.emissiveBlur && emissionGlow > 0.0f) {
                    float blurBase = Math.min(1.0f, emissionBase);
                    float safeBlurR = class_3532.method_15363(cr * blurBase, 0.0f, 1.0f);
                    float safeBlurG = class_3532.method_15363(cg * blurBase, 0.0f, 1.0f);
                    float safeBlurB = class_3532.method_15363(cb * blurBase, 0.0f, 1.0f);
                    // Example: emissionGlow 0.5 gives alpha boost 1.75, size 1.12, color boost
                    // 0.8, and blurAlpha a × 0.7. At glow 1, blurAlpha equals a and the color
                    // boost reaches 1.
                    float blurAlphaBoost = 1.00f + emissionGlow * 1.50f;
                    float blurSize = 1.08f + emissionGlow * 0.08f;
                    float blurColorBoost = Math.min(1.0f, 0.60f + emissionGlow * 0.40f);
                    float blurAlpha = Math.min(1.0f, a * 0.40f * blurAlphaBoost);
                    if (particle.brightAtDark) {
                        blurAlpha *= brightAtDarkGlowFactor;
                    }
                    float blurRenderAlpha = blurAlpha;
                    float blurR = class_3532.method_15363(safeBlurR * blurColorBoost, 0.0f, 1.0f);
                    float blurG = class_3532.method_15363(safeBlurG * blurColorBoost, 0.0f, 1.0f);
                    float blurB = class_3532.method_15363(safeBlurB * blurColorBoost, 0.0f, 1.0f);
                    // The scale is applied to a separate stack, so the quads already submitted
                    // with stack keep their unscaled size.
                    class_4587 blurStack = new class_4587();
                    blurStack.method_23760().method_66521(stack.method_23760());
                    blurStack.method_22905(blurSize, blurSize, blurSize);
                    class_1921 blurRenderType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, true, particle.emissiveClamp), true, particle.emissiveClamp);
                    queue.method_73529(1001).method_73483(
                        blurStack,
                        blurRenderType,
                        (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, blurRenderAlpha, 0xF000F0, blurR, blurG, blurB)
                    );
                }
            }
            drawn++;
        }

        if (drawn == 0 && !particles.isEmpty()) {
        }
    }

    /**
     * Draws particles that are flagged for the world pass. These are world-space particles, plus
     * local ones that are waiting for release, have a snapshot ready and are previewed behind the
     * local layer. Hidden emitters advance only after the config, null and camera checks pass.
     */
    public static void renderReleasedParticlesInWorld(class_310 client, class_11659 queue, class_4587 worldPose) {
        if (!PunchyConfig.enableParticles()) {
            return;
        }
        if (client == null || client.field_1687 == null || queue == null || worldPose == null) {
            return;
        }
        class_4184 camera = client.field_1773 == null ? null : client.field_1773.method_19418();
        if (camera == null || camera.method_71156() == null || camera.method_23767() == null) {
            return;
        }
        advanceHiddenEmitters(client);
        Quaternionf faceCamera = new Quaternionf(camera.method_23767());
        class_243 cameraPos = camera.method_71156();
        boolean shaderPackInUse = isShaderPackInUse();
        invalidateParticleSimulationOnShaderModeChange(shaderPackInUse);

        int drawn = 0;
        for (class_1306 arm : class_1306.values()) {
            List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
            if (particles == null || particles.isEmpty()) {
                continue;
            }
            for (RenderParticle particle : particles) {
                if (particle == null) {
                    continue;
                }
                if (!particle.renderInWorldPass) {
                    continue;
                }
                if ((particle.brightAtDark || particle.glowTargetMenu) && !PunchyConfig.enableBlurGlowAtDark()) {
                    continue;
                }
                if (particle.lockInModel) {
                    // Lock-in-model particles are rendered exclusively in model/item transform space.
                    continue;
                }
                // A local particle takes part in this pass only as a preview of its release point.
                // All other local particles are left to renderForArm.
                boolean renderAsWorldSpace = particle.localSpace && particle.pendingWorldRelease && particle.pendingReleaseSnapshotReady && particle.worldPreviewBehindLocal;
                if (particle.localSpace && !renderAsWorldSpace) {
                    continue;
                }

                float p = particle.totalTicks <= 1 ? 1.0f : class_3532.method_15363(particle.ageTicks / particle.totalTicks, 0.0f, 1.0f);
                float e = applyEase(particle.ease, p);
                float size = class_3532.method_16439(e, particle.sizeStart, particle.sizeEnd);
                float a = class_3532.method_16439(e, particle.alphaStart, particle.alphaEnd);
                if (size <= 0.0001f || a <= 0.001f) {
                    continue;
                }

                // If the release snapshot has no world position, the particle's own position is
                // used.
                class_243 worldPos = renderAsWorldSpace && particle.pendingReleaseWorldPos != null ? particle.pendingReleaseWorldPos : particle.position;
                if (renderAsWorldSpace) {
                    // The preview point is pushed away by worldPreviewBehindLocalBias so it sits
                    // behind the local layer.
                    worldPos = pushBehindLocalLayer(cameraPos, worldPos, particle.worldPreviewBehindLocalBias, faceCamera);
                }
                if (isParticleOccludedByWorld(client, cameraPos, worldPos)) {
                    continue;
                }
                class_243 worldDelta = worldPos.method_1020(cameraPos);
                Vector3f clientCenter = new Vector3f((float) worldDelta.field_1352, (float) worldDelta.field_1351, (float) worldDelta.field_1350);
                if (!isFinite(clientCenter)) {
                    continue;
                }

                class_4587 stack = new class_4587();
                // Unlike the arm pass, quads here start from worldPose and always face the camera,
                // whether or not a shader pack is in use.
                stack.method_23760().method_66521(worldPose.method_23760());
                stack.method_46416(clientCenter.x, clientCenter.y, clientCenter.z);
                stack.method_22907(faceCamera);

                class_2960 baseTex = particle.texture == null ? DEFAULT_PARTICLE_TEXTURE : particle.texture;
                class_2960 tex = resolveAnimatedParticleTexture(client, particle, baseTex);
                GlowRender.ParticleStyle glowStyle = GlowRender.particleStyle(particle.glowItem, baseTex, tex, particle.additive, particle.lockInModel);
                int sampledLight = resolveParticleWorldLight(client, particle, arm, cameraPos, clientCenter, 0);
                float brightAtDarkGlowFactor = resolveBrightAtDarkGlowFactor(client, particle, sampledLight);
                a = resolveParticleRenderAlpha(client, particle, sampledLight, a);
                if (a <= 0.001f) {
                    continue;
                }
                int litLight = resolveParticleLight(client, particle, sampledLight);
                float cr = class_3532.method_15363(particle.red, 0.0f, 1.0f);
                float cg = class_3532.method_15363(particle.green, 0.0f, 1.0f);
                float cb = class_3532.method_15363(particle.blue, 0.0f, 1.0f);
                float litA = a;
                // No lock-in-model check is needed, because those particles were already skipped
                // above.
                boolean allowEmissiveOverlay = (isParticleEmissiveActive(client, particle) || brightAtDarkGlowFactor > 0.001f)
                    && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f);
                boolean emissiveOnlyPass = allowEmissiveOverlay && !particle.emissiveBlur && particle.emissiveStrength >= 100;
                if (!emissiveOnlyPass) {
                    queue.method_73483(
                        stack,
                        glowStyle.lit(particleLitRenderType(tex)),
                        (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, litA, litLight, cr, cg, cb)
                    );
                    // Only lit quads are counted here. An emissive-only quad is not.
                    drawn++;
                }
                if (allowEmissiveOverlay) {
                    float emissionBase = emissionToBaseIntensity(particle.emissiveStrength);
                    float emissionGlow = emissionToExtraGlow(particle.emissiveStrength);
                    if (emissionBase > 0.0f || emissionGlow > 0.0f) {
                        float emissionIntensity = Math.min(1.0f, emissionBase);
                        float emissR = class_3532.method_15363(cr * emissionIntensity, 0.0f, 1.0f);
                        float emissG = class_3532.method_15363(cg * emissionIntensity, 0.0f, 1.0f);
                        float emissB = class_3532.method_15363(cb * emissionIntensity, 0.0f, 1.0f);
                        float emissiveAlpha = emissiveOnlyPass ? a : Math.min(1.0f, a * 0.55f);
                        if (particle.brightAtDark) {
                            emissiveAlpha *= brightAtDarkGlowFactor;
                        }
                        float emissiveRenderAlpha = emissiveAlpha;
                        class_1921 emissiveRenderType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, particle.emissiveBlur, particle.emissiveClamp), particle.emissiveBlur, particle.emissiveClamp);
                        queue.method_73529(1000).method_73483(
                            stack,
                            emissiveRenderType,
                            (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, emissiveRenderAlpha, 0xF000F0, emissR, emissG, emissB)
                        );
                    }
                    if (particle.emissiveBlur && emissionGlow > 0.0f) {
                        float blurBase = Math.min(1.0f, emissionBase);
                        float safeBlurR = class_3532.method_15363(cr * blurBase, 0.0f, 1.0f);
                        float safeBlurG = class_3532.method_15363(cg * blurBase, 0.0f, 1.0f);
                        float safeBlurB = class_3532.method_15363(cb * blurBase, 0.0f, 1.0f);
                        float blurAlphaBoost = 1.00f + emissionGlow * 1.50f;
                        float blurSize = 1.08f + emissionGlow * 0.08f;
                        float blurColorBoost = Math.min(1.0f, 0.60f + emissionGlow * 0.40f);
                        float blurAlpha = Math.min(1.0f, a * 0.40f * blurAlphaBoost);
                        if (particle.brightAtDark) {
                            blurAlpha *= brightAtDarkGlowFactor;
                        }
                        float blurRenderAlpha = blurAlpha;
                        float blurR = class_3532.method_15363(safeBlurR * blurColorBoost, 0.0f, 1.0f);
                        float blurG = class_3532.method_15363(safeBlurG * blurColorBoost, 0.0f, 1.0f);
                        float blurB = class_3532.method_15363(safeBlurB * blurColorBoost, 0.0f, 1.0f);
                        class_4587 blurStack = new class_4587();
                        blurStack.method_23760().method_66521(stack.method_23760());
                        blurStack.method_22905(blurSize, blurSize, blurSize);
                        class_1921 blurRenderType = glowStyle.emissive(emissiveOverlayRenderType(tex, shaderPackInUse, true, particle.emissiveClamp), true, particle.emissiveClamp);
                        queue.method_73529(1001).method_73483(
                            blurStack,
                            blurRenderType,
                            (entry, consumer) -> addBillboardQuad(entry, consumer, new Vector3f(0.0f, 0.0f, 0.0f), size, blurRenderAlpha, 0xF000F0, blurR, blurG, blurB)
                        );
                    }
                }
            }
        }
    }

    /**
     * Collects events with time in (fromExclusive, toInclusive], with a 0.0001 tolerance on both
     * ends. Example: from 0.5 to 1.0 drops t = 0.5 and t = 0.50005 but keeps t = 1.00005. A range
     * whose end is below its start adds nothing.
     */
    private static void collectFromRange(AnimationClip clip, float fromExclusive, float toInclusive, List<PendingParticleEvent> out) {
        if (clip == null || out == null || toInclusive + 0.0001f < fromExclusive) {
            return;
        }
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(toInclusive)) {
            float t = entry.getKey();
            if (t < fromExclusive + 0.0001f || t > toInclusive + 0.0001f) {
                continue;
            }
            for (String raw : entry.getValue()) {
                // Entries that do not parse into a spec are dropped without any error.
                ParticleScriptSpec spec = parseParticleSpec(raw);
                if (spec == null) {
                    continue;
                }
                // Every collected event currently gets a scale of 1.
                float scale = 1.0f;
                out.add(new PendingParticleEvent(spec, t, scale));
            }
        }
    }

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {}
}
