/*
 * A single static helper that builds a part's local matrix from its fields.
 */
package punchy.client.modelparts.util;

import net.minecraft.class_630;

import org.joml.Matrix4f;

/** Matrix maths on model parts. */
public final class ModelPartMath {

    private ModelPartMath() {
    }

    /**
     * The part's own transform in its parent's space, as a new matrix: its pivot offset (in
     * pixels), its rotation (Z, then Y, then X) and its scale.
     */
    public static Matrix4f getLocalMatrix(class_630 part) {
        // Builds T·Rz·Ry·Rx·S: a point is scaled, turned about X, then Y, then Z, then offset;
        // field_3674 is passed as the Z angle and field_3654 as the X angle.
        return new Matrix4f()
                .translate(part.field_3657, part.field_3656, part.field_3655)
                .rotateZYX(part.field_3674, part.field_3675, part.field_3654)
                .scale(part.field_37938, part.field_37939, part.field_37940);
    }
}
