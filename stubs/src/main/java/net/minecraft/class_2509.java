// Stand-in for Minecraft's NBT ops (class_2509): reads NBT elements for a codec.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * Reads only; Minecraft's NBT ops also create, merge and convert elements, which this stub cannot.
 */
public final class class_2509 implements DynamicOps<class_2520> {

    public static final class_2509 field_11560 = new class_2509();

    @Override
    public DataResult<class_2520> get(class_2520 input, String key) {
        if (input instanceof class_2487 compound && compound.entries().containsKey(key)) {
            return DataResult.success(compound.entries().get(key));
        }
        return DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override
    public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof class_2520.StringTag text ? DataResult.success(text.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2520.NumberTag number ? DataResult.success(number.value())
                : DataResult.error(() -> "Not a number: " + input);
    }

    private class_2509() {}
}
