package punchy.client.glow;

import java.lang.reflect.Method;

/**
 * Optional, reflective access to Iris: copying a render pipeline from one render type to another, and asking
 * whether a shader pack is in use. With Iris absent nothing resolves and every call is a no-op.
 */
public final class GlowIris {

	private static Method copy;
	private static Method inUse;
	private static Object api;
	/** Whether Iris's API has been looked up yet. */
	private static boolean looked;

	private GlowIris() {
	}

	/**
	 * Calls Iris's {@code IrisPipelines.copyPipeline(from, to)} when such a method exists for these arguments.
	 * Does nothing when either argument is {@code null} or Iris is absent.
	 */
	public static synchronized void copy(Object from, Object to) {
		if (from == null || to == null || !find()) return;
		try {
			if (copy == null) {
				// The last matching overload wins. A cached method that later rejects its
				// arguments throws, is cleared below, and is searched for again.
				for (Method method : Class.forName("net.irisshaders.iris.pipeline.IrisPipelines",
						true, loader()).getMethods()) {
					if (!method.getName().equals("copyPipeline") || method.getParameterCount() != 2) continue;
					if (!method.getParameterTypes()[0].isInstance(from) || !method.getParameterTypes()[1].isInstance(to)) continue;
					copy = method;
				}
			}
			if (copy != null) copy.invoke(null, from, to);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
			copy = null; // looked up again on the next call
		}
	}

	/** Whether Iris reports a shader pack in use; {@code false} without Iris. */
	public static synchronized boolean shaderPackInUse() {
		// All static state is read and written under the class lock.
		if (!find() || api == null || inUse == null) return false;
		try {
			return Boolean.TRUE.equals(inUse.invoke(api));
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	private static boolean find() {
		if (!looked) {
			// Set before the lookup, so an absent Iris is searched for only once.
			looked = true;
			try {
				Class<?> raw = Class.forName("net.irisshaders.iris.api.v0.IrisApi", true, loader());
				api = raw.getMethod("getInstance").invoke(null);
				inUse = raw.getMethod("isShaderPackInUse");
			} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
				api = null;
				inUse = null;
			}
		}
		return api != null;
	}

	/** The thread's context class loader, or this class's loader when there is none. */
	private static ClassLoader loader() {
		ClassLoader thread = Thread.currentThread().getContextClassLoader();
		return thread != null ? thread : GlowIris.class.getClassLoader();
	}
}
