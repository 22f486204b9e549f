/*
 * Builds, each frame, a queue of projected textured faces for the first-person arms and held
 * models, then paints them back to front. view sets the projection and camera sets the eye from a
 * bone sample. Each arm call then transforms box and quad corners into eye space, culls them and
 * queues faces. draw sorts by depth, blits each face through Gfx.blitAffine and clears the queue.
 * The camera matrix and the face list are shared across these calls, so camera must come before
 * arm.
 */
package punchy.client.menu.core.showcase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.menu.core.Affine2;
import punchy.client.menu.core.Gfx;
import punchy.client.menu.core.HeldModel;
import punchy.client.menu.core.TexKey;
import punchy.client.menu.core.Theme;

/**
 * The showcase's reprojected preview: poses the skinned first-person arms (and what they hold)
 * in a view of their own and draws their faces, farthest first, as warped texture blits. The view
 * matches the live hand's crop: from 10 degrees above its centre down to its bottom edge, at a
 * 70 degree field of view.
 */
public final class ArmRig {

    /**
     * One bone's pose sampled from a clip, in pixels and degrees: a legacy pose carries a full
     * matrix (column-major, as JOML stores it), a v2 pose its Euler angles.
     */
    public static final class Sample {
        /**
         * The buffer the legacy matrix is copied into; it is only read while legacy is set.
         */
        private final float[] matrix = new float[16];
        private boolean legacy;
        private float px;
        private float py;
        private float pz;
        private float rx;
        private float ry;
        private float rz;
        /**
         * Scale defaults to 1, so a sample never set still transforms as an unscaled identity.
         */
        private float sx = 1f;
        private float sy = 1f;
        private float sz = 1f;

        /** A legacy pose; the matrix is copied, so the caller may reuse its buffer. */
        public void setLegacy(float px, float py, float pz, float sx, float sy, float sz, float[] matrix16) {
            set(px, py, pz, 0f, 0f, 0f, sx, sy, sz);
            legacy = true;
            System.arraycopy(matrix16, 0, matrix, 0, 16);
        }

        /**
         * Clearing legacy makes transform build from these components instead of the stored
         * matrix.
         */
        public void setV2(float px, float py, float pz, float rxDeg, float ryDeg, float rzDeg, float sx, float sy,
                float sz) {
            set(px, py, pz, rxDeg, ryDeg, rzDeg, sx, sy, sz);
            legacy = false;
        }

        private void set(float px, float py, float pz, float rx, float ry, float rz, float sx, float sy, float sz) {
            this.px = px;
            this.py = py;
            this.pz = pz;
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
        }

        /** The bone's transform: the legacy matrix, else translate, rotate X Y Z, scale. */
        public Matrix4f transform(Matrix4f out) {
            if (legacy) {
                return out.set(matrix);
            }
            // Degrees are converted to radians here; the translation stays in pixels, since the
            // arm's 1/16 scale is applied before this transform.
            return out.translation(px, py, pz).rotateXYZ(rad(rx), rad(ry), rad(rz)).scale(sx, sy, sz);
        }
    }

    /** One face to draw. */
    private record Face(TexKey tex, float u0, float v0, float u1, float v1, int texW, int texH, Affine2 map,
            float depth, float shade, int argb) {
    }

    /**
     * The skin texture's side in pixels; box texture regions are given in this space.
     */
    static final int SKIN_SIZE = 64;
    /** The field of view's tangents above and below the view's centre. */
    private static final float TOP = (float) Math.tan(Math.toRadians(10));
    /**
     * 35 degrees is half of a 70 degree field of view, so the view's bottom edge matches
     * LiveHand's crop at that FOV.
     */
    private static final float BOTTOM = (float) Math.tan(Math.toRadians(35));
    /** Faces nearer than this to the eye are not drawn. */
    private static final float NEAR = 0.05f;
    /**
     * A fixed eye-space light: up, slightly left, and toward the viewer (the eye looks down -z).
     * It is normalized once, so the dot product in add is a cosine.
     */
    private static final Vector3f LIGHT = new Vector3f(-0.3f, 0.8f, 0.5f).normalize();

    private final TexKey skin;
    private final boolean slim;
    /**
     * The view transform that camera sets; every arm matrix starts from it.
     */
    private final Matrix4f camera = new Matrix4f();
    /**
     * Faces queued by arm calls and consumed, then cleared, by draw.
     */
    private final List<Face> faces = new ArrayList<>();
    /**
     * The projection set by view: the screen point of the eye's axis and the pixels per unit
     * tangent.
     */
    private float centerX;
    private float centerY;
    private float focal;

    public ArmRig(TexKey skin, boolean slim) {
        this.skin = skin;
        this.slim = slim;
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /** The rectangle the view is drawn into, in menu pixels. */
    public void view(int x0, int y0, int x1, int y1) {
        // The rectangle's height spans TOP + BOTTOM tangents. Example: height 180 gives focal ≈
        // 180 / 0.876 ≈ 205.4, and the axis sits TOP × focal ≈ 36 pixels below the top.
        focal = (y1 - y0) / (TOP + BOTTOM);
        centerX = (x0 + x1) / 2f;
        centerY = y0 + TOP * focal;
    }

    /** Moves the eye by a camera bone's pose (null: no move). */
    public void camera(Sample sample) {
        // Reset first, so a null sample leaves the eye at the origin looking down -z.
        camera.identity();
        if (sample != null) {
            sample.transform(camera);
            // The bone's translation (m30..m32) is in pixels; dividing it by 16 turns it into the
            // block units the arm's 1/16 scale works in, while rotation is left as is. Inverting
            // turns the eye's pose into the view transform applied to everything placed after it.
            camera.m30(camera.m30() / 16f).m31(camera.m31() / 16f).m32(camera.m32() / 16f).invert();
        }
    }

    /**
     * Adds an arm at rest beside the eye, turned by {@code sample} (null: at rest), with the held
     * model (null: none) in its hand.
     */
    public void arm(boolean left, Sample sample, HeldModel held, float alpha) {
        // side mirrors the x offset and the yaw for the left arm.
        float side = left ? -1f : 1f;
        // At rest the arm reaches from below and beside the eye in to the middle of the view.
        Matrix4f m = new Matrix4f(camera).translate(side * 0.3f, -0.5f, -0.95f)
                .rotateY(rad(side * 20f)).rotateX(rad(100f)).scale(1f / 16f);
        // The sample is applied after the 1/16 scale, so its translation is in skin pixels about
        // the shoulder pivot.
        if (sample != null) {
            m.mul(sample.transform(new Matrix4f()));
        }
        // Slim skins have 3-pixel-wide arms instead of 4.
        int w = slim ? 3 : 4;
        // Where each arm's region starts in the 64x64 skin: left arm at (32, 48), right at (40,
        // 16).
        int u = left ? 32 : 40;
        int v = left ? 48 : 16;
        // The box is centred across x on the pivot.
        float xa = -w / 2f;
        float xb = w / 2f;
        // The box in pixels: 12 long from 2 above the shoulder's pivot, 4 deep.
        box(m, alpha, xa, xb, -10f, 2f, -2f, 2f, w, u, v);
        // The held model hangs at the hand end, 10 pixels below the pivot, where the box ends.
        // Scaling by 16 undoes the 1/16 so the model's units are blocks again, and the model's own
        // pivot is moved to the origin.
        if (held != null) {
            float[] pivot = held.pivot3();
            Matrix4f hand = new Matrix4f(m).translate(0f, -10f, 0f).scale(16f).translate(-pivot[0], -pivot[1], -pivot[2]);
            for (HeldModel.Quad quad : held.quads()) {
                quad(hand, quad, alpha);
            }
        }
    }

    private void box(Matrix4f m, float alpha, float xa, float xb, float ya, float yb, float za, float zb, int w,
            int u, int v) {
        // h and d are the texture region sizes; the -10..2 span passed in gives a length of 12,
        // matching h.
        int h = 12;
        int d = 4;
        float length = yb - ya;
        float depth = zb - za;
        // Each face's corner, edges along the texture's u and v, and texture region.
        face(m, alpha, xa, yb, zb, w, 0, 0, 0, -length, 0, u + d, v + d, w, h);
        face(m, alpha, xb, yb, za, -w, 0, 0, 0, -length, 0, u + d + w + d, v + d, w, h);
        face(m, alpha, xb, yb, zb, 0, 0, -depth, 0, -length, 0, u + d + w, v + d, d, h);
        face(m, alpha, xa, yb, za, 0, 0, depth, 0, -length, 0, u, v + d, d, h);
        face(m, alpha, xa, yb, za, w, 0, 0, 0, 0, depth, u + d, v, w, d);
        face(m, alpha, xa, ya, zb, w, 0, 0, 0, 0, -depth, u + d + w, v, w, d);
    }

    /** One box face from its corner and edges (pixels), with the skin region it shows. */
    private void face(Matrix4f m, float alpha, float ox, float oy, float oz, float ux, float uy, float uz, float vx,
            float vy, float vz, int tu, int tv, int tw, int th) {
        // All four corners go to eye space. far is the corner opposite o; it feeds only the near
        // test, the normal cull and the depth, because o, pu and pv alone fix the affine map.
        Vector3f o = m.transformPosition(new Vector3f(ox, oy, oz));
        Vector3f pu = m.transformPosition(new Vector3f(ox + ux, oy + uy, oz + uz));
        Vector3f pv = m.transformPosition(new Vector3f(ox + vx, oy + vy, oz + vz));
        Vector3f far = m.transformPosition(new Vector3f(ox + ux + vx, oy + uy + vy, oz + uz + vz));
        // Skin faces pass no normal, so add culls them by screen winding. The tint is opaque
        // white, so only shade and alpha change their colour.
        add(skin, tu, tv, tu + tw, tv + th, SKIN_SIZE, SKIN_SIZE, o, pu, pv, far, null, alpha, 0xFFFFFFFF);
    }

    private void quad(Matrix4f m, HeldModel.Quad quad, float alpha) {
        float[] c = quad.corners12();
        float[] uv = quad.uv8();
        // The blit maps an axis-aligned texture rectangle, so the quad's UVs are reduced to their
        // bounding box. The corner nearest each box corner anchors it, which keeps a rotated or
        // flipped UV layout oriented as the quad maps it.
        float u0 = Math.min(Math.min(uv[0], uv[2]), Math.min(uv[4], uv[6]));
        float u1 = Math.max(Math.max(uv[0], uv[2]), Math.max(uv[4], uv[6]));
        float v0 = Math.min(Math.min(uv[1], uv[3]), Math.min(uv[5], uv[7]));
        float v1 = Math.max(Math.max(uv[1], uv[3]), Math.max(uv[5], uv[7]));
        // The corners at the texture region's top-left, top-right and bottom-left.
        int o = nearest(uv, u0, v0);
        int pu = nearest(uv, u1, v0);
        int pv = nearest(uv, u0, v1);
        int far = nearest(uv, u1, v1);
        // The normal is carried into eye space by m so add can cull and shade the quad with it.
        Vector3f normal = m.transformDirection(new Vector3f(quad.normal3()[0], quad.normal3()[1], quad.normal3()[2]));
        // UV fractions become texture pixels; for example, u 0.25 on a 16-wide texture is 4.
        add(quad.tex(), u0 * quad.texW(), v0 * quad.texH(), u1 * quad.texW(), v1 * quad.texH(), quad.texW(),
                quad.texH(), corner(m, c, o), corner(m, c, pu), corner(m, c, pv), corner(m, c, far), normal, alpha,
                quad.argb());
    }

    /**
     * Manhattan distance in UV. Only a strictly smaller distance wins, so ties keep the lower
     * index.
     */
    private static int nearest(float[] uv, float u, float v) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float distance = Math.abs(uv[i * 2] - u) + Math.abs(uv[i * 2 + 1] - v);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * corners12 holds four xyz triples; i picks one.
     */
    private static Vector3f corner(Matrix4f m, float[] corners, int i) {
        return m.transformPosition(new Vector3f(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2]));
    }

    /**
     * Projects a face and keeps it when it faces the eye: by its {@code normal} when given, else by
     * the winding of its texture's corners on screen.
     */
    private void add(TexKey tex, float u0, float v0, float u1, float v1, int texW, int texH, Vector3f o, Vector3f pu,
            Vector3f pv, Vector3f far, Vector3f normal, float alpha, int argb) {
        // Distance from the eye is -z. A face with any corner within NEAR of the eye, or behind
        // it, is dropped whole rather than clipped, as is an empty or inverted texture region.
        if (-o.z < NEAR || -pu.z < NEAR || -pv.z < NEAR || -far.z < NEAR || u1 <= u0 || v1 <= v0) {
            return;
        }
        // o's screen point is where the texture region's top-left lands; (ax, ay) and (bx, by) are
        // the screen edges toward pu and pv. Together they build the face's Affine2.
        float ox = screenX(o);
        float oy = screenY(o);
        float ax = screenX(pu) - ox;
        float ay = screenY(pu) - oy;
        float bx = screenX(pv) - ox;
        float by = screenY(pv) - oy;
        // (pv - o) × (pu - o) points outward for skin faces, given the corner order box passes. It
        // is zero when corners coincide, which discards degenerate faces below.
        Vector3f outward = new Vector3f(pv).sub(o).cross(new Vector3f(pu).sub(o));
        // With a normal, the face must point toward the eye: -(o + far) / 2 runs from the face's
        // centre to the eye at the origin. Without one, the sign of the screen-space cross of the
        // u and v edges decides, and it flips for faces seen from behind.
        boolean facing = normal != null
                ? normal.dot(new Vector3f(o).add(far).mul(-0.5f)) > 0
                : ax * by - ay * bx > 0;
        if (!facing || outward.lengthSquared() == 0f) {
            return;
        }
        Vector3f lit = normal != null ? new Vector3f(normal) : outward;
        // Shade runs from 0.55, facing away from the light or edge-on, to 1.0, facing it; a cosine
        // of 0.5 gives 0.775.
        float shade = 0.55f + 0.45f * Math.max(0f, lit.normalize().dot(LIGHT));
        // Depth is the mean eye z, more negative when farther, so draw's ascending sort paints the
        // farthest faces first.
        float depth = (o.z + pu.z + pv.z + far.z) / 4f;
        faces.add(new Face(tex, u0, v0, u1, v1, texW, texH, new Affine2(ax, bx, ox, ay, by, oy), depth, shade,
                Theme.mulAlpha(argb, alpha)));
    }

    private float screenX(Vector3f p) {
        // Perspective divide by the distance -z. Example: (0.2, 0, -1) with focal 205 lands 41
        // pixels right of centre. screenY subtracts because eye y points up and menu y points
        // down.
        return centerX + p.x / -p.z * focal;
    }

    private float screenY(Vector3f p) {
        return centerY - p.y / -p.z * focal;
    }

    /** Draws the faces added since the last draw, farthest first, and forgets them. */
    public void draw(Gfx gfx) {
        // List.sort is stable, so faces at equal depth keep the order they were added in.
        faces.sort(Comparator.comparingDouble(Face::depth));
        for (Face face : faces) {
            int c = face.argb();
            // Shade scales each RGB channel; the alpha byte is kept from the tinted colour.
            int r = Math.round((c >> 16 & 0xFF) * face.shade());
            int g = Math.round((c >> 8 & 0xFF) * face.shade());
            int b = Math.round((c & 0xFF) * face.shade());
            gfx.blitAffine(face.tex(), face.u0(), face.v0(), face.u1(), face.v1(), face.texW(), face.texH(),
                    face.map(), c & 0xFF000000 | r << 16 | g << 8 | b);
        }
        // Clearing means arms must be added again before every draw.
        faces.clear();
    }
}
