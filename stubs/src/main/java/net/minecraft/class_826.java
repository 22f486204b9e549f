package net.minecraft;

import java.util.Map;

/**
 * Stand-in for the game's chest renderer (ChestRenderer): the chest model, its lid (with the
 * lock) turned up about its hinge as far as the chest stands open.
 */
public class class_826 implements class_827<class_2595, class_11959> {

    /**
     * Always the normal chest texture; the game picks trapped, double or seasonal textures by the
     * chest.
     */
    private static final class_2960 TEXTURE = class_2960.method_60655("minecraft", "textures/entity/chest/normal.png");

    public final class_630 bottom = new class_630(Map.of());
    public final class_630 lock = new class_630(Map.of());
    public final class_630 lid = new class_630(Map.of("lock", this.lock));
    private final class_630 root = new class_630(Map.of("bottom", this.bottom, "lid", this.lid));
    private final class_1921 renderType = new class_1921("entity_cutout", TEXTURE);

    public class_826() {
        this.lid.field_3656 = 9.0F;
        this.lid.field_3655 = 1.0F;
        this.lock.field_3656 = -1.0F;
    }

    @Override
    public class_11959 method_74335() {
        return new class_11959();
    }

    @Override
    public void method_74331(class_2595 chest, class_11959 state, float partialTick, class_243 cameraPosition,
                             class_11683.class_11792 crumbling) {
        // Full brightness, unlike the game, which takes the light at the chest from the level.
        state.field_62676 = class_897.FULL_BRIGHT;
        state.setOpen(chest.method_11274(partialTick));
    }

    @Override
    public void method_3569(class_11959 state, class_4587 poseStack, class_11659 collector, class_12075 camera) {
        float open = 1.0F - state.open();
        this.lid.field_3654 = -(1.0F - open * open * open) * ((float) Math.PI / 2.0F);
        collector.method_73494(this.root, poseStack, this.renderType, state.field_62676, class_4608.field_21444, null,
            false, false, -1, null, 0);
    }
}
