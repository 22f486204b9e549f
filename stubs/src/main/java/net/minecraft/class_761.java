package net.minecraft;

import org.joml.Matrix4f;

/**
 * Stand-in for the game's level renderer (LevelRenderer): draws the entities the stand-in
 * knows of, here the local player's fishing hook, relative to the camera.
 */
public class class_761 {

    private final class_310 minecraft;

    public class_761(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** getLightColor: the light at a position, packed; the stand-in's level is open sky with no block light. */
    public static int method_23794(class_1937 level, class_2338 pos) {
        return 15 << 20;
    }

    /** renderLevel: with the camera, its view (rotation) and projection. */
    public void method_22710(class_4184 camera, Matrix4f view, Matrix4f projection, float partialTick, class_11659 collector) {
        // view and projection go unused here; the game's LevelRenderer culls and draws the level
        // with them.
        class_746 player = this.minecraft.field_1724;
        if (player == null || player.field_7513 == null) {
            return;
        }
        class_898 dispatcher = this.minecraft.method_1561();
        dispatcher.method_3941(camera, player);
        class_10017 state = dispatcher.method_72977(player.field_7513, partialTick);
        class_12075 cameraState = new class_12075();
        cameraState.field_63079 = camera.method_19332();
        cameraState.field_63077 = camera.method_19328();
        cameraState.field_63078 = camera.method_71156();
        cameraState.field_63080 = player.method_73189();
        cameraState.field_63081.set(camera.method_23767());
        class_243 at = player.field_7513.method_73189();
        class_243 eye = camera.method_71156();
        dispatcher.method_72976(state, cameraState, at.field_1352 - eye.field_1352, at.field_1351 - eye.field_1351,
            at.field_1350 - eye.field_1350, new class_4587(), collector);
    }
}
