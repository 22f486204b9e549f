package punchy.client.glow;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_12245;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;

import org.slf4j.Logger;

/**
 * Render types for glowing particles and model parts, built from entity-shader pipelines.
 * Each variant is made once and cached; if one cannot be made, a warning is logged once and
 * {@code null} is cached for it.
 */
final class GlowTypes {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Cache key. The kind string keeps variants apart when they share a texture and flags; flags a
	 * variant does not use are fixed to false or true so that equal requests share one entry.
	 */
	private record Key(String kind, class_2960 texture, boolean blur, boolean clamp, boolean depthTest) {
	}

	/**
	 * Additive overlay type for a particle texture; blurred textures use linear filtering and
	 * the additive blend, the others nearest filtering and the lightning blend.
	 */
	static class_1921 additiveOverlay(class_2960 texture, boolean blur, boolean clamp, boolean depthTest) {
		return cached(new Key("additive_overlay", texture, blur, clamp, depthTest), () -> {
			// Pipelines are cached by name alone, so the name must encode blur and depth test.
			// Clamp only changes the sampler, so clamped and unclamped overlays share a pipeline.
			String overlayName = (blur ? "punchy_glow_additive_blur" : "punchy_glow_additive_overlay") + (depthTest ? "" : "_no_depth");
			RenderPipeline pipeline = pipeline(overlayName,
					blur ? BlendFunction.ADDITIVE : BlendFunction.LIGHTNING,
					depthTest, false, false, false, class_10799.field_56907,
					"EMISSIVE", "NO_OVERLAY", "NO_CARDINAL_LIGHTING");
			FilterMode filter = blur ? FilterMode.LINEAR : FilterMode.NEAREST;
			class_12247.class_12248 setup = class_12247.method_75927(pipeline)
					.method_76560("Sampler0", texture, () -> clamp
							? RenderSystem.getSamplerCache().method_76520(filter, blur)
							: RenderSystem.getSamplerCache().method_76521(filter, blur))
					.method_75935()
					.method_75937();
			if (!blur) {
				setup = setup.method_75930(class_12245.field_63976);
			}
			// Every overlay variant gets the same render-type name; separate instances come from
			// the cache key, not from the name.
			return type("punchy_particle_additive_overlay", setup.method_75938());
		});
	}

	/**
	 * Lit, alpha-cutout base drawn under an additive overlay.
	 */
	static class_1921 additiveBase(class_2960 texture, boolean depthTest) {
		return cached(new Key("additive_base", texture, false, false, depthTest), () -> {
			RenderPipeline pipeline = pipeline(depthTest ? "punchy_glow_additive_base" : "punchy_glow_additive_base_no_depth", BlendFunction.LIGHTNING, depthTest, false, true, true, class_10799.field_56906,
					"ALPHA_CUTOUT", "PER_FACE_LIGHTING");
			return type("punchy_particle_additive_base",
					class_12247.method_75927(pipeline)
							.method_75934("Sampler0", texture)
							.method_75928()
							.method_75935()
							.method_75937()
							.method_75938());
		});
	}

	/**
	 * Translucent model part without cardinal lighting; the fullbright variant is emissive and
	 * writes no depth, the other uses the lightmap.
	 */
	static class_1921 unshadedPart(class_2960 texture, boolean fullbright) {
		return cached(new Key(fullbright ? "part_unshaded_fullbright" : "part_unshaded", texture, false, false, true), () -> {
			// The method_75928 step below is added exactly where the pipeline declares Sampler2.
			// Only the non-fullbright pipeline does, so the setup and pipeline samplers stay in
			// step.
			class_12247.class_12248 setup = class_12247.method_75927(fullbright
					? pipeline("punchy_glow_part_unshaded_fullbright", BlendFunction.TRANSLUCENT, true, false, false, true, class_10799.field_56907, "ALPHA_CUTOUT", "EMISSIVE", "NO_CARDINAL_LIGHTING")
					: pipeline("punchy_glow_part_unshaded", BlendFunction.TRANSLUCENT, true, true, true, true, class_10799.field_56906, "ALPHA_CUTOUT", "NO_CARDINAL_LIGHTING"))
					.method_75934("Sampler0", texture);
			if (!fullbright) {
				setup = setup.method_75928();
			}
			return type(fullbright ? "punchy_part_unshaded_fullbright" : "punchy_part_unshaded", setup.method_75935()
					.method_75936()
					.method_75937()
					.method_75932(class_12247.class_4750.field_21855)
					.method_75938());
		});
	}

	/**
	 * Emissive translucent model part that writes depth, with per-face lighting when shaded.
	 */
	static class_1921 fullbrightPart(class_2960 texture, boolean shaded) {
		// The unshaded kind differs from unshadedPart's "part_unshaded_fullbright", so this
		// depth-writing variant does not collide with it in the shared cache.
		return cached(new Key(shaded ? "part_fullbright" : "part_unshaded_fullbright_depth", texture, false, false, true), () -> type(shaded
						? "punchy_part_fullbright"
						: "punchy_part_unshaded_fullbright_depth", class_12247.method_75927(shaded
						? pipeline("punchy_glow_part_fullbright", BlendFunction.TRANSLUCENT, true, true, false, true, class_10799.field_56907, "ALPHA_CUTOUT", "EMISSIVE", "PER_FACE_LIGHTING")
						: pipeline("punchy_glow_part_unshaded_fullbright_depth", BlendFunction.TRANSLUCENT, true, true, false, true, class_10799.field_56907, "ALPHA_CUTOUT", "EMISSIVE", "NO_CARDINAL_LIGHTING"))
						.method_75934("Sampler0", texture)
						.method_75935()
						.method_75936()
						.method_75937()
						.method_75932(class_12247.class_4750.field_21855)
						.method_75938()));
	}

	/** Whether the render type was made by this class. */
	static boolean ours(class_1921 type) {
		// Identity set: only the exact instances returned by cached are recognised, whatever
		// render-type equality says.
		return OURS.contains(type);
	}

	private interface Maker {
		class_1921 make() throws ReflectiveOperationException;
	}

	/**
	 * Synchronized because this is the only way into the makers, so it guards CACHE, OURS, warned,
	 * PIPELINES and create together.
	 */
	private static synchronized class_1921 cached(Key key, Maker maker) {
		class_1921 type = CACHE.get(key);
		// A cached null means an earlier attempt failed. containsKey tells that apart from "never
		// tried", so a failing variant is not rebuilt on every call.
		if (type == null && !CACHE.containsKey(key)) {
			try {
				type = maker.make();
				OURS.add(type);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
				// Only the first failure across all variants is logged.
				if (!warned) {
					warned = true;
					LOGGER.warn("Punchy glow: the render type {} could not be made ({}); Punchy's own is used", key.kind(), exception.toString());
				}
			}
			// Stored even after a failure, so the null is remembered for this key.
			CACHE.put(key, type);
		}
		return type;
	}

	private static final Map<Key, class_1921> CACHE = new HashMap<>();
	private static final Set<class_1921> OURS = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Keyed by name only: a second request with the same name returns the first pipeline whatever
	 * its other arguments.
	 */
	private static final Map<String, RenderPipeline> PIPELINES = new HashMap<>();
	private static Method create;
	private static boolean warned;

	private GlowTypes() {
	}

	/**
	 * Builds (once per name) an entity-shader pipeline with the given blend, depth and samplers,
	 * registers it and copies the Iris settings of {@code irisLike} onto it.
	 */
	private static RenderPipeline pipeline(String name, BlendFunction blend, boolean depthTest,
			boolean depthWrite, boolean lightmap, boolean overlay, RenderPipeline irisLike,
			String... defines) {
		// A pipeline is built, registered and given Iris settings at most once per name.
		return PIPELINES.computeIfAbsent(name, key -> {
			RenderPipeline.Builder builder = RenderPipeline.builder()
					.withLocation("pipeline/" + name)
					.withUniform("DynamicTransforms", class_10789.field_60031)
					.withUniform("Projection", class_10789.field_60031)
					.withUniform("Fog", class_10789.field_60031)
					.withUniform("Lighting", class_10789.field_60031)
					.withVertexShader("core/entity")
					.withFragmentShader("core/entity")
					.withSampler("Sampler0")
					.withBlend(blend)
					.withDepthWrite(depthWrite)
					.withDepthTestFunction(depthTest ? DepthTestFunction.LEQUAL_DEPTH_TEST : DepthTestFunction.NO_DEPTH_TEST)
					.withCull(false)
					.withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382);
			if (lightmap) {
				builder = builder.withSampler("Sampler2");
			}
			if (overlay) {
				builder = builder.withSampler("Sampler1");
			}
			for (String define : defines) {
				// ALPHA_CUTOUT carries the 0.1 threshold as its value; every other define is a
				// plain flag.
				builder = "ALPHA_CUTOUT".equals(define)
						? builder.withShaderDefine(define, 0.1F)
						: builder.withShaderDefine(define);
			}
			// The registered result is kept, because registration returns the pipeline to use.
			RenderPipeline built = register(builder.build());
			GlowIris.copy(irisLike, built);
			return built;
		});
	}

	/**
	 * Registers the pipeline through the first static {@code RenderPipeline -> RenderPipeline}
	 * method of the pipelines class; the pipeline is returned unregistered if that fails.
	 */
	private static RenderPipeline register(RenderPipeline built) {
		// getDeclaredMethods has no defined order, so this relies on the pipelines class declaring
		// only one static method of this shape.
		for (Method method : class_10799.class.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers())
					&& method.getReturnType() == RenderPipeline.class
					&& Arrays.equals(method.getParameterTypes(), new Class[] {RenderPipeline.class})) {
				try {
					method.setAccessible(true);
					return (RenderPipeline) method.invoke(null, built);
				} catch (ReflectiveOperationException | RuntimeException ignored) {
					return built;
				}
			}
		}
		return built;
	}

	/**
	 * Creates a render type through its static factory taking a name and a render setup,
	 * found by reflection and kept.
	 */
	private static class_1921 type(String name, class_12247 setup) throws ReflectiveOperationException {
		// The factory is looked up once and kept. While no factory is found, create stays null and
		// the lookup repeats on the next uncached key.
		if (create == null) {
			for (Method method : class_1921.class.getDeclaredMethods()) {
				if (Modifier.isStatic(method.getModifiers())
						&& method.getReturnType() == class_1921.class
						&& Arrays.equals(method.getParameterTypes(), new Class[] {String.class, class_12247.class})) {
					method.setAccessible(true);
					create = method;
				}
			}
			if (create == null) {
				// Thrown as a ReflectiveOperationException so that cached logs it and stores null
				// for the key.
				throw new NoSuchMethodException("RenderType has no factory for a name and a render setup");
			}
		}
		return (class_1921) create.invoke(null, name, setup);
	}
}
