/*
 * Turns pack files into rules and answers per-item, per-texture lookups for particles and model
 * parts. parse reads one file, and the caller passes the rules of all files in pack order to set,
 * which swaps in an immutable copy through a volatile field. Lookups scan that list from front to
 * back, so a later matching rule overwrites earlier values. Readers take no lock and see either
 * the old list or the new one whole.
 */
package punchy.client.glow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The shading rules of the packs' {@code punchy/model_parts_items/shading.json}: per item and texture, whether a
 * particle glows additively and keeps the depth test, and whether a model part is drawn fullbright and with the
 * game's shading.
 *
 * <p>A file holds {@code {"rules": [...]}}. A rule may list {@code items} and {@code textures} (ids such as
 * {@code minecraft:stick} and {@code ns:textures/item/gem.png}; a rule without the list matches any) and sets any of
 * {@code additive}, {@code depth_test}, {@code fullbright} and {@code shading}. Where several rules match, the last
 * one that sets a value wins, so packs later in the order override earlier ones.
 */
public final class GlowRules {

	/** A part no rule changes: the game's shading, its own light. */
	private static final Shading NORMAL = new Shading(true, false, true);

	/** The rules in force, in pack order. */
	private static volatile List<Rule> rules = List.of();

	private GlowRules() {
	}

	/** What the rules say of an additive particle; {@code null} for a value no rule sets. */
	public record Additive(Boolean additive, Boolean depthTest) {
	}

	/** How a model part is shaded: {@code normal} when no rule changes it, else fullbright and with or without shading. */
	public record Shading(boolean normal, boolean fullbright, boolean shading) {
	}

	/** One rule: a {@code null} list matches anything, a {@code null} value has no opinion. */
	public record Rule(Set<String> items, Set<String> textures, Boolean additive, Boolean depthTest, Boolean fullbright,
			Boolean shading) {
		boolean matches(String item, String texture) {
			// Both lists must admit the pair, and a null id never passes a non-null list:
			// items={minecraft:stick} with item=null fails, while items=null accepts it.
			return (this.items == null || item != null && this.items.contains(item))
					&& (this.textures == null || texture != null && this.textures.contains(texture));
		}
	}

	/** The additive and depth-test values the rules give a particle of {@code itemId} drawn with {@code baseTextureId}, or {@code null} when they give none. */
	public static Additive additive(String itemId, String baseTextureId) {
		Boolean additive = null;
		Boolean depthTest = null;
		for (Rule rule : rules) {
			if (!rule.matches(itemId, baseTextureId)) continue;
			if (rule.additive() != null) additive = rule.additive();
			if (rule.depthTest() != null) depthTest = rule.depthTest();
		}
		// When both values are unset the result is null rather than an Additive holding two nulls.
		return additive == null && depthTest == null ? null : new Additive(additive, depthTest);
	}

	/** How a part of {@code itemId} drawn with {@code textureId} is shaded. */
	public static Shading shading(String itemId, String textureId) {
		boolean fullbright = false;
		boolean shading = true;
		for (Rule rule : rules) {
			if (!rule.matches(itemId, textureId)) continue;
			if (rule.fullbright() != null) fullbright = rule.fullbright();
			if (rule.shading() != null) shading = rule.shading();
		}
		// A new record is built only when the result departs from the defaults. One matching rule
		// with fullbright=true gives Shading(false, true, true), while rules that only restate
		// fullbright=false and shading=true return the shared NORMAL.
		return fullbright || !shading ? new Shading(false, fullbright, shading) : NORMAL;
	}

	/** Puts {@code rules} in force, replacing the last set. */
	public static void set(List<Rule> rules) {
		// The immutable copy detaches the caller's list, so a later change to it does not reach
		// readers.
		GlowRules.rules = List.copyOf(rules);
	}

	/** Reads the rules of one file; throws when the file or one of its rules is malformed. */
	public static Collection<? extends Rule> parse(String json) {
		// Throws when the root is not an object; a missing "rules" key yields null, which the next
		// line reports.
		JsonArray list = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("rules");
		if (list == null) throw new JsonParseException("no \"rules\" list");
		List<Rule> parsed = new ArrayList<>();
		for (JsonElement element : list) {
			// A non-object entry throws and fails the whole file instead of skipping that rule.
			JsonObject rule = element.getAsJsonObject();
			parsed.add(new Rule(ids(rule, "items"), ids(rule, "textures"), flag(rule, "additive"), flag(rule, "depth_test"),
					flag(rule, "fullbright"), flag(rule, "shading")));
		}
		return parsed;
	}

	/** The ids listed under {@code key}, a bare path being in {@code minecraft}; {@code null} when there is no list. */
	private static Set<String> ids(JsonObject rule, String key) {
		// An absent key means match-any, but a present empty array gives an empty set, which
		// matches nothing.
		if (!rule.has(key)) return null;
		Set<String> ids = new LinkedHashSet<>();
		for (JsonElement id : rule.getAsJsonArray(key)) {
			String text = id.getAsJsonPrimitive().getAsString();
			// "stick" becomes "minecraft:stick", while "ns:textures/item/gem.png" is kept as it
			// is.
			ids.add(text.indexOf(':') < 0 ? "minecraft:" + text : text);
		}
		return Set.copyOf(ids);
	}

	private static Boolean flag(JsonObject rule, String key) {
		JsonElement value = rule.get(key);
		// An explicit JSON null counts as unset, the same as a missing key.
		if (value == null || value.isJsonNull()) return null;
		if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
			throw new JsonParseException("\"" + key + "\" must be true or false");
		}
		return value.getAsBoolean();
	}
}
