/*
 * Shared setup for client tests. It resets the static pose handler, builds a client, joins a
 * level, adds each pack folder, then runs the reload method. The reload reaches the mod through
 * MinecraftClientMixin.
 */
package punchy.client;

import java.nio.file.Path;

import net.minecraft.class_310;

import punchy.client.animation.PunchyAnimationManager;

/** The tests' start: a new client in a level with the given pack folders loaded, the arms' clips at rest. */
public final class TestClient {

    public static final String TEST_PACK = "src/test/resources/testpack";

    private TestClient() {
    }

    public static class_310 start(String... packs) {
        // POSE_HANDLER is static and outlives each client, so its clips are cleared before a new
        // test begins.
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        class_310 client = new class_310();
        client.joinLevel();
        for (String pack : packs) {
            client.resourcePacks.add(Path.of(pack));
        }
        // The reload runs after all packs are added, so the reload injections load them.
        client.method_1521();
        return client;
    }
}
