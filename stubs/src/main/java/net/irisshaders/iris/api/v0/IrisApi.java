package net.irisshaders.iris.api.v0;

/**
 * Stand-in for the API of the shader mod Iris: whether a shader pack is in use. None is until a
 * run picks one (the example's {@code --iris}, or a test).
 */
public final class IrisApi {

    private static final IrisApi INSTANCE = new IrisApi();

    private volatile boolean shaderPackInUse;

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return this.shaderPackInUse;
    }

    /** Picks a shader pack (or none), as the player does in Iris's settings. */
    public void setShaderPackInUse(boolean inUse) {
        this.shaderPackInUse = inUse;
    }
}
