package punchy.client.glow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

/**
 * Where a part texture's pixels are partly transparent, kept as a summed-area table so the question "is anything
 * under this quad see-through?" is answered by one subtraction over the quad's UV footprint.
 *
 * <p>Only pixels with an alpha strictly between 0 and 255 count; fully clear and fully solid pixels do not.
 */
public final class GlowFaces {

	/** Inset, in texels, so a footprint touching a pixel only at its edge does not count that pixel. */
	private static final float EDGE = 1.0E-3F;

	/** Textures already read, by id. */
	private static final Map<String, GlowFaces> CACHE = new ConcurrentHashMap<>();
	/** Cached for a texture whose pixels could not be read, so it is not read again until the cache is cleared. */
	private static final GlowFaces UNREADABLE = new GlowFaces(0, 0, new int[1]);

	private final int width;
	private final int height;
	/** Summed-area table: {@code sums[(y + 1) * (width + 1) + (x + 1)]}, the count of translucent pixels above and left. */
	private final int[] sums;

	private GlowFaces(int width, int height, int[] sums) {
		this.width = width;
		this.height = height;
		this.sums = sums;
	}

	/** Builds a face map from the alpha at each pixel — 0xFF meaning solid. {@code null} for an empty image. */
	public static GlowFaces of(int width, int height, IntBinaryOperator alphaAt) {
		if (width <= 0 || height <= 0) return null;
		int row = width + 1;
		// One extra zero row and column, so the recurrence and the lookups need no bounds checks
		// at x or y equal to 0.
		int[] sums = new int[row * (height + 1)];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int alpha = alphaAt.applyAsInt(x, y) & 0xFF;
				boolean translucent = alpha > 0 && alpha < 0xFF;
				// Inclusion–exclusion: this pixel plus the sums above and to the left, minus their
				// overlap counted twice.
				sums[(y + 1) * row + x + 1] = (translucent ? 1 : 0)
						+ sums[y * row + x + 1] + sums[(y + 1) * row + x] - sums[y * row + x];
			}
		}
		return new GlowFaces(width, height, sums);
	}

	/**
	 * The face map for a texture, read by {@code read} the first time and then cached. A {@code null} from the
	 * reader is cached as well and comes back as {@code null}.
	 */
	public static GlowFaces forTexture(String id, Function<String, GlowFaces> read) {
		if (id == null) return null;
		// The reader runs at most once per id until clear(). If it throws, nothing is cached.
		GlowFaces faces = CACHE.computeIfAbsent(id, key -> {
			GlowFaces found = read.apply(key);
			return found != null ? found : UNREADABLE;
		});
		return faces == UNREADABLE ? null : faces;
	}

	/** Drops everything read. */
	public static void clear() {
		CACHE.clear();
	}

	/** Whether any pixel of the texture is see-through. */
	public boolean anySeeThrough() {
		// The last entry is the count over the whole texture.
		return this.sums[this.sums.length - 1] > 0;
	}

	/** Whether the UV footprint {@code [u0,u1] x [v0,v1]} contains a translucent pixel. */
	public boolean seeThrough(float u0, float v0, float u1, float v1) {
		// Example, width 16: u from 0.25 to 0.5 gives 4.004 → 4 and 7.996 → 8, so columns 4 to 7.
		int x0 = clamp((int) Math.floor(Math.min(u0, u1) * this.width + EDGE), 0, this.width - 1);
		// x1 is at least x0 + 1, so a footprint thinner than a texel still tests one column. UVs
		// outside [0,1] fall on the edge pixels.
		int x1 = clamp((int) Math.ceil(Math.max(u0, u1) * this.width - EDGE), x0 + 1, this.width);
		int y0 = clamp((int) Math.floor(Math.min(v0, v1) * this.height + EDGE), 0, this.height - 1);
		int y1 = clamp((int) Math.ceil(Math.max(v0, v1) * this.height - EDGE), y0 + 1, this.height);
		int row = this.width + 1;
		return this.sums[y1 * row + x1] - this.sums[y0 * row + x1] - this.sums[y1 * row + x0] + this.sums[y0 * row + x0] > 0;
	}

	/** The footprint of a quad whose vertices have the given UVs. */
	public boolean seeThrough(float[] u, float[] v, int count) {
		// Not reached from GlowFaceSplit, which returns early on an empty quad.
		if (count <= 0) return true; // no vertices: counted as see-through
		float minU = u[0], maxU = u[0], minV = v[0], maxV = v[0];
		for (int i = 1; i < count; i++) {
			minU = Math.min(minU, u[i]);
			maxU = Math.max(maxU, u[i]);
			minV = Math.min(minV, v[i]);
			maxV = Math.max(maxV, v[i]);
		}
		return seeThrough(minU, minV, maxU, maxV);
	}

	private static int clamp(int value, int low, int high) {
		return Math.max(low, Math.min(high, value));
	}
}
