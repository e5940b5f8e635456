// Stand-in for datafixerupper's DataResult: a value, or an error message.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {

    private final R result;
    private final Supplier<String> error;

    private DataResult(R result, Supplier<String> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) { return new DataResult<>(result, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public boolean isSuccess() { return error == null; }

    public <R2> DataResult<R2> flatMap(Function<? super R, DataResult<R2>> function) {
        return error == null ? function.apply(result) : error(error);
    }

    /** The value; an error result throws IllegalStateException with its message. */
    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.get());
        return result;
    }
}
