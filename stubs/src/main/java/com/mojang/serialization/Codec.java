// Stand-in for datafixerupper's Codec: decoding only, as the mod uses it.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
