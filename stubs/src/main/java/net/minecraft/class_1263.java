package net.minecraft;

/** Stand-in for the game's container (Container): stacks by slot index. */
public interface class_1263 {

    /** getItem */
    class_1799 method_5438(int slot);

    /** setItem */
    void method_5447(int slot, class_1799 stack);
}
