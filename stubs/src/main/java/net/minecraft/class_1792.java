// Stand-in for Minecraft's item (class_1792): an item is known by its registry id.
package net.minecraft;

public record class_1792(class_2960 id) {}
