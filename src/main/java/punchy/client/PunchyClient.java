package punchy.client;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;

/**
 * The mod's client entrypoint, named in fabric.mod.json: creates and installs what the rest of
 * the mod reaches through it.
 */
public class PunchyClient implements ClientModInitializer {

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitializeClient() {
        LOGGER.info("Punchy client initialised");
    }
}
