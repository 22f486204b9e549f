package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;

import net.minecraft.client.DrawLog;

/**
 * Stand-in for the game's renderer (GameRenderer): a frame draws the level from the camera,
 * then the first-person hands and the screen effects.
 */
public class class_757 {

    /** The field of view of the level and of the hand, in degrees. */
    private static final float FOV = 70.0F;

    public final class_759 field_4012 = new class_759();
    private final class_310 minecraft;
    private final class_4184 mainCamera = new class_4184();
    private final class_761 levelRenderer;
    private final class_4603 screenEffectRenderer;
    private final class_11661 submitNodeStorage = new class_11661();

    public class_757(class_310 minecraft) {
        this.minecraft = minecraft;
        this.levelRenderer = new class_761(minecraft);
        this.screenEffectRenderer = new class_4603(minecraft);
    }

    /** getMainCamera */
    public class_4184 method_19418() {
        return this.mainCamera;
    }

    /** The collector what a frame draws is submitted to. */
    public class_11661 method_72910() {
        return this.submitNodeStorage;
    }

    /** getProjectionMatrix: a 16:9 perspective. */
    public Matrix4f method_22973(float fov) {
        // Fixed 16:9 aspect and far plane 1024; the game's projection follows the window's aspect
        // ratio and a far plane from the render distance.
        return new Matrix4f().perspective((float) Math.toRadians(fov), 16.0F / 9.0F, 0.05F, 1024.0F);
    }

    /** getFov: the field of view in degrees (the stand-in's options keep the default for both uses). */
    private float method_3196(class_4184 camera, float partialTick, boolean useFovSetting) {
        // Always 70 whatever the arguments; the game's getFov reads the FOV option and changes it
        // for effects such as sprinting or being under water.
        return FOV;
    }

    /** renderLevel: the camera at the player's eyes, then the level seen from it. */
    public void method_3188(float partialTick) {
        if (this.minecraft.field_1724 == null) {
            return;
        }
        DrawLog.pass("level");
        this.mainCamera.method_19321(this.minecraft.field_1724, partialTick);
        Matrix4f view = new Matrix4f().rotation(this.mainCamera.method_23767().conjugate(new Quaternionf()));
        DrawLog.level(true);
        this.levelRenderer.method_22710(this.mainCamera, view, method_22973(method_3196(this.mainCamera, partialTick, true)),
            partialTick, this.submitNodeStorage);
        DrawLog.level(false);
    }

    /** renderItemInHand: the hands in view space, with their own projection and model view. */
    public void method_3172(float partialTick, boolean sleeping, Matrix4f modelView) {
        class_4587 poseStack = new class_4587();
        DrawLog.pass("hand");
        // The hand's projection: what the hands are drawn with, whatever the level's is.
        Matrix4f projection = method_22973(method_3196(this.mainCamera, partialTick, false));
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        modelViewStack.set(modelView);
        if (this.minecraft.field_1724 != null) {
            this.field_4012.method_22976(partialTick, poseStack, this.submitNodeStorage, this.minecraft.field_1724,
                this.minecraft.method_1561().method_23839(this.minecraft.field_1724, partialTick));
            this.screenEffectRenderer.method_23067(sleeping, partialTick, this.submitNodeStorage);
        }
        modelViewStack.popMatrix();
    }
}
