// Stand-in for Minecraft's NBT element (class_2520). The compound is class_2487; strings, numbers and
// lists are the plain records below.
package net.minecraft;

import java.util.List;

public interface class_2520 {

    record StringTag(String value) implements class_2520 {}

    /** The boxed type (Byte, Short, Integer, Long, Float, Double) is the SNBT number's type. */
    record NumberTag(Number value) implements class_2520 {}

    record ListTag(List<class_2520> items) implements class_2520 {}
}
