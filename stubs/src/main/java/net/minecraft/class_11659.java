package net.minecraft;

/** Stand-in for the game's submit collector (SubmitNodeCollector). */
public interface class_11659 extends class_11785 {

    /** order: where what is submitted next sorts among submits of the same render type. */
    class_11785 method_73529(int order);

    /** Stand-in for SubmitNodeCollector.CustomGeometryRenderer: emits vertices at a pose. */
    @FunctionalInterface
    interface class_11660 {
        void render(class_4587.class_4665 pose, class_4588 consumer);
    }

    /** Stand-in for SubmitNodeCollector.ParticleGroupRenderer; here only its type. */
    interface class_11947 {
    }
}
