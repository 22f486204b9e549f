/*
 * Runs the resource loads behind the model parts feature in a fixed order and records the outcome
 * as one of four states. A null manager or any throwable from a load step ends in FAILED, and
 * steps after the failing one are not run.
 */
package punchy.client.modelparts;

import net.minecraft.class_2960;
import net.minecraft.class_3300;

import punchy.client.model.ResourcePackGeoRegistry;
import punchy.client.model.ResourcePackItemModelRegistry;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.model.SimpleBedrockGeoThirdPerson;

final class ResourceStateMachine {
    enum State {
        UNLOADED,
        LOADING,
        READY,
        FAILED
    }

    /**
     * Stays UNLOADED until the first load call.
     */
    private State state = State.UNLOADED;

    void load(class_3300 manager) {
        if (manager == null) {
            state = State.FAILED;
            return;
        }
        // LOADING is visible only while the steps below run, becoming READY or FAILED before load
        // returns.
        state = State.LOADING;
        try {
            // The two bundled player geo files load by id, without the manager passed in.
            class_2960 playerGeo = class_2960.method_60655("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeo);
            class_2960 thirdPersonGeo = class_2960.method_60655("punchy", "geo/player_3_per.geo.json");
            SimpleBedrockGeoThirdPerson.load(thirdPersonGeo);
            ResourcePackGeoRegistry.load(manager);
            // Runs after the geo registry load, since it reads the model ids from
            // ResourcePackGeoRegistry.getMappedModelIds().
            ResourcePackItemModelRegistry.load(manager);
            state = State.READY;
        } catch (Throwable ignored) {
            state = State.FAILED;
        }
    }

    State getState() {
        return state;
    }
}
