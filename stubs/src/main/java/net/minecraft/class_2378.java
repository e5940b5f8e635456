// Stand-in for Minecraft's registry (class_2378): the id of a registered value.
package net.minecraft;

@FunctionalInterface
public interface class_2378<T> {
    class_2960 method_10221(T value);
}
