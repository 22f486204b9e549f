/*
 * Reads every animation JSON file the resource manager lists under the animations root and
 * publishes the clips as read-only maps, replacing the previous set on each reload. reload sorts
 * the files by id, sends each to the default library or to an option's map through optionOf, and
 * hands it to readFile. readFile parses each clip with readClip, and also its playback rate and
 * sound effects. readClip merges each bone's rotation, position and scale keys into one keyframe
 * per time, using keys, value and vector. The three volatile maps are each assigned once, after
 * they are fully built, and speedMultiplier and sounds look up a clip's extras by object identity.
 */
package punchy.client.animation.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.Logger;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

/**
 * Loads the clips: Bedrock-format animation JSON from every {@code .json} under
 * {@code punchy/animations/} in every namespace of the resource packs. Files under
 * {@code punchy/animations/mix/<option>/} belong to that mix-pack option instead of the default
 * library. Besides its pose a clip may carry {@code anim_time_update} (its playback rate, as
 * {@code q.anim_time + q.delta_time * k}) and {@code sound_effects}. A broken clip is skipped
 * with a warning and the rest of its file still loads; a file that is not JSON, or has no
 * {@code animations} object, is skipped whole.
 */
public final class PunchyAnimationLoader {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ROOT = "punchy/animations";
    /**
     * Prefix of option files; the path segment right after it names the option.
     */
    private static final String MIX = ROOT + "/mix/";
    /** A key's channels; the first with a lerp mode names the key's interpolation. */
    private static final String[] CHANNELS = {"rotation", "position", "scale"};

    /** {@code anim_time_update} that advances the clip k times as fast: {@code q.anim_time + q.delta_time * k}. */
    private static final Pattern TIME_UPDATE = Pattern.compile(
            "\\s*(?:query|q)\\.anim_time\\s*\\+\\s*(?:(?:query|q)\\.delta_time\\s*\\*\\s*([0-9.]+)|([0-9.]+)\\s*\\*\\s*(?:query|q)\\.delta_time)\\s*");

    /**
     * Each of these is built completely inside reload and only then assigned, so a reader on
     * another thread never gets a half-filled map.
     */
    private static volatile Map<String, AnimationClip> clips = Map.of();
    private static volatile Map<String, Map<String, AnimationClip>> optionClips = Map.of();
    /**
     * Keyed by identity, so clips that compare equal still keep separate extras; only a clip whose
     * rate is not 1, or which has sounds, gets an entry here.
     */
    private static volatile Map<AnimationClip, Extras> extras = Map.of();

    /** What a clip carries besides its pose: its playback rate and its sounds by time. */
    private record Extras(float rate, NavigableMap<Float, List<class_2960>> sounds) {
    }

    private PunchyAnimationLoader() {
    }

    /** Replaces every clip with those in {@code manager}'s packs (none when null). */
    public static synchronized void reload(class_3300 manager) {
        // A later clip with the same name replaces the earlier one's value but keeps the earlier
        // insertion position.
        Map<String, AnimationClip> library = new LinkedHashMap<>();
        Map<String, Map<String, AnimationClip>> options = new TreeMap<>();
        Map<AnimationClip, Extras> clipExtras = new IdentityHashMap<>();
        if (manager != null) {
            // Copied into a TreeMap so files are always read in sorted id order; when two files
            // define the same clip name, the file read later wins.
            Map<class_2960, class_3298> files = new TreeMap<>(manager.method_14488(ROOT, id -> id.method_12832().endsWith(".json")));
            for (Map.Entry<class_2960, class_3298> file : files.entrySet()) {
                String option = optionOf(file.getKey().method_12832());
                // Options get a fresh map on first use; clips in the default library and in an
                // option never collide.
                Map<String, AnimationClip> target = option == null
                        ? library
                        : options.computeIfAbsent(option, k -> new LinkedHashMap<>());
                readFile(file.getKey(), file.getValue(), target, clipExtras);
            }
        }
        // Options whose files produced no valid clip are dropped, so options() lists only options
        // that hold clips.
        Map<String, Map<String, AnimationClip>> frozen = new TreeMap<>();
        options.forEach((option, found) -> {
            if (!found.isEmpty()) {
                frozen.put(option, Collections.unmodifiableMap(found));
            }
        });
        clips = Collections.unmodifiableMap(library);
        optionClips = Collections.unmodifiableMap(frozen);
        // Not wrapped, but nothing in this class writes to clipExtras after this assignment.
        extras = clipExtras;
    }

    /** The rate the clip's {@code anim_time_update} plays it at; 1 without one. */
    public static float speedMultiplier(AnimationClip clip) {
        // A null clip, or one with no entry in extras, plays at rate 1.
        Extras clipExtras = clip == null ? null : extras.get(clip);
        return clipExtras == null ? 1.0f : clipExtras.rate();
    }

    /** The clip's {@code sound_effects}: sound ids by time, empty without any. */
    public static NavigableMap<Float, List<class_2960>> sounds(AnimationClip clip) {
        Extras clipExtras = clip == null ? null : extras.get(clip);
        return clipExtras == null ? Collections.emptyNavigableMap() : clipExtras.sounds();
    }

    /** The default library by clip name. */
    public static Map<String, AnimationClip> clips() {
        return clips;
    }

    /** The clips of mix-pack option {@code optionId}; empty when it has none. */
    public static Map<String, AnimationClip> optionClips(String optionId) {
        // Lower-cased to match the keys that optionOf stores, so "Heavy" finds the "heavy" option.
        if (optionId == null) {
            return Map.of();
        }
        return optionClips.getOrDefault(optionId.toLowerCase(Locale.ROOT), Map.of());
    }

    /** The mix-pack options that hold clips. */
    public static Set<String> options() {
        return optionClips.keySet();
    }

    /** Whether the last reload found any clip. */
    public static boolean hasFirstPersonAnimations() {
        // True when either the library or any option holds a clip.
        return !clips.isEmpty() || !optionClips.isEmpty();
    }

    /** The mix option of a file path, or null for the default library. */
    private static String optionOf(String path) {
        if (!path.startsWith(MIX)) {
            return null;
        }
        int slash = path.indexOf('/', MIX.length());
        // "punchy/animations/mix/Heavy/jab.json" gives "heavy". "punchy/animations/mix/jab.json"
        // finds no slash (-1) and "punchy/animations/mix//jab.json" finds one at MIX.length();
        // both return null and go to the default library.
        return slash <= MIX.length() ? null : path.substring(MIX.length(), slash).toLowerCase(Locale.ROOT);
    }

    private static void readFile(class_2960 id, class_3298 file, Map<String, AnimationClip> target,
            Map<AnimationClip, Extras> found) {
        JsonObject animations;
        // The reader is closed by try-with-resources even when parsing throws.
        try (Reader in = file.method_43039()) {
            // Non-JSON input, or a top level that is not an object, throws a RuntimeException that
            // the catch below turns into a warning.
            animations = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("animations");
            if (animations == null) {
                // Thrown rather than returned, so a missing object is logged through the same
                // warning as a parse failure.
                throw new IllegalStateException("no \"animations\" object");
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Punchy animation file {} could not be read ({})", id, e.toString());
            return;
        }
        // Each clip has its own try, so one broken clip skips only itself and not the rest of its
        // file.
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            try {
                JsonObject json = entry.getValue().getAsJsonObject();
                AnimationClip clip = readClip(entry.getKey(), json);
                // An expression the pattern rejects throws, and the whole clip is skipped.
                float rate = json.has("anim_time_update") ? rate(json.get("anim_time_update").getAsString()) : 1.0f;
                NavigableMap<Float, List<class_2960>> sounds = sounds(json);
                // Stored only after the rate and sounds have parsed, so a clip with a bad sound
                // entry never reaches the map.
                target.put(clip.getName(), clip);
                // Clips with default extras are left out; speedMultiplier and sounds fall back to
                // 1 and an empty map.
                if (rate != 1.0f || !sounds.isEmpty()) {
                    found.put(clip, new Extras(rate, sounds));
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Punchy animation {} in {} is broken and was skipped ({})", entry.getKey(), id, e.toString());
            }
        }
    }

    private static float rate(String update) {
        Matcher matcher = TIME_UPDATE.matcher(update);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported anim_time_update " + update);
        }
        // "q.anim_time + q.delta_time * 1.5" fills group 1 with "1.5"; "query.anim_time + 2 *
        // query.delta_time" fills group 2 with "2". matches() requires the whole string to fit the
        // pattern.
        return Float.parseFloat(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
    }

    /** {@code sound_effects}: {"<time>": {"effect": id} or a list of them}. */
    private static NavigableMap<Float, List<class_2960>> sounds(JsonObject json) {
        NavigableMap<Float, List<class_2960>> sounds = new TreeMap<>();
        // Without sound_effects the loop runs zero times and the result is an empty map.
        JsonObject effects = json.has("sound_effects") ? json.getAsJsonObject("sound_effects") : new JsonObject();
        for (Map.Entry<String, JsonElement> at : effects.entrySet()) {
            JsonArray list = at.getValue().isJsonArray() ? at.getValue().getAsJsonArray() : new JsonArray();
            if (!at.getValue().isJsonArray()) {
                // A single effect object is wrapped in a one-element array, so both forms go
                // through the same loop.
                list.add(at.getValue());
            }
            for (JsonElement effect : list) {
                // Each effect must be an object with an "effect" string; anything else throws and
                // skips the clip.
                String text = effect.getAsJsonObject().get("effect").getAsString();
                class_2960 id = class_2960.method_12829(text);
                // Text that does not parse into an id throws, which skips the clip.
                if (id == null) {
                    throw new IllegalArgumentException("bad sound " + text);
                }
                // Effects at the same time build up in file order; times are compared as floats,
                // so "0.5" and "0.50" share one list.
                sounds.computeIfAbsent(time(at.getKey()), t -> new ArrayList<>()).add(id);
            }
        }
        return sounds;
    }

    private static AnimationClip readClip(String key, JsonObject json) {
        // "animation.jab" becomes "jab"; a key that is exactly "animation." leaves a blank name,
        // which is rejected below.
        String name = key.startsWith("animation.") ? key.substring("animation.".length()) : key;
        if (name.isBlank()) {
            throw new IllegalArgumentException("no clip name");
        }
        boolean loop = false;
        boolean hold = false;
        JsonElement loopJson = json.get("loop");
        if (loopJson != null) {
            // Trimmed and lower-cased. A JSON boolean true also reads as "true" here, so true and
            // "true" behave the same.
            String mode = loopJson.getAsJsonPrimitive().getAsString().trim().toLowerCase(Locale.ROOT);
            switch (mode) {
                case "true" -> loop = true;
                case "hold_on_last_frame" -> hold = true;
                case "false" -> { }
                default -> throw new IllegalArgumentException("bad loop " + loopJson);
            }
        }

        // The latest key or marker time seen; used as the length when animation_length is absent.
        float last = 0.0f;
        Map<String, BoneTrack> tracks = new LinkedHashMap<>();
        JsonObject bones = json.has("bones") ? json.getAsJsonObject("bones") : new JsonObject();
        for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
            JsonObject channels = bone.getValue().getAsJsonObject();
            // Per time: the rotation, position and scale keyed there, and the key's lerp mode.
            TreeMap<Float, Keyframe.Channel[]> values = new TreeMap<>();
            Map<Float, String> modes = new TreeMap<>();
            // The index c is also the channel's slot in each per-time array: 0 rotation, 1
            // position, 2 scale.
            for (int c = 0; c < CHANNELS.length; c++) {
                JsonElement channel = channels.get(CHANNELS[c]);
                if (channel == null) {
                    continue;
                }
                for (Map.Entry<Float, JsonElement> keyed : keys(channel).entrySet()) {
                    // Keys from different channels at the same time share one array; a channel not
                    // keyed at that time stays null in the keyframe.
                    values.computeIfAbsent(keyed.getKey(), t -> new Keyframe.Channel[3])[c] = value(keyed.getValue());
                    String mode = lerpMode(keyed.getValue());
                    if (mode != null) {
                        // putIfAbsent lets the first channel in CHANNELS order win. If rotation
                        // says "catmullrom" and position says "linear" at 0.5, the key at 0.5 uses
                        // "catmullrom".
                        modes.putIfAbsent(keyed.getKey(), mode);
                    }
                }
            }
            List<Keyframe> keyframes = new ArrayList<>();
            for (Map.Entry<Float, Keyframe.Channel[]> at : values.entrySet()) {
                Keyframe.Channel[] v = at.getValue();
                // Slots are passed as position, rotation, scale (v[1], v[0], v[2]). The mode is
                // null when no channel at that time had one.
                keyframes.add(new Keyframe(at.getKey(), modes.get(at.getKey()), v[1], v[0], v[2]));
                last = Math.max(last, at.getKey());
            }
            tracks.put(bone.getKey(), new BoneTrack(keyframes));
        }

        Map<Float, List<String>> timeline = new TreeMap<>();
        JsonObject markers = json.has("timeline") ? json.getAsJsonObject("timeline") : new JsonObject();
        for (Map.Entry<String, JsonElement> marker : markers.entrySet()) {
            float time = time(marker.getKey());
            List<String> effects = timeline.computeIfAbsent(time, t -> new ArrayList<>());
            // A marker value is either a list of strings or a single string, and both add to the
            // same time's list.
            if (marker.getValue().isJsonArray()) {
                for (JsonElement effect : marker.getValue().getAsJsonArray()) {
                    effects.add(effect.getAsJsonPrimitive().getAsString());
                }
            } else {
                effects.add(marker.getValue().getAsJsonPrimitive().getAsString());
            }
            // Markers also extend the default length, so a marker after the last key still gets
            // played.
            last = Math.max(last, time);
        }

        // An explicit animation_length overrides last, even when it is shorter than the keys. With
        // no keys, no markers and no length, the length is 0.
        float length = json.has("animation_length") ? json.get("animation_length").getAsFloat() : last;
        // Rejects NaN, infinity and negative lengths.
        if (!Float.isFinite(length) || length < 0.0f) {
            throw new IllegalArgumentException("bad animation_length " + length);
        }
        return new AnimationClip(name, length, loop, hold, tracks, timeline);
    }

    /**
     * A channel's keys by time: an object of times, or one value (a key at 0). An object with
     * {@code pre}, {@code post} or {@code lerp_mode} is one value too.
     */
    private static Map<Float, JsonElement> keys(JsonElement channel) {
        Map<Float, JsonElement> keys = new TreeMap<>();
        // {"pre":[0,0,0]} is one value at time 0, while {"0.0":...,"0.5":...} is keyed by time. A
        // bare array or number is also a single key at 0.
        if (channel.isJsonObject() && !isKeyValue(channel.getAsJsonObject())) {
            for (Map.Entry<String, JsonElement> key : channel.getAsJsonObject().entrySet()) {
                // A key that is not a number throws and skips the clip; "0" and "0.0" fall on the
                // same time, and the one iterated later replaces the other.
                keys.put(time(key.getKey()), key.getValue());
            }
        } else {
            keys.put(0.0f, channel);
        }
        return keys;
    }

    private static boolean isKeyValue(JsonObject json) {
        return json.has("pre") || json.has("post") || json.has("lerp_mode");
    }

    private static float time(String text) {
        // parseFloat also accepts "NaN" and "Infinity", so the finite check below is what rejects
        // them.
        float time = Float.parseFloat(text.trim());
        if (!Float.isFinite(time) || time < 0.0f) {
            throw new IllegalArgumentException("bad time " + text);
        }
        return time;
    }

    /** A key's value: a vector, or {pre, post}; a missing side takes the other's value. */
    private static Keyframe.Channel value(JsonElement json) {
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            JsonElement pre = object.get("pre");
            JsonElement post = object.get("post");
            // An object with only lerp_mode passes isKeyValue and reaches this point, so it is
            // rejected here.
            if (pre == null && post == null) {
                throw new IllegalArgumentException("a key needs pre or post");
            }
            // {"post":[0,90,0]} gives pre and post both [0,90,0]; {"pre":a,"post":b} keeps them
            // distinct.
            String[] preValue = vector(pre != null ? pre : post);
            return new Keyframe.Channel(preValue, post != null ? vector(post) : preValue);
        }
        String[] v = vector(json);
        return new Keyframe.Channel(v, v);
    }

    private static String lerpMode(JsonElement json) {
        if (json.isJsonObject() && json.getAsJsonObject().has("lerp_mode")) {
            return json.getAsJsonObject().get("lerp_mode").getAsString();
        }
        return null;
    }

    /** [x, y, z] or one value for all three; each a number or a Molang string. */
    private static String[] vector(JsonElement json) {
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            // A one-element array counts as a uniform value: [5] becomes ["5","5","5"].
            if (array.size() == 1) {
                return vector(array.get(0));
            }
            if (array.size() != 3) {
                throw new IllegalArgumentException("a vector needs 3 values: " + json);
            }
            // Components stay as text, so numbers and Molang strings are stored alike; a number
            // 1.5 becomes "1.5".
            return new String[] {component(array.get(0)), component(array.get(1)), component(array.get(2))};
        }
        String uniform = component(json);
        return new String[] {uniform, uniform, uniform};
    }

    private static String component(JsonElement json) {
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        // Booleans would otherwise read as "true" or "false"; getAsJsonPrimitive already throws
        // for arrays, objects and JSON null.
        if (primitive.isBoolean()) {
            throw new IllegalArgumentException("not a number or expression: " + json);
        }
        return primitive.getAsString();
    }
}
