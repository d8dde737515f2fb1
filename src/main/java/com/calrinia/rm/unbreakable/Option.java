/*
 * Wraps a value that may be null, with null meaning empty; map applies its function only to a
 * present value, and unsafeGet throws when empty.
 */
package com.calrinia.rm.unbreakable;

import java.util.NoSuchElementException;
import java.util.function.Function;

public final class Option<T> {

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> lift(T value) {
        return new Option<>(value);
    }

    /**
     * A function that returns null also gives an empty Option.
     */
    public <R> Option<R> map(Function<? super T, ? extends R> f) {
        return lift(value == null ? null : f.apply(value));
    }

    public T unsafeGet() {
        if (value == null) {
            throw new NoSuchElementException("Option is empty");
        }
        return value;
    }
}
