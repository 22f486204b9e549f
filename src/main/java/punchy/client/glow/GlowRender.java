package punchy.client.glow;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_7367;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.slf4j.Logger;

/** Decides how model parts and particles draw, following the shading rules. */
public final class GlowRender {

	private static final Logger LOGGER = LogUtils.getLogger();

	private GlowRender() {
	}

	/** How a particle draws, read from the same rule table that types a model part's shading. */
	public record ParticleStyle(class_2960 texture, boolean additive, boolean depthTest) {
		public class_1921 lit(class_1921 otherwise) {
			if (!this.additive || this.texture == null) return otherwise;
			class_1921 glowing = GlowTypes.additiveBase(this.texture, this.depthTest);
			return glowing != null ? glowing : otherwise;
		}

		public class_1921 emissive(class_1921 otherwise, boolean blur, boolean clamp) {
			if (!this.additive || this.texture == null) return otherwise;
			class_1921 glowing = GlowTypes.additiveOverlay(this.texture, blur, clamp, this.depthTest);
			return glowing != null ? glowing : otherwise;
		}
	}

	/**
	 * Reads the rules for a particle of {@code item} drawn with {@code baseTexture} and {@code texture}.
	 * {@code scriptAdditive} and {@code inModel} give the defaults when no rule says otherwise; {@code baseTexture}
	 * is what a rule's texture is matched against.
	 */
	public static ParticleStyle particleStyle(String item, class_2960 baseTexture, class_2960 texture, boolean scriptAdditive, boolean inModel) {
		GlowRules.Additive rule = GlowRules.additive(item, baseTexture == null ? null : baseTexture.toString());
		// A rule's value wins only where it is non-null. Otherwise particles inside a model skip
		// the depth test.
		boolean additive = rule != null && rule.additive() != null ? rule.additive() : scriptAdditive;
		boolean depthTest = rule != null && rule.depthTest() != null ? rule.depthTest() : !inModel;
		return new ParticleStyle(texture, additive, depthTest);
	}

	/** The id of the player's held item in one arm, or {@code null} when there is none. */
	public static String heldItem(class_1306 arm) {
		class_310 client = class_310.method_1551();
		class_746 player = client.field_1724;
		if (player == null || arm == null) return null;
		class_1799 stack = arm == player.method_6068() ? player.method_6047() : player.method_6079();
		return stack.method_7960() ? null : class_7923.field_41178.method_10221(stack.method_7909()).toString();
	}

	/**
	 * Submits one model part with its shading. When no face map is read for the texture, the part is submitted
	 * with the render type its shading rule picks ({@code normal} when the rule changes nothing).
	 */
	public static void submitPart(
			class_11659 queue, class_4587 matrix, class_1799 item, class_2960 texture, class_1921 normal, class_11659.class_11660 model
	) {
		String itemId = item != null && !item.method_7960() ? class_7923.field_41178.method_10221(item.method_7909()).toString() : null;
		GlowRules.Shading shading = GlowRules.shading(itemId, texture.toString());
		class_1921 part = normal;
		if (!shading.normal()) {
			// The fullbright part type is used only while GlowShaders is off. Otherwise the
			// shading or unshaded type is used.
			part = shading.fullbright() && !GlowShaders.on()
					? GlowTypes.fullbrightPart(texture, shading.shading())
					: null;
			if (part == null) {
				part = shading.shading()
						? class_12249.method_76002(texture)
						: GlowTypes.unshadedPart(texture, shading.fullbright());
			}
			if (part == null) part = normal; // fall back to the type the part was given
		}

		// Faces are only read while GlowShaders is on.
		GlowFaces faces = GlowShaders.on() ? GlowFaces.forTexture(texture.toString(), id -> readFaces(texture)) : null;
		if (faces == null) {
			queue.method_73529(0).method_73483(matrix, part, model);
			return;
		}

		// With no see-through pixels there are no quads to split, and without fullbright no light
		// to force.
		if (!faces.anySeeThrough() && !shading.fullbright()) {
			// Nothing see-through and nothing fullbright: the whole part goes out as one.
			queue.method_73529(0).method_73483(matrix, class_12249.method_75994(texture), model);
			return;
		}

		// Quads without see-through pixels first, then the see-through ones with the part's own type.
		queue.method_73529(-1).method_73483(matrix, class_12249.method_75994(texture), GlowFaceSplit.keeping(model, faces, true, shading.fullbright()));
		// Skipped when nothing is see-through, since that pass would keep no quad.
		if (faces.anySeeThrough()) {
			queue.method_73529(0).method_73483(matrix, part, GlowFaceSplit.keeping(model, faces, false, false));
		}
	}

	/** A part texture's faces, read through the resource manager — null when there are no pixels to read. */
	private static GlowFaces readFaces(class_2960 texture) {
		class_310 client = class_310.method_1551();
		Optional<class_3298> resource = client.method_1478().method_14486(texture);
		if (resource.isEmpty()) return null;
		// try-with-resources closes both the stream and the image, also on failure.
		try (InputStream in = resource.get().method_14482(); class_1011 image = class_1011.method_4309(in)) {
			// The top byte of each pixel is passed as its alpha.
			return GlowFaces.of(image.method_4307(), image.method_4323(), (x, y) -> image.method_61940(x, y) >>> 24);
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Punchy glow: the texture {} could not be read for its faces ({})", texture, e.toString());
			// A null here is cached, so the texture is not read again until the next reload.
			return null;
		}
	}

	/** Reads every shading rule from the resource packs and drops the cached face maps. */
	public static void reload(class_3300 manager) {
		GlowFaces.clear(); // a reload may replace the part textures
		List<GlowRules.Rule> rules = new ArrayList<>();
		// Without a manager the rule set becomes empty.
		if (manager == null) {
			GlowRules.set(rules);
			return;
		}
		try {
			manager.method_29213().forEach(pack -> read(pack, rules));
		} catch (RuntimeException broken) {
			LOGGER.warn("Punchy glow: the shading rules could not be read ({})", broken.toString());
		}
		GlowRules.set(rules);
	}

	private static void read(class_3262 pack, List<GlowRules.Rule> into) {
		for (String namespace : pack.method_14406(class_3264.field_14188)) {
			class_2960 file = class_2960.method_12829(namespace + ":punchy/model_parts_items/shading.json");
			class_7367<InputStream> source = file == null ? null : pack.method_14405(class_3264.field_14188, file);
			// A namespace that yields no id, or a pack without the file, is skipped.
			if (source == null) continue;
			try (InputStream in = source.get()) {
				// A broken file loses only its own rules. Rules are appended in pack order.
				into.addAll(GlowRules.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			} catch (IOException | RuntimeException broken) {
				LOGGER.warn("Punchy glow: {} in {} could not be read ({})", file, pack.method_14409(), broken.toString());
			}
		}
	}
}
