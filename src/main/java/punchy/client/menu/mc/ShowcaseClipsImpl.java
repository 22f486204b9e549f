/*
 * Resolves clips by name for the menu's showcase preview through the animation manager. It tries a
 * suffix for the player's hand side first, then the bare name, then the other side. Found clips
 * are wrapped in View adapters that expose clip timing and flags and sample bone poses into an
 * ArmRig.Sample. One PoseHandler and one 16-float buffer belong to this instance and are shared by
 * every View it creates.
 */
package punchy.client.menu.mc;

import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.menu.core.showcase.ArmRig;
import punchy.client.menu.core.showcase.ClipRate;
import punchy.client.menu.punchy.ShowcaseClips;

/** Showcase clips resolved through {@link PunchyAnimationManager#resolveNamedClipWithSource}. */
final class ShowcaseClipsImpl implements ShowcaseClips {

    /**
     * Shared by every View from this instance; each legacy sample overwrites the matrix buffer
     * before handing it to the sample.
     */
    private final PoseHandler sampler = new PoseHandler();
    private final float[] matrix = new float[16];

    @Override
    public Resolution resolve(String name, String optionId) {
        // For a left-handed player asking for "jab", the lookups run "jab_left", then "jab", then
        // "jab_right", and the first one with a clip wins.
        boolean left = leftHanded();

        // Prefer the clip for the player's own hand side.
        Resolution own = lookup(name + (left ? "_left" : "_right"), optionId);
        if (own.clip() != null) {
            return own;
        }

        Resolution bare = lookup(name, optionId);
        if (bare.clip() != null) {
            return bare;
        }

        // Fall back to the other side, and to the unsided result if that is missing too.
        Resolution other = lookup(name + (left ? "_right" : "_left"), optionId);
        // When nothing is found, the unsided result is returned, so its option id and note reach
        // the caller rather than those of the other side.
        return other.clip() != null ? other : bare;
    }

    private Resolution lookup(String name, String optionId) {
        // Every lookup passes the same hand constant, class_1268.field_5808, so the side is chosen
        // only by the name suffix.
        PunchyAnimationManager.ClipResolution r =
                PunchyAnimationManager.resolveNamedClipWithSource(name, net.minecraft.class_310.method_1551(), net.minecraft.class_1268.field_5808, optionId);
        // A null from the manager becomes an all-null Resolution, so resolve can call clip()
        // without a null check.
        if (r == null) {
            return new Resolution(null, null, null);
        }
        // Each lookup makes a new View. Views compare equal by clip identity, so two Views of one
        // clip still match.
        return new Resolution(r.clip() == null ? null : new View(r.clip()), r.optionId(), r.note());
    }

    @Override
    public boolean leftHanded() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // With no field_1690 the player counts as right-handed, so resolve tries "_right" first.
        return mc.field_1690 != null
                && mc.field_1690.method_42552().method_41753() == net.minecraft.class_1306.field_6182;
    }

    @Override
    public float animationSpeed() {
        return PunchyAnimationManager.ANIMATION_SPEED;
    }

    @Override
    public boolean v2CameraMovesView() {
        return true;
    }

    /** A live clip, sampled through the shared pose sampler. */
    private final class View implements ShowcaseClips.Clip {
        private final AnimationClip clip;

        View(AnimationClip clip) {
            this.clip = clip;
        }

        @Override
        public String name() {
            return clip.getName();
        }

        @Override
        public float length() {
            return clip.getLength();
        }

        @Override
        public boolean loop() {
            return clip.isLoop();
        }

        @Override
        public boolean hold() {
            return clip.isHoldOnLastFrame();
        }

        @Override
        public float multiplier() {
            return PunchyAnimationManager.clipSpeedMultiplier(clip);
        }

        @Override
        public float timelineSpeed(float time) {
            // The speed at a time is derived by ClipRate from every timeline effect the clip has
            // up to that time.
            return ClipRate.timelineSpeed(clip.getTimelineEffectsUpTo(time));
        }

        @Override
        public boolean hasTrack(String bone) {
            return clip.getTracks().containsKey(bone);
        }

        @Override
        public boolean dualHanded(float time) {
            return clip.isEffectActive("dual_handed", time);
        }

        @Override
        public boolean sample(String bone, float time, ArmRig.Sample out) {
            // A null pose means the bone could not be sampled; out is left untouched and false
            // tells the caller.
            PoseHandler.ExternalPose pose = sampler.sampleClipPoseClamped(clip, bone, time);
            if (pose == null) {
                return false;
            }
            Vector3f p = pose.position();
            Vector3f s = pose.scale();
            // Legacy poses fill out through setLegacy with position, scale and the matrix; other
            // poses use setV2 with rotation in degrees.
            if (pose.isLegacy()) {
                // Legacy poses carry a full transform matrix instead of rotation angles.
                pose.legacyTransform().get(matrix);
                out.setLegacy(p.x, p.y, p.z, s.x, s.y, s.z, matrix);
            } else {
                Vector3f r = pose.rotationDegrees();
                out.setV2(p.x, p.y, p.z, r.x, r.y, r.z, s.x, s.y, s.z);
            }
            return true;
        }

        @Override
        public Object handle() {
            return clip;
        }

        @Override
        public boolean equals(Object o) {
            // Identity comparison matches hashCode's use of identityHashCode, which keeps Views
            // consistent as hash keys.
            return o instanceof View v && v.clip == clip;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(clip);
        }
    }
}
