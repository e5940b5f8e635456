// Stand-in for datafixerupper's DynamicOps: the reads the item codec makes on a serialized value.
package com.mojang.serialization;

public interface DynamicOps<T> {

    /** The value under key in a map-like input. */
    DataResult<T> get(T input, String key);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);
}
