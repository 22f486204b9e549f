package net.minecraft;

import org.joml.Vector3fc;

/** Stand-in for the game's baked quad (BakedQuad): four corners, the face it looks at, its sprite. */
public record class_777(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        class_2350 comp_3723, class_1058 comp_3724) {

    /** position */
    public Vector3fc method_76648(int vertex) {
        return switch (vertex) {
            case 0 -> this.position0;
            case 1 -> this.position1;
            case 2 -> this.position2;
            case 3 -> this.position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }
}
