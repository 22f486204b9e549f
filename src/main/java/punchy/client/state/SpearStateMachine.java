/*
 * Builds one item tag key when the class loads and answers whether a stack's item carries that
 * tag; a null stack, or one for which method_7960 is true, answers false without checking the tag.
 */
package punchy.client.state;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Spear animations; here only which stacks are spears.
 */
public final class SpearStateMachine {

    private static final class_6862<class_1792> SPEARS =
            class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "spears"));

    private SpearStateMachine() {
    }

    /** True for a stack whose item is in the {@code #minecraft:spears} tag. */
    public static boolean isSpearStack(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_31573(SPEARS);
    }
}
