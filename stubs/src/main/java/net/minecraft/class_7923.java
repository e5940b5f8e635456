// Stand-in for Minecraft's built-in registries (class_7923): the item registry alone.
package net.minecraft;

public final class class_7923 {

    /** Every stand-in item carries its own id, so the registry gives that back. */
    public static final class_2378<class_1792> field_41178 = class_1792::id;

    private class_7923() {}
}
