/*
 * Holds one bone key whose channels are parsed into Molang expressions when they are built, so an
 * invalid value fails at construction rather than while sampling. The sampled accessors evaluate
 * the channel at the given time and return null when the channel is not keyed. position,
 * rotationEuler and scale return a value only when every component is constant; the matching
 * expression accessors return the source text otherwise. Channel keeps both the arriving and
 * leaving values, but only rotation exposes the arriving one.
 */
package punchy.client.animation.data;

import java.util.Arrays;

import org.joml.Vector3f;

/**
 * One key of a bone track: position, rotation (Euler degrees) and scale at a time, each channel
 * optional. A channel holds a "pre" value (arriving at the key) and a "post" value (leaving it);
 * a plain value is both. Values are numbers or Molang expressions, evaluated at the expression
 * time the sampler passes. Every sampled vector is new, so callers may change it.
 */
public final class Keyframe {

    private final float timeStamp;
    private final String interpolation;
    private final Channel position;
    private final Channel rotation;
    private final Channel scale;

    /** A key at {@code timeStamp}; null channels are not keyed here. */
    public Keyframe(float timeStamp, String interpolation, Channel position, Channel rotation, Channel scale) {
        this.timeStamp = timeStamp;
        // Stored as given; nothing here checks it against known modes.
        this.interpolation = interpolation;
        this.position = position;
        this.rotation = rotation;
        this.scale = scale;
    }

    public float timeStamp() {
        return timeStamp;
    }

    /** The key's {@code lerp_mode} as written; null when it has none (linear). */
    public String interpolation() {
        return interpolation;
    }

    /** The fixed position (the post value); null when not keyed or given by an expression. */
    public Vector3f position() {
        return fixed(position);
    }

    /** The fixed rotation in degrees (the post value); null when not keyed or an expression. */
    public Vector3f rotationEuler() {
        return fixed(rotation);
    }

    /** The fixed scale (the post value); null when not keyed or an expression. */
    public Vector3f scale() {
        return fixed(scale);
    }

    /** The Molang source of the position when it holds an expression, else null. */
    public String positionExpression() {
        return expression(position);
    }

    public String rotationExpression() {
        return expression(rotation);
    }

    public String scaleExpression() {
        return expression(scale);
    }

    /**
     * The position a key holds from its own time on (the post value), as authored; null when
     * not keyed.
     */
    public Vector3f sampledPosition(float evalTime) {
        return position == null ? null : position.post(evalTime);
    }

    /**
     * The v2 position: the post value turned from the authored y-up space into the model part's
     * y-down space, (x, -y, z), as the game's own keyframe animations offset parts.
     */
    public Vector3f sampledPositionV2(float evalTime) {
        Vector3f v = sampledPosition(evalTime);
        // mul changes v in place, which is fine because sampledPosition returns a fresh vector;
        // for example (1, 2, 3) becomes (1, -2, 3).
        return v == null ? null : v.mul(1.0f, -1.0f, 1.0f);
    }

    /** The rotation in degrees a key holds from its own time on (the post value). */
    public Vector3f sampledRotationEuler(float evalTime) {
        // Returns the same value as sampledRotationPostEulerV2.
        return rotation == null ? null : rotation.post(evalTime);
    }

    /** The scale a key holds from its own time on (the post value). */
    public Vector3f sampledScale(float evalTime) {
        return scale == null ? null : scale.post(evalTime);
    }

    /** The v2 rotation in degrees arriving at the key (the pre value). */
    public Vector3f sampledRotationPreEulerV2(float evalTime) {
        return rotation == null ? null : rotation.pre(evalTime);
    }

    /** The v2 rotation in degrees leaving the key (the post value). */
    public Vector3f sampledRotationPostEulerV2(float evalTime) {
        return rotation == null ? null : rotation.post(evalTime);
    }

    private static Vector3f fixed(Channel channel) {
        // Evaluated at time 0, since every component of a fixed channel ignores time.
        return channel == null || !channel.fixed ? null : channel.post(0.0f);
    }

    private static String expression(Channel channel) {
        // Returns the joined text of the components, in the "pre -> post" form when the two sides
        // differ.
        return channel == null || channel.fixed ? null : channel.source;
    }

    /** One channel's value at a key: pre and post, three Molang sources each (numbers are too). */
    public static final class Channel {
        private final Molang.Expr[] pre;
        private final Molang.Expr[] post;
        private final boolean fixed;
        private final String source;

        /** Throws IllegalArgumentException when a side is not three valid expressions. */
        public Channel(String[] pre, String[] post) {
            this.pre = parse(pre);
            this.post = parse(post);
            boolean allFixed = true;
            for (int i = 0; i < 3; i++) {
                // Fixed only when all six components are constants; because the parser folds
                // constant arithmetic, "1 + 2" counts as fixed, while anything using
                // query.anim_time does not.
                allFixed &= this.pre[i] instanceof Molang.Const && this.post[i] instanceof Molang.Const;
            }
            this.fixed = allFixed;
            // The raw strings are compared, so "1" against "1.0" counts as different and uses the
            // arrow form.
            this.source = Arrays.equals(pre, post)
                    ? String.join(", ", post)
                    : String.join(", ", pre) + " -> " + String.join(", ", post);
        }

        private static Molang.Expr[] parse(String[] components) {
            // A null side and one with other than three components are both rejected.
            if (components == null || components.length != 3) {
                throw new IllegalArgumentException("a keyframe value needs 3 components");
            }
            Molang.Expr[] parsed = new Molang.Expr[3];
            for (int i = 0; i < 3; i++) {
                parsed[i] = Molang.parse(components[i]);
            }
            return parsed;
        }

        private Vector3f pre(float time) {
            return eval(pre, time);
        }

        private Vector3f post(float time) {
            return eval(post, time);
        }

        /** A value that is not finite (a division by zero, say) reads 0. */
        private static Vector3f eval(Molang.Expr[] expr, float time) {
            return new Vector3f(finite(expr[0].eval(time)), finite(expr[1].eval(time)), finite(expr[2].eval(time)));
        }

        private static float finite(double value) {
            // The cast can overflow: 1e39 becomes infinite and reads 0, and NaN from 0 / 0 reads 0
            // as well.
            float f = (float) value;
            return Float.isFinite(f) ? f : 0.0f;
        }
    }
}
