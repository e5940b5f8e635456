// Stand-in for Minecraft's registry-aware ops (class_6903): forwards every read to the wrapped ops.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {

    private final DynamicOps<T> delegate;

    class_6903(DynamicOps<T> delegate) { this.delegate = delegate; }

    @Override
    public DataResult<T> get(T input, String key) { return delegate.get(input, key); }

    @Override
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
}
