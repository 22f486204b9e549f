package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for the game's camera render state (CameraRenderState). */
public class class_12075 {

    public boolean field_63079;
    public class_2338 field_63077 = class_2338.field_10980;
    public class_243 field_63078 = class_243.field_1353;
    public class_243 field_63080 = class_243.field_1353;
    public Quaternionf field_63081 = new Quaternionf();
}
