/*
 * Reuses the game's item-in-hand renderer from a fresh pose stack, logging the pass as iris hand
 * so tests can tell it from the game's.
 */
package net.irisshaders.iris.pathways;

import net.minecraft.class_11661;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.client.DrawLog;

import org.joml.Matrix4fc;

/**
 * Stand-in for Iris's hand renderer: with a shader pack in use, Iris draws the first-person hands
 * itself at the end of the level, in a solid and a translucent pass, into a collector of its own,
 * and the game's hand pass draws none.
 */
public class HandRenderer {

    public static final HandRenderer INSTANCE = new HandRenderer();

    private final class_11661 submitNodeCollector = new class_11661();

    /** The pose stack the hands are drawn from: a new one, the hands being drawn in view space. */
    public class_4587 setupGlState(class_757 gameRenderer, class_4184 camera, Matrix4fc modelView, float partialTick) {
        return new class_4587();
    }

    /** The solid pass: the arms and held items, by the game's item-in-hand renderer. */
    public void renderSolid(Matrix4fc modelView, float partialTick, class_4184 camera, class_757 gameRenderer) {
        class_310 client = class_310.method_1551();
        DrawLog.pass("iris hand");
        gameRenderer.field_4012.method_22976(partialTick, setupGlState(gameRenderer, camera, modelView, partialTick),
            this.submitNodeCollector, client.field_1724, client.method_1561().method_23839(client.field_1724, partialTick));
    }

    /** The translucent pass: the stand-in drew everything in the solid one, so it only ends the collector's frame. */
    public void renderTranslucent(Matrix4fc modelView, float partialTick, class_4184 camera, class_757 gameRenderer) {
        this.submitNodeCollector.method_72954();
    }
}
