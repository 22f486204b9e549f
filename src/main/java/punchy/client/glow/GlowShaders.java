/*
 * Delegates to GlowIris.shaderPackInUse and caches nothing, so every call asks again.
 */
package punchy.client.glow;

/**
 * Whether a shader pack draws the glow. While one is in use its shaders stand in for the emissive part pipelines,
 * so parts glow through their light instead and their see-through faces are drawn apart from the opaque ones.
 */
public final class GlowShaders {

	private GlowShaders() {
	}

	/** Whether a shader pack is in use (Iris reports one). */
	public static boolean on() {
		return GlowIris.shaderPackInUse();
	}
}
