package net.minecraft;

import java.util.List;

/** Stand-in for the game's charged projectiles (ChargedProjectiles): the stacks a crossbow holds. */
public record class_9278(List<class_1799> items) {

    /** of */
    public static class_9278 method_57439(class_1799 projectile) {
        return new class_9278(List.of(projectile.method_7972()));
    }
}
