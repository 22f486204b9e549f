package punchy.client.glow;

import net.minecraft.class_11659;
import net.minecraft.class_4588;

/**
 * A vertex consumer that gathers vertices a quad at a time and passes on only the quads on one side of a
 * {@link GlowFaces} test: those without see-through pixels under them when {@code opaque}, those with them
 * otherwise.
 *
 * <p>A quad is held back until it has all four vertices, since its UV footprint is only known then.
 */
final class GlowFaceSplit implements class_4588 {

	/**
	 * Sent as both lightmap coordinates when fullLight is set.
	 */
	private static final int FULL_LIGHT = 240;

	/** Bits recording which attributes a held vertex has been given. */
	private static final int COLOR = 1, UV = 2, OVERLAY = 4, LIGHT = 8, NORMAL = 16, LINE = 32;

	/** The consumer the kept quads are passed on to. */
	private final class_4588 delegate;
	private final GlowFaces faces;
	private final boolean opaque;
	private final boolean fullLight;

	private int count;
	private final int[] set = new int[4];
	private final float[] x = new float[4];
	private final float[] y = new float[4];
	private final float[] z = new float[4];
	private final int[] argb = new int[4];
	private final float[] u = new float[4];
	private final float[] v = new float[4];
	private final int[] overlayU = new int[4];
	private final int[] overlayV = new int[4];
	private final int[] lightU = new int[4];
	private final int[] lightV = new int[4];
	private final float[] nx = new float[4];
	private final float[] ny = new float[4];
	private final float[] nz = new float[4];
	private final float[] line = new float[4];

	private GlowFaceSplit(class_4588 delegate, GlowFaces faces, boolean opaque, boolean fullLight) {
		this.delegate = delegate;
		this.faces = faces;
		this.opaque = opaque;
		this.fullLight = fullLight;
	}

	/**
	 * Wraps a part render so only the quads chosen by {@code faces} and {@code opaque} reach the consumer; with
	 * {@code fullLight} their lightmap is forced to full brightness.
	 */
	static class_11659.class_11660 keeping(class_11659.class_11660 renderer, GlowFaces faces, boolean opaque, boolean fullLight) {
		return (pose, into) -> {
			// A fresh split per render call, so held vertices never leak between renders.
			GlowFaceSplit split = new GlowFaceSplit(into, faces, opaque, fullLight);
			renderer.render(pose, split);
			// A trailing quad with fewer than four vertices is still tested and, if kept,
			// forwarded.
			split.face(); // flush whatever is still held
		};
	}

	@Override
	public class_4588 method_22912(float x, float y, float z) {
		// A fifth vertex with no normal on the fourth still flushes the held quad first.
		if (this.count == 4) {
			face();
		}
		int i = this.count++;
		// Clears the bits left by the previous quad's vertex in this slot.
		this.set[i] = 0;
		this.x[i] = x;
		this.y[i] = y;
		this.z[i] = z;
		return this;
	}

	@Override
	public class_4588 method_1336(int r, int g, int b, int a) {
		// Each channel is masked to 8 bits. For example, r=255, g=128, b=0, a=255 packs to
		// 0xFFFF8000.
		return method_39415(((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
	}

	@Override
	public class_4588 method_39415(int argb) {
		int i = last();
		this.argb[i] = argb;
		this.set[i] |= COLOR;
		return this;
	}

	@Override
	public class_4588 method_22913(float u, float v) {
		int i = last();
		this.u[i] = u;
		this.v[i] = v;
		this.set[i] |= UV;
		return this;
	}

	@Override
	public class_4588 method_60796(int u, int v) {
		int i = last();
		this.overlayU[i] = u;
		this.overlayV[i] = v;
		this.set[i] |= OVERLAY;
		return this;
	}

	@Override
	public class_4588 method_22921(int u, int v) {
		int i = last();
		this.lightU[i] = u;
		this.lightV[i] = v;
		this.set[i] |= LIGHT;
		return this;
	}

	@Override
	public class_4588 method_22914(float x, float y, float z) {
		int i = last();
		this.nx[i] = x;
		this.ny[i] = y;
		this.nz[i] = z;
		this.set[i] |= NORMAL;
		// The normal closes a vertex. On the fourth it flushes the quad, so anything set after
		// that normal is overwritten by the next vertex and never forwarded.
		if (this.count == 4) face();
		return this;
	}

	@Override
	public class_4588 method_75298(float width) {
		int i = last();
		this.line[i] = width;
		this.set[i] |= LINE;
		return this;
	}

	/** The vertex an attribute setter belongs to: the most recent one. */
	private int last() {
		// With no vertex held, a setter writes slot 0, which the next vertex resets.
		return Math.max(0, this.count - 1);
	}

	private void face() {
		if (this.count == 0) return;
		// opaque=true keeps quads with no see-through pixels; opaque=false keeps the rest. Dropped
		// quads are discarded.
		if (faces.seeThrough(u, v, count) != opaque) {
			for (int i = 0; i < this.count; i++) {
				vertex(i);
			}
		}
		this.count = 0;
	}

	private void vertex(int i) {
		this.delegate.method_22912(this.x[i], this.y[i], this.z[i]);
		if ((this.set[i] & COLOR) != 0) this.delegate.method_39415(this.argb[i]);
		if ((this.set[i] & UV) != 0) this.delegate.method_22913(this.u[i], this.v[i]);
		if ((this.set[i] & OVERLAY) != 0) this.delegate.method_60796(this.overlayU[i], this.overlayV[i]);
		if ((this.set[i] & LIGHT) != 0) {
			this.delegate.method_22921(this.fullLight ? FULL_LIGHT : this.lightU[i], this.fullLight ? FULL_LIGHT : this.lightV[i]);
		}
		if ((this.set[i] & LINE) != 0) this.delegate.method_75298(this.line[i]);
		// The normal goes last, matching the order in which this class treats it as a vertex's
		// final attribute.
		if ((this.set[i] & NORMAL) != 0) this.delegate.method_22914(this.nx[i], this.ny[i], this.nz[i]);
	}
}
