package net.fabricmc.loader.api;

/** Stand-in for a mod's version as the Fabric loader reports it. */
public interface Version {

    String getFriendlyString();
}
