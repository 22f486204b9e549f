package net.fabricmc.api;

/**
 * Stand-in for the Fabric loader's client entrypoint type: the launcher calls it once, after the
 * mod's mixins are in place and before the game starts.
 */
public interface ClientModInitializer {

    void onInitializeClient();
}
