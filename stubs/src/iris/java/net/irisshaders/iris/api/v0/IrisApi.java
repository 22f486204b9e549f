/*
 * One shared instance; the tests switch its answer with a system property.
 */
package net.irisshaders.iris.api.v0;

/**
 * Stand-in for the API of the shader mod Iris: whether a shader pack is in use. The pack in use is
 * Iris's setting, here the system property {@code iris.shaderPack} (a pack's name; unset, the
 * stand-in's own pack {@code stand-in} is in use; empty, none is).
 */
public final class IrisApi {

    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return !System.getProperty("iris.shaderPack", "stand-in").isEmpty();
    }
}
