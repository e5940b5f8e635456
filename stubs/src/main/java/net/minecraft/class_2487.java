// Stand-in for Minecraft's NBT compound (class_2487): named elements in the order read.
package net.minecraft;

import java.util.Map;

public record class_2487(Map<String, class_2520> entries) implements class_2520 {}
